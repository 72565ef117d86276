/*
 * Stand-in for the platform's form plugin events of an import: a form's plugins (the class names
 * its metadata lists under "plugins") implement the events they handle.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;

public interface IDataModelListener {

    default void initImportData(InitImportDataEventArgs e) {
    }

    default void beforeImportData(BeforeImportDataEventArgs e) {
    }

    default void afterImportData(ImportDataEventArgs e) {
    }
}
