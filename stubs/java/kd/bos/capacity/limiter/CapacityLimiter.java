/*
 * Stand-in for the platform's capacity limiter: a value past the scene's limit stops the work with
 * a business exception carrying the given message.
 */
package kd.bos.capacity.limiter;

import kd.bos.exception.KDBizException;

public class CapacityLimiter {

    public static void limit(CapacityScene scene, long value, String message) {
        if (value > scene.getMax()) {
            throw new KDBizException(scene.isMessageAppend() ? message + " (" + scene.getName() + ": " + scene.getMax() + ")" : message);
        }
    }
}
