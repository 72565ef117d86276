/*
 * Stand-in for the platform's database route. Every route leads to the one database of DB.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute basedata = new DBRoute("sys");

    public DBRoute(String routeKey) {
    }
}
