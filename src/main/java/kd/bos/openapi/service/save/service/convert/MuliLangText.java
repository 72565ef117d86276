/*
 * Passes a multi-language text value through unchanged.
 */
package kd.bos.openapi.service.save.service.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MuliLangText extends BaseConvert {

    private static final Log log = LogFactory.getLog(MuliLangText.class);
    private static final String BOS_OPEN_SERVICE = "bos-open-service";
    private static final String INTELANGUAGE = "inte_language";
    private static final String NUMBER = "number";

    public MuliLangText(IDataEntityProperty type, Object source) {
        super(type, source);
    }

    /**
     * Returns the raw source, null included, and never calls the base conversion, so no shared
     * BaseConvert handling applies to these values.
     */
    @Override
    Object Convert() {
        return getSource();
    }
}
