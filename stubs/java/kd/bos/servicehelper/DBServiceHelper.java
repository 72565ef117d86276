/*
 * Stand-in for the platform's id service: the ids of kd.bos.id.ID.
 */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    public static String genStringId() {
        return ID.genStringId();
    }
}
