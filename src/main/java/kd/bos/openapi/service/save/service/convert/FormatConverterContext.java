/*
 * Conversion context for one document: the form id is fixed at construction, and error messages
 * are collected in the order they are added.
 */
package kd.bos.openapi.service.save.service.convert;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张单据字段值转换的上下文：单据的表单与转换中的错误
 */
public class FormatConverterContext {

    private final String formId;
    private final List<String> errorInfos = new ArrayList<>();

    public FormatConverterContext(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * @return 按发生顺序的错误信息
     */
    public List<String> getErrorInfos() {
        // Returns the live list, not a copy, so changes made by the caller show in this context.
        return errorInfos;
    }

    public void addErrorInfo(String errorInfo) {
        // Nothing is checked: duplicates and null are kept.
        errorInfos.add(errorInfo);
    }
}
