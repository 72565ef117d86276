/*
 * Stand-in for the platform's SQL parameter: bound by its position in the statement (its name is
 * not needed), with its java.sql.Types type.
 */
package kd.bos.db;

public class SqlParameter {

    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
