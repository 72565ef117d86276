/*
 * Stand-in for the platform's query filter: "property compare value", joined with others by and/or
 * (in place, read left to right). The property is a path as in DynamicObject ("org.number",
 * "entryentity.qty", "org_id") or a number, which stands for itself ("1 = 0" is false). Compare
 * operators: =, !=, <>, >, >=, <, <=, in, not in (a collection or array), like, not like (% and _),
 * is null, is not null. A null value matches nothing but "is null". A path through entry or
 * multi-basedata rows matches when any row matches, unless the row is bound (see ORM.values).
 * Numbers compare by value (also with numeric text), dates with dates or date text, booleans with
 * true/false/1/0.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String AND = "AND";
    private static final String OR = "OR";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> nestOps = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        return nest(AND, filter);
    }

    public QFilter or(QFilter filter) {
        return nest(OR, filter);
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null) {
            nestOps.add(op);
            nests.add(filter);
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.nest(nestOps.get(i), nests.get(i).copy());
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * True when every filter that is not null matches the entity.
     */
    public static boolean test(QFilter[] filters, DynamicObject entity, Map<String, DynamicObject> bound) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(entity, bound)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the entity, with the given entry rows bound to their paths (may be null).
     */
    public boolean test(DynamicObject entity, Map<String, DynamicObject> bound) {
        List<Object> left = property.matches("-?\\d+(\\.\\d+)?") ? Collections.singletonList(new BigDecimal(property))
                : ORM.values(entity, property, bound);
        boolean result = left.isEmpty() ? match(null) : left.stream().anyMatch(this::match);
        for (int i = 0; i < nests.size(); i++) {
            result = AND.equals(nestOps.get(i)) ? result && nests.get(i).test(entity, bound) : result || nests.get(i).test(entity, bound);
        }
        return result;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return v != null && items().stream().anyMatch(i -> i != null && compare(v, i) == 0);
            case "not in":
                return v != null && items().stream().noneMatch(i -> i != null && compare(v, i) == 0);
            case "like":
            case "not like":
                return v != null && value != null && like(v) == "like".equals(cp);
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = compare(v, value);
                switch (cp) {
                    case "=":
                    case "==":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("Unsupported compare operator " + cp);
                }
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private boolean like(Object v) {
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(plain(v))).matches();
    }

    /**
     * Orders two values as the filter compares them; null first.
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if ((a instanceof Number || b instanceof Number) && number(a) != null && number(b) != null) {
            return number(a).compareTo(number(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * The value as filters compare it: a record by its id, a multi-language text by its current text.
     */
    public static Object plain(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || Boolean.parseBoolean(v.toString());
    }

    private static BigDecimal number(Object v) {
        String s = v.toString().trim();
        return v instanceof Number || s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    private static long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().replace('T', ' ').trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + v, e);
        }
    }

    @Override
    public String toString() {
        String text = property + " " + cp + (cp.endsWith("null") ? "" : " " + text(value));
        for (int i = 0; i < nests.size(); i++) {
            if (i > 0 && !nestOps.get(i).equals(nestOps.get(i - 1))) {
                text = "(" + text + ")";
            }
            String nest = nests.get(i).toString();
            text += " " + nestOps.get(i) + " " + (nests.get(i).nests.isEmpty() ? nest : "(" + nest + ")");
        }
        return text;
    }

    private static String text(Object v) {
        if (v instanceof Collection || v instanceof Object[]) {
            StringJoiner items = new StringJoiner(",", "(", ")");
            for (Object item : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v) {
                items.add(text(item));
            }
            return items.toString();
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
