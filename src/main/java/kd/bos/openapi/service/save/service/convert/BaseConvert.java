/*
 * Base of the value conversions done before saving. It holds the property and the source value,
 * and Convert() returns the source unchanged unless a subclass overrides it. A
 * FormatConverterContext can be attached after construction.
 */
package kd.bos.openapi.service.save.service.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 保存前的字段值转换：默认原样返回，按属性类型的子类改写
 */
public class BaseConvert {

    private final IDataEntityProperty type;
    private final Object source;
    /**
     * Not set by the constructor; it stays null until setContext, so code using it must allow for
     * a missing context.
     */
    private FormatConverterContext context;

    public BaseConvert(IDataEntityProperty type, Object source) {
        this.type = type;
        this.source = source;
    }

    /**
     * @return 转换后的值
     */
    Object Convert() {
        // Package-private, so only classes in this package can call or override it.
        return source;
    }

    public IDataEntityProperty getType() {
        return type;
    }

    public Object getSource() {
        return source;
    }

    public FormatConverterContext getContext() {
        return context;
    }

    public void setContext(FormatConverterContext context) {
        this.context = context;
    }
}
