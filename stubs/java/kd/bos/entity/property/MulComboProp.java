/*
 * Stand-in for the platform's multi-select combo field: the chosen values as one text, ",A,B,".
 */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
