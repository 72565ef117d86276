/*
 * Stand-in for the platform's load limit: while a limit is set on the thread, a load (ORM.load) of
 * more records than maxRows, or of more entry rows in all than maxEntryRows, is stopped with a
 * business exception (the given message, or a plain one when it is null). A null limit is no
 * limit.
 */
package kd.bos.orm.dataentity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public class LoadLimit {

    static final ThreadLocal<LoadLimitContext> CURRENT = new ThreadLocal<>();

    public static LoadLimitContext limit(Integer maxRows, Integer maxEntryRows, String message) {
        LoadLimitContext context = new LoadLimitContext(maxRows, maxEntryRows, message, CURRENT.get());
        CURRENT.set(context);
        return context;
    }

    /**
     * Stops the load when the loaded records pass the limit set on the thread.
     */
    public static void check(DynamicObject[] loaded) {
        LoadLimitContext context = CURRENT.get();
        if (context == null) {
            return;
        }
        int entryRows = 0;
        for (DynamicObject record : loaded) {
            for (IDataEntityProperty p : record.getDataEntityType().getProperties()) {
                entryRows += p instanceof EntryProp ? ((DynamicObjectCollection) record.get(p)).size() : 0;
            }
        }
        if (context.maxRows != null && loaded.length > context.maxRows
                || context.maxEntryRows != null && entryRows > context.maxEntryRows) {
            throw new KDBizException(context.message != null ? context.message : String.format(
                    "Load limit exceeded: %d records, %d entry rows (limit %s, %s)", loaded.length, entryRows, context.maxRows,
                    context.maxEntryRows));
        }
    }
}
