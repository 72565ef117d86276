/*
 * Gives the OpenAPI data service. The parameters are held in system properties of the same names
 * here.
 */
package kd.bos.openapi.common.spi;

public class OpenApiDataServiceFactory {

    private static final OpenApiDataService SERVICE = new OpenApiDataService() {
        @Override
        public String getSysParameter(String key, String defaultValue) {
            return System.getProperty(key, defaultValue);
        }

        @Override
        public String getSysExtPara(String key, String defaultValue) {
            return System.getProperty(key, defaultValue);
        }
    };

    public static OpenApiDataService getOpenApiDataService() {
        return SERVICE;
    }
}
