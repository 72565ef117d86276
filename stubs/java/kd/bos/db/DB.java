/*
 * Stand-in for the platform's database access. There is one database, H2 in this process by
 * default; the system property kd.db.url names another (kd.db.user and kd.db.password its login).
 * Each thread has its own connection, which commits each statement unless a TX is open on it.
 * Parameters are bound by position; a SqlParameter gives its value and type.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.splittingread.RW;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

public class DB {

    public static final String URL_PROPERTY = "kd.db.url";

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final RW READ_WRITE = new RW();

    /**
     * The connection of the current thread.
     */
    public static Connection getConnection() {
        try {
            Connection connection = CONNECTION.get();
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"),
                        System.getProperty("kd.db.user", "sa"), System.getProperty("kd.db.password", ""));
                CONNECTION.set(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw error(e, "connect");
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw error(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /**
     * Runs the statement; true when it ran.
     */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    /**
     * Runs the statement and gives the count of rows it changed.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw error(e, sql);
        }
    }

    /**
     * The read/write splitting of the database.
     */
    public static RW rw() {
        return READ_WRITE;
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            if (p instanceof SqlParameter && ((SqlParameter) p).getValue() == null) {
                ps.setNull(i + 1, ((SqlParameter) p).getDbType());
            } else {
                ps.setObject(i + 1, p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
        }
        return ps;
    }

    private static KDException error(SQLException e, String sql) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage() + "; sql: " + sql);
    }
}
