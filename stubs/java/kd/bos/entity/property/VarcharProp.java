/*
 * Stand-in for the platform's varchar field, which may also serve as a text key.
 */
package kd.bos.entity.property;

public class VarcharProp extends TextProp implements PKFieldProp {
}
