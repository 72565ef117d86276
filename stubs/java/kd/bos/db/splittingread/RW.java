/*
 * Stand-in for the platform's read/write splitting. There is one database here, so reads and
 * writes reach it alike; a context only marks the current thread as inside a scene until closed.
 */
package kd.bos.db.splittingread;

public class RW {

    static final ThreadLocal<RWContext> CURRENT = new ThreadLocal<>();

    /**
     * True when a context is open on the current thread.
     */
    public boolean hasExist() {
        return CURRENT.get() != null;
    }

    public RWContext create(RWScenes scene, String entityName) {
        RWContext context = new RWContext();
        CURRENT.set(context);
        return context;
    }
}
