/*
 * Stand-in for the platform's entry property: the rows of an entry, stored in the entry's table.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
}
