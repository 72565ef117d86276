/*
 * The HTTP statuses the code sets on a reply by name.
 */
package kd.bos.openapi.common.constant;

public enum HttpStatus {
    BAD_REQUEST(400),
    FORBIDDEN(403),
    NOT_ACCEPTABLE(406);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
