/*
 * Tells the product line this runs on: the line the method names is on when the system property
 * openapi.productline.second is "true" (false when unset).
 */
package kd.bos.openapi.base.util;

public class ProductLineUtil {

    /**
     * @return 是否运行在该产品线
     */
    public static boolean isXingKongProductLine() {
        return Boolean.parseBoolean(System.getProperty("openapi.productline.second", "false"));
    }
}
