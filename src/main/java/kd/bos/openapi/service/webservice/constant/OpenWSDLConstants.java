/*
 * Holds shared string constants for publishing open APIs as WSDL: two values read from service URL
 * properties, one localized application label, a type-name prefix, a default value, and fixed
 * field and package names.
 */
package kd.bos.openapi.service.webservice.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.ResourceUtil;

/**
 * 存放OPENAPI对外暴露WSDL文件的公共属性类
 */
public interface OpenWSDLConstants {
    String APP_SOURCE = ResourceUtil.getServiceUrlProperty("OpenWSDLConstants.APP_SOURCE");
    String APPINFO = ResManager.loadKDString("苍穹-OPENAPI", "OpenWSDLConstants_0", "bos-open-service");
    String DT = "DT_";
    String ANNOTATION_SOURCE = ResourceUtil.getServiceUrlProperty("OpenWSDLConstants.ANNOTATION_SOURCE");
    String DEFAULT_VALUE = "1";
    String SERVIAL_VID = "serialVersionUID";
    String JAVA_LANG = "java.lang";
    String JAVA_UTIL = "java.util";
    String SERVIAL_SAVE_INSERTS = "inserts";
    String SERVIAL_SAVE_UPDATES = "updates";
    String SERVIAL_MESSAGE = "message";
}
