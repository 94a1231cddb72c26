/*
 * Stand-in for the host platform's BusinessDataServiceHelper: loads an entity's rows from the table
 * of the same name in the stand-in DB. Each column is a property; a column "<p>_id" also gives
 * property "<p>" as an object holding just that id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * The matching rows keyed by id, in id order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(entity);
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(filters[i].toSql(params));
        }
        sql.append(" ORDER BY id");

        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Map<String, Object> row : DB.query(sql.toString(), params.toArray())) {
            DynamicObject obj = new DynamicObject();
            row.forEach((column, value) -> {
                obj.set(column, value);
                if (column.endsWith("_id")) {
                    obj.set(column.substring(0, column.length() - 3), value == null ? null : reference(value));
                }
            });
            result.put(obj.get("id"), obj);
        }
        return result;
    }

    /**
     * The first matching row, or null.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        Iterator<DynamicObject> rows = loadFromCache(entity, filters).values().iterator();
        return rows.hasNext() ? rows.next() : null;
    }

    private static DynamicObject reference(Object id) {
        DynamicObject obj = new DynamicObject();
        obj.set("id", id);
        return obj;
    }
}
