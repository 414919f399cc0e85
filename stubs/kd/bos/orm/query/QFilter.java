/*
 * Stand-in for the host platform's QFilter: a filter tree that the in-memory store evaluates. A
 * filter compares one property (plain, dotted through references, or through entry rows, where any
 * row may match) with a value; and adds nested filters to this one in place. "1"/"0" texts match
 * Boolean.TRUE/FALSE, numbers match numeric texts, dates compare by time.
 */
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;

public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final String joinProperty;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String joinProperty) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.joinProperty = joinProperty;
    }

    /**
     * Rows whose property equals the joinEntityProperty ("entity.field") of a row of that entity
     * that passes the filter; the filter names the joined entity's fields with the same prefix.
     */
    public static QFilter join(String property, String joinEntityProperty, QFilter filter) {
        return new QFilter(property, "join", filter, joinEntityProperty);
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(filter));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    /** The filters combined into this one; with deep, also those combined into them. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (deep) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value instanceof QFilter ? ((QFilter) value).toMap() : value);
        map.put("join", joinProperty);
        List<Object> nested = new ArrayList<>();
        nests.forEach(nest -> nested.add(nest.getFilter().toMap()));
        map.put("nests", nested);
        return map;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    /** Whether the object passes this filter and the filters combined into it. */
    public boolean test(DynamicObject row) {
        return test(row, "");
    }

    private boolean test(DynamicObject row, String prefix) {
        boolean result = testSelf(row, prefix);
        for (QFilterNest nest : nests) {
            result = result && nest.getFilter().test(row, prefix);
        }
        return result;
    }

    private boolean testSelf(DynamicObject row, String prefix) {
        String path = property.startsWith(prefix) ? property.substring(prefix.length()) : property;
        List<Object> actual = values(row, path);
        if ("join".equals(cp)) {
            int dot = joinProperty.indexOf('.');
            String entity = joinProperty.substring(0, dot);
            String field = joinProperty.substring(dot + 1);
            // A join is tested by scanning every stored row of the joined entity, once for each
            // row tested. The platform's ORM builds the join into its SQL instead.
            for (DynamicObject joined : MemoryStore.select(entity, null, null)) {
                if (((QFilter) value).test(joined, entity + ".") && values(joined, field).stream().anyMatch(v -> anyEquals(actual, v))) {
                    return true;
                }
            }
            return false;
        }
        for (Object one : actual) {
            if (matches(one)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyEquals(List<Object> values, Object other) {
        return values.stream().anyMatch(v -> compare(v, other) == 0);
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
                return compare(actual, value) != 0;
            case "in":
                return anyEquals(list(value), actual);
            case "not in":
                return !anyEquals(list(value), actual);
            case "like":
                return actual != null && value != null && Pattern.compile(Pattern.quote(value.toString())
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL).matcher(actual.toString()).matches();
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                return "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
        }
    }

    /** The values a path reaches in an object: one, or one per entry row it passes through. */
    public static List<Object> values(DynamicObject row, String path) {
        DynamicProperty property = row.getDataEntityType().getProperty(path);
        int dot = path.indexOf('.');
        if (property != null || dot < 0) {
            Object value = property instanceof BasedataProp ? row.getRaw(path) : row.get(path);
            return Collections.singletonList(value);
        }
        String rest = path.substring(dot + 1);
        if (row.getDataEntityType().getProperty(path.substring(0, dot)) instanceof BasedataProp && "id".equals(rest)) {
            return Collections.singletonList(row.get(path));
        }
        Object head = row.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            List<Object> result = new ArrayList<>();
            ((DynamicObjectCollection) head).forEach(item -> result.addAll(values(item, rest)));
            return result.isEmpty() ? Collections.singletonList(null) : result;
        }
        return head instanceof DynamicObject ? values((DynamicObject) head, rest) : Collections.singletonList(null);
    }

    private static List<Object> list(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection) {
            result.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(Array.get(value, i));
            }
        } else {
            result.add(value);
        }
        return result;
    }

    /** Compares two values across the kinds the store holds; nulls come first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicProperty.toBoolean(a), DynamicProperty.toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date left = DynamicProperty.toDate(a);
            Date right = DynamicProperty.toDate(b);
            return left == null || right == null ? a.toString().compareTo(b.toString()) : left.compareTo(right);
        }
        BigDecimal left = number(a);
        BigDecimal right = number(b);
        if (left != null && right != null && (a instanceof Number || b instanceof Number)) {
            return left.compareTo(right);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One filter combined into another with and. */
    public static class QFilterNest {

        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
