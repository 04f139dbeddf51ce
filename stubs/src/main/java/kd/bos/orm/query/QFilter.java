/*
 * Platform stand-in (kd.bos): a query condition, evaluated by the stand-in's store. It knows =, !=,
 * "is null" and is not null, joined left to right with and / or; null compared with a number counts
 * as 0 (an empty reference), and a list value matches when one of its items does.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{"or", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the filter on one row, whose values are read by property path. */
    public boolean test(Function<String, Object> row) {
        boolean result = match(row.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean match(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
                return !equal(actual, value);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new KDBizException("unsupported compare type: " + cp);
        }
    }

    public static boolean equal(Object actual, Object expected) {
        if (actual instanceof Collection) {
            return ((Collection<?>) actual).stream().anyMatch(item -> equal(item, expected));
        }
        if (actual == null && expected instanceof Number) {
            actual = 0;
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return actual.toString().equals(expected.toString());
    }
}
