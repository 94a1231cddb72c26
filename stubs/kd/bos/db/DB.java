/*
 * Stand-in for the host platform's DB: runs SQL through JDBC on one database. Its URL is the system
 * property kd.bos.db.url; by default an in-memory H2 database that runs the project's schema.sql
 * when it is opened.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class DB {

    private static final String URL = System.getProperty("kd.bos.db.url",
            "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    // Seeded from the clock so ids stay unique across runs on a database that outlives the process.
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private DB() {
    }

    public static long genLongId(String table) {
        return LAST_ID.incrementAndGet();
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        query(sql, params);
    }

    /**
     * The stand-in's own: runs the statement and returns its result rows, each keyed by lower-case
     * column name; no rows for a statement that returns none.
     */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        try (Connection connection = DriverManager.getConnection(URL);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            if (!statement.execute()) {
                return rows;
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
