/*
 * Stand-in for the platform's filter builder: compiles the rows of a filter condition into one
 * QFilter on the form's entity type. Each row gives "field operator value" (see CompareTypeEnum);
 * a field of an entry is a path below the entry ("entryentity.qty"; a row of an entry whose field
 * is given without the entry gets it put in front). Rows are joined by their logic, "and" before
 * "or", and brackets group them. No rows give a QFilter without a property.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private static final String OPEN = "(";
    private static final String CLOSE = ")";
    private static final String AND = "and";
    private static final String OR = "or";

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private List<Object> tokens;
    private int position;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /**
     * Compiles the rows; the flag the caller gives is not used by the stand-in.
     */
    public void buildFilter(boolean flag) {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            row.getLeftBracket().chars().filter(c -> c == '(').forEach(c -> tokens.add(OPEN));
            tokens.add(toQFilter(row));
            row.getRightBracket().chars().filter(c -> c == ')').forEach(c -> tokens.add(CLOSE));
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? OR : AND);
            }
        }
        position = 0;
        qFilter = tokens.isEmpty() ? new QFilter("", "=", null) : or();
        if (position < tokens.size()) {
            throw new KDBizException("The brackets of the filter do not match.");
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    // A QFilter joins its nested filters in place, left to right, so what comes first is grouped.
    private QFilter or() {
        QFilter filter = and();
        while (next(OR)) {
            filter.or(and());
        }
        return filter;
    }

    private QFilter and() {
        QFilter filter = term();
        while (next(AND)) {
            filter.and(term());
        }
        return filter;
    }

    private QFilter term() {
        if (next(OPEN)) {
            QFilter filter = or();
            if (!next(CLOSE)) {
                throw new KDBizException("The brackets of the filter do not match.");
            }
            return filter;
        }
        if (position < tokens.size() && tokens.get(position) instanceof QFilter) {
            return (QFilter) tokens.get(position++);
        }
        throw new KDBizException("The brackets of the filter do not match.");
    }

    private boolean next(String token) {
        if (position < tokens.size() && token.equals(tokens.get(position))) {
            position++;
            return true;
        }
        return false;
    }

    private QFilter toQFilter(SimpleFilterRow row) {
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
        if (type == null) {
            throw new KDBizException(String.format("Unknown compare type %s of the filter field %s.", row.getCompareType(), row.getFieldName()));
        }
        String field = row.getFieldName();
        String entity = row.getEntityNumber();
        if (entity != null && !entity.equals(entityType.getName()) && entityType.getAllEntities().containsKey(entity)
                && !field.startsWith(entity + ".")) {
            field = entity + "." + field;
        }
        List<Object> values = new ArrayList<>();
        row.getValue().forEach(v -> values.add(v.getValue()));
        Object first = values.isEmpty() ? null : values.get(0);
        Object value;
        switch (type) {
            case IN:
            case NOTIN:
                value = values;
                break;
            case LIKE:
            case NOTLIKE:
                value = first == null ? null : "%" + first + "%";
                break;
            case LEFTLIKE:
                value = first == null ? null : first + "%";
                break;
            case RIGHTLIKE:
                value = first == null ? null : "%" + first;
                break;
            default:
                value = first;
        }
        return new QFilter(field, type.getOperator(), value);
    }
}
