/*
 * Stand-in for the platform's event of one imported bill, before its data is converted: besides
 * the cancel, a plugin may turn off the importable check of its basedata or the after-import event.
 */
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    private boolean checkImportable = true;
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(IDataModel model, Map<String, Object> sourceData, Map<BasedataItem, Object> basePKs,
            Map<String, Object> option) {
        super(model, sourceData, basePKs, option);
    }

    public boolean isCheckImportable() {
        return checkImportable;
    }

    public void setCheckImportable(boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
