/*
 * Stand-in for the platform's sub-entry property: the rows under an entry row.
 */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
