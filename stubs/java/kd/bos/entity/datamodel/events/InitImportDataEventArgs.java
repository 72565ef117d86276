/*
 * Stand-in for the platform's event at the start of an import: all source bills, the options and
 * the order in which fields are converted (a plugin may fill it); a plugin cancels a bill by
 * adding messages, by row, to getCancelMessage of its index.
 */
package kd.bos.entity.datamodel.events;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class InitImportDataEventArgs {

    private final IDataModel model;
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, Object> option;
    private final List<String> dataConvertOrder;
    private final Map<Integer, Map<Integer, List<String>>> cancelMessages = new HashMap<>();

    public InitImportDataEventArgs(IDataModel model, List<Map<String, Object>> sourceDataList, Map<String, Object> option,
            List<String> dataConvertOrder) {
        this.model = model;
        this.sourceDataList = sourceDataList;
        this.option = option;
        this.dataConvertOrder = dataConvertOrder;
    }

    public IDataModel getModel() {
        return model;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getDataConvertOrder() {
        return dataConvertOrder;
    }

    /**
     * The cancel messages by row of the bill at that index (live map, empty when not cancelled).
     */
    public Map<Integer, List<String>> getCancelMessage(int index) {
        return cancelMessages.computeIfAbsent(index, i -> new LinkedHashMap<>());
    }
}
