package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's API: a filter on a property path. A dotted path walks references
 * and entry rows, and a row matches when any does; a reference compares by its id.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        walk(record, property.split("\\."), 0, found);
        boolean equal = found.stream().anyMatch(this::matches);
        // Only in and != are told apart in this stub; every other operator, such as a
        // greater-than, is tested as equality, unlike the platform's filter, which applies it.
        boolean result = "!=".equals(cp) ? !equal : equal;
        return result && ands.stream().allMatch(filter -> filter.test(record));
    }

    private static void walk(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> walk(row, path, index, found));
        } else if (index == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObject) {
            walk(((DynamicObject) current).get(path[index]), path, index + 1, found);
        }
    }

    private boolean matches(Object found) {
        if (QCP.in.equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(item -> same(found, item));
        }
        return same(found, value);
    }

    private static boolean same(Object found, Object expected) {
        Object actual = found instanceof DynamicObject ? ((DynamicObject) found).getPkValue() : found;
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return actual.toString().equals(expected.toString());
    }
}
