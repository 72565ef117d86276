/*
 * Save API parameters: the bills after mapping to business-object fields, the duplicate-check
 * fields per entity, the save options configured on the API record, and the raw request text. The
 * plugin type stays generic, so a caller can bind a save plugin such as ApiSavePlugin.
 */
package kd.bos.openapi.api.params;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 保存API参数：映射后的单据数据、判重字段与保存选项
 *
 * @param <P> 插件类型
 */
public class ApiSaveParam<P extends ApiPlugin> extends ApiParam<Map<String, Object>, P> {

    /**
     * All four fields start null. The setters store the given objects themselves, with no copy or
     * check.
     */
    private List<Map<String, Object>> dataList;
    private Map<String, List<String>> keyMap;
    private SaveParam saveParam;
    private String inputParam;

    /**
     * @return 按业务对象字段映射后的单据数据
     */
    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    /**
     * @return 判重字段，键为单据头（$）或分录标识
     */
    public Map<String, List<String>> getKeyMap() {
        return keyMap;
    }

    public void setKeyMap(Map<String, List<String>> keyMap) {
        this.keyMap = keyMap;
    }

    public SaveParam getSaveParam() {
        return saveParam;
    }

    public void setSaveParam(SaveParam saveParam) {
        this.saveParam = saveParam;
    }

    /**
     * @return 原始请求内容，用于防重复提交
     */
    public String getInputParam() {
        return inputParam;
    }

    public void setInputParam(String inputParam) {
        this.inputParam = inputParam;
    }
}
