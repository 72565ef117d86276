/*
 * Stand-in for the platform's bill statuses: A saved, B submitted, C audited.
 */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C;

    public String getValue() {
        return name();
    }
}
