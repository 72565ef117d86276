/*
 * Stand-in for the platform's instance info: the id of this process.
 */
package kd.bos.instance;

public class Instance {

    private static final String INSTANCE_ID = System.getProperty("kd.instance.id", String.valueOf(ProcessHandle.current().pid()));

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
