/*
 * Stand-in for the platform's transaction handle: when the outermost handle of the thread closes,
 * the transaction commits, or rolls back if any handle was marked for rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);

    TXHandle() {
        try {
            if (DEPTH.get()[0]++ == 0) {
                DB.getConnection().setAutoCommit(false);
                ROLLBACK.get()[0] = false;
            }
        } catch (SQLException e) {
            DEPTH.get()[0]--;
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public void markRollback() {
        ROLLBACK.get()[0] = true;
    }

    @Override
    public void close() {
        if (--DEPTH.get()[0] > 0) {
            return;
        }
        Connection connection = DB.getConnection();
        try {
            if (ROLLBACK.get()[0]) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
