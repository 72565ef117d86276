/*
 * Stand-in for the platform's material field: a basedata reference.
 */
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
