/*
 * Base of converters configured per property type. A subclass receives the form id, type name and
 * value through the three-argument constructor and implements Convert(). A context can be attached
 * afterwards through setContext.
 */
package kd.bos.openapi.service.save.service.convert;

/**
 * 按属性类型配置（openapi_propconvertercls）的字段值转换器，子类提供 (formId, typeName, value) 与无参的公共构造方法
 */
public abstract class SavePropConverter {

    private String formId;
    private String typeName;
    private Object value;
    /**
     * Not part of either constructor; null until setContext is called.
     */
    private FormatConverterContext context;

    /**
     * Leaves formId, typeName and value null for good, since they have no setters; only the
     * context can still be set.
     */
    protected SavePropConverter() {
    }

    /**
     * @param formId   单据的表单
     * @param typeName 属性类型的类名
     * @param value    字段值
     */
    protected SavePropConverter(String formId, String typeName, Object value) {
        this.formId = formId;
        this.typeName = typeName;
        this.value = value;
    }

    /**
     * @return 转换后的值
     */
    public abstract Object Convert();

    public String getFormId() {
        return formId;
    }

    public String getTypeName() {
        return typeName;
    }

    public Object getValue() {
        return value;
    }

    public FormatConverterContext getContext() {
        return context;
    }

    public void setContext(FormatConverterContext context) {
        this.context = context;
    }
}
