/*
 * Stand-in for the platform's bill status field: A saved, B submitted, C audited.
 */
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
