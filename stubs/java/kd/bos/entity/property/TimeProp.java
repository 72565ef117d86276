/*
 * Stand-in for the platform's time field: the seconds since midnight.
 */
package kd.bos.entity.property;

public class TimeProp extends IntegerProp {
}
