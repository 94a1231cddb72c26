/*
 * Stand-in for the host platform's DBRoute: names the database a statement runs on. The stand-in
 * DB has one database, which serves every route.
 */
package kd.bos.db;

public final class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
