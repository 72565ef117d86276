/*
 * Stand-in for the platform's installed product versions. Nothing is installed here, so the version
 * of a product is configured: system property kd.version.<product> (null when not set).
 */
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {

    public static IndustryVersionInfo getVersion(String product, String isv) {
        return new IndustryVersionInfo(System.getProperty("kd.version." + product));
    }
}
