/*
 * Stand-in for the platform's script plugin host. The script engine host is not rebuilt, so a
 * script plugin (origin type 4) cannot be made here: asking for one is an error.
 */
package kd.sdk.kingscript.host;

import java.util.function.BooleanSupplier;

import kd.bos.exception.KDException;

public class ScriptProxyFactory {

    public static Object createPluginProxy(String pluginName, BooleanSupplier autoDebug) {
        throw new KDException("Script plugins are not available here: " + pluginName);
    }
}
