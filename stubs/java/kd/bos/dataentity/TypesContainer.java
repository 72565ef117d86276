/*
 * Stand-in for the platform's type container: a new instance of a class by its name.
 */
package kd.bos.dataentity;

import kd.bos.exception.KDException;

public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(String.format("Cannot create an instance of %s: %s", className, e));
        }
    }
}
