/*
 * Stand-in for the platform's bill reference field: the id of the referenced bill.
 */
package kd.bos.entity.property;

public class RefBillProp extends LongProp {
}
