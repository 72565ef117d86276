/*
 * Stand-in for the platform's data entity type: a name and its properties.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    String getVersion();
}
