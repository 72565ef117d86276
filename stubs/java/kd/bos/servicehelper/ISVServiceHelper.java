/*
 * Stand-in for the platform's developer (ISV) of this environment: its id is configured by the
 * system property kd.isv.id (null when not set).
 */
package kd.bos.servicehelper;

public class ISVServiceHelper {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("kd.isv.id"));
    }

    public static class ISVInfo {

        private final String id;

        ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
