/*
 * Stand-in for the platform's load limit on the current thread (see LoadLimit); close ends it and
 * brings back the limit that was set before.
 */
package kd.bos.orm.dataentity;

public class LoadLimitContext implements AutoCloseable {

    final Integer maxRows;
    final Integer maxEntryRows;
    final String message;
    final LoadLimitContext previous;

    LoadLimitContext(Integer maxRows, Integer maxEntryRows, String message, LoadLimitContext previous) {
        this.maxRows = maxRows;
        this.maxEntryRows = maxEntryRows;
        this.message = message;
        this.previous = previous;
    }

    @Override
    public void close() {
        LoadLimit.CURRENT.set(previous);
    }
}
