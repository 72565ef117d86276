/*
 * Stand-in for the platform's item class field: a basedata reference.
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
}
