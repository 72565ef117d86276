/*
 * Stand-in for the platform's parser of the filter text of the web API query, such as
 * "billno = 'A' and (qty > 1 or goods like '%a%')": conditions "field op value" joined by and/or
 * (and binds first) and brackets. Operators: =, ==, !=, <>, >, >=, <, <=, like, not like, in and
 * not in (a bracketed list), is null, is not null; values: 'text' ('' for a quote), numbers, true,
 * false. A field of an entry may be named without the entry when the main entity (mainEntityType,
 * set for the thread) has no field of that name. A text that does not parse throws a KDException
 * with BosErrorCode.parse.
 */
package kd.bos.service.webapi.query.g;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public class FilterVisitor {

    public static final ThreadLocal<MainEntityType> mainEntityType = new ThreadLocal<>();

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|>=|<=|<>|!=|==|[=<>(),])");

    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private FilterVisitor(String text) {
        this.text = text;
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find(end) && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).isBlank()) {
            throw error(text.substring(end).trim());
        }
    }

    public static QFilter Parse(String expr) {
        FilterVisitor visitor = new FilterVisitor(expr);
        QFilter filter = visitor.or();
        if (visitor.pos < visitor.tokens.size()) {
            throw visitor.error(visitor.tokens.get(visitor.pos));
        }
        return filter;
    }

    private QFilter or() {
        QFilter filter = and();
        while (accept("or")) {
            filter = filter.or(and());
        }
        return filter;
    }

    private QFilter and() {
        QFilter filter = condition();
        while (accept("and")) {
            filter = filter.and(condition());
        }
        return filter;
    }

    private QFilter condition() {
        if (accept("(")) {
            QFilter filter = or();
            expect(")");
            return filter;
        }
        String field = field(next());
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return new QFilter(field, not ? "is not null" : "is null", null);
        }
        String cp = accept("not") ? "not " + next().toLowerCase() : next().toLowerCase();
        if ("in".equals(cp) || "not in".equals(cp)) {
            expect("(");
            List<Object> values = new ArrayList<>();
            do {
                values.add(value(next()));
            } while (accept(","));
            expect(")");
            return new QFilter(field, cp, values);
        }
        if (!cp.matches("=|==|!=|<>|>|>=|<|<=|like|not like")) {
            throw error(cp);
        }
        return new QFilter(field, cp, value(next()));
    }

    /**
     * The field's path: an entry's field named alone gets the entry's name before it.
     */
    private String field(String name) {
        MainEntityType type = mainEntityType.get();
        if (!name.matches("[A-Za-z_][\\w.]*")) {
            throw error(name);
        }
        if (type != null && type.getProperty(name.split("\\.")[0]) == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name.split("\\.")[0]) != null) {
                    return p.getName() + "." + name;
                }
            }
        }
        return name;
    }

    private Object value(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        if (token.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(token);
        }
        if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
            return Boolean.valueOf(token);
        }
        throw error(token);
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw error("");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error(pos < tokens.size() ? tokens.get(pos) : "");
        }
    }

    private KDException error(String near) {
        return new KDException(BosErrorCode.parse, String.format(ResManager.loadKDString("过滤条件“%1$s”有误，位置：“%2$s”。",
                "FilterVisitor_0", "bos-webapi"), text, near));
    }
}
