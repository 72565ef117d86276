/*
 * Tells the product line this runs on, from the system property openapi.productline.xingkong
 * ("true" on the XingKong line; false when unset).
 */
package kd.bos.openapi.base.util;

public class ProductLineUtil {

    /**
     * 是否星空产品线
     */
    public static boolean isXingKongProductLine() {
        return Boolean.parseBoolean(System.getProperty("openapi.productline.xingkong", "false"));
    }
}
