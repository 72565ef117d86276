/*
 * Stand-in for the platform's read/write splitting context (see RW); close ends it.
 */
package kd.bos.db.splittingread;

public class RWContext implements AutoCloseable {

    RWContext() {
    }

    @Override
    public void close() {
        RW.CURRENT.remove();
    }
}
