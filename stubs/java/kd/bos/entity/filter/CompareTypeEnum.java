/*
 * Stand-in for the platform's compare types of filter rows, each with its id (as a filter row
 * keeps it) and the QFilter operator it becomes. The ids are plain numbers: EQUAL is 67, the id the
 * registry's own test data gives an equality row; the others follow it in this order. LIKE looks
 * for the value anywhere in the field, LEFTLIKE at its start and RIGHTLIKE at its end; IN and
 * NOTIN take several values; ISNULL and ISNOTNULL take none.
 */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "="),
    NOTEQUAL("68", "!="),
    GREATER("69", ">"),
    GREATEROREQUAL("70", ">="),
    LESS("71", "<"),
    LESSOREQUAL("72", "<="),
    LIKE("73", "like"),
    NOTLIKE("74", "not like"),
    LEFTLIKE("75", "like"),
    RIGHTLIKE("76", "like"),
    IN("77", "in"),
    NOTIN("78", "not in"),
    ISNULL("79", "is null"),
    ISNOTNULL("80", "is not null");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * The compare type of that id, or null.
     */
    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
