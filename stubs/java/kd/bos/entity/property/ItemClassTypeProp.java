/*
 * Stand-in for the platform's item class type field: the number of the form an item class field
 * refers to.
 */
package kd.bos.entity.property;

public class ItemClassTypeProp extends TextProp {
}
