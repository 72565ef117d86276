/*
 * Stand-in for the platform's event of one imported bill, after its data was converted: the
 * source data, the basedata ids found, the options; a plugin may cancel the bill with messages
 * by row (0 for the bill).
 */
package kd.bos.entity.datamodel.events;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;

public class ImportDataEventArgs {

    private final IDataModel model;
    private final Map<String, Object> sourceData;
    private final Map<BasedataItem, Object> basePKs;
    private final Map<String, Object> option;
    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();
    private boolean cancel;

    public ImportDataEventArgs(IDataModel model, Map<String, Object> sourceData, Map<BasedataItem, Object> basePKs,
            Map<String, Object> option) {
        this.model = model;
        this.sourceData = sourceData;
        this.basePKs = basePKs;
        this.option = option;
    }

    public IDataModel getModel() {
        return model;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<BasedataItem, Object> getBasePKs() {
        return basePKs;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * The messages of the cancel by row (live map).
     */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
