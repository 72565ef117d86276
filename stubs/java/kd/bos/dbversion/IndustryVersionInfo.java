/*
 * Stand-in for the platform's version record of an installed product: its version text "a.b.c.d".
 */
package kd.bos.dbversion;

public class IndustryVersionInfo {

    private final String version;

    public IndustryVersionInfo(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
