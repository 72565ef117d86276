/*
 * Stand-in for the platform's option to count or query each record once, whatever rows of its
 * entries the query touches (the stand-in always does so for counts).
 */
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
