/*
 * Stand-in for the host platform's QFilter: one condition on a property, with the compares this
 * project uses, "=" and "in" (a collection).
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * The stand-in's own: this condition as SQL, its values appended to params.
     */
    public String toSql(List<Object> params) {
        if ("in".equals(cp)) {
            Collection<?> values = (Collection<?>) value;
            params.addAll(values);
            return property + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        }
        params.add(value);
        return property + " " + cp + " ?";
    }
}
