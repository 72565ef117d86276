/*
 * Stand-in for the platform's base exception: carries an ErrorCode, and its message is the code's
 * message with the arguments put in (by String.format for a message with %s-style places, else by
 * MessageFormat).
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode(null, message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        return message.contains("%") ? String.format(message, args) : MessageFormat.format(message.replace("'", "''"), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
