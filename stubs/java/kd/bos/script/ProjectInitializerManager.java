/*
 * Stand-in for the platform's script project settings: whether the script engine runs with auto
 * debug, from the system property kd.script.autodebug.
 */
package kd.bos.script;

public class ProjectInitializerManager {

    public static boolean getEngineAutoDebug() {
        return Boolean.getBoolean("kd.script.autodebug");
    }
}
