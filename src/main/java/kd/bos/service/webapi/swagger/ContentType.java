/*
 * The content types an API record may store in its contenttype field: the stored key and the MIME
 * type the Swagger operation consumes.
 */
package kd.bos.service.webapi.swagger;

/**
 * API请求内容格式
 */
public enum ContentType {

    JSON("json", "application/json"),
    FORM("form", "application/x-www-form-urlencoded"),
    MULTIPART("multipart", "multipart/form-data"),
    XML("xml", "application/xml");

    private final String key;

    private final String value;

    ContentType(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * 按存储的键取内容格式，键未知时返回 null
     */
    public static ContentType forKey(String key) {
        for (ContentType type : values()) {
            if (type.key.equalsIgnoreCase(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * MIME 类型，如 application/json
     */
    public String getValue() {
        return value;
    }
}
