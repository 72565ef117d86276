/*
 * Conversion for bill reference fields; it keeps BaseConvert's Convert(), so the source value
 * comes back unchanged.
 */
package kd.bos.openapi.service.save.service.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据引用字段：值为所引用单据的id，原样保存
 */
public class RefBill extends BaseConvert {

    public RefBill(IDataEntityProperty type, Object source) {
        super(type, source);
    }
}
