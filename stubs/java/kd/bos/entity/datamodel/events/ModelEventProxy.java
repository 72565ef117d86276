/*
 * Stand-in for the platform's event proxy of a model: fires each event to the form's plugins in
 * their order.
 */
package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.entity.datamodel.IDataModelListener;

public class ModelEventProxy {

    private final List<IDataModelListener> plugins;

    public ModelEventProxy(List<IDataModelListener> plugins) {
        this.plugins = plugins;
    }

    public void fireInitImportData(InitImportDataEventArgs e) {
        plugins.forEach(p -> p.initImportData(e));
    }

    public void fireBeforeImportData(BeforeImportDataEventArgs e) {
        plugins.forEach(p -> p.beforeImportData(e));
    }

    public void fireAfterImportData(ImportDataEventArgs e) {
        plugins.forEach(p -> p.afterImportData(e));
    }
}
