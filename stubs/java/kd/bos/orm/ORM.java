/*
 * Stand-in for the platform's ORM queries, run on the loaded records of a form: each filter is
 * tested on them (see QFilter), then they are sorted ("f1 asc, f2 desc"; paths as in filters) and
 * paged (from start, at most length; length < 0: all). A load keeps to the load limit set on the
 * thread (see LoadLimit).
 *
 * load gives whole records. query gives flat rows with one value per selected field, under its
 * name or its alias ("number as code"): a path gives the value at its end, a basedata field or an
 * entry name gives the id, a multi-language text the current language's text. Selecting a field of
 * an entry (or of a multi-basedata field) gives one row per entry row, the entry row bound in the
 * filters; a record without rows gives one row with nulls there.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.dataentity.LoadLimit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * Types come from the metadata files here, so nothing is kept.
     */
    public void setDataEntityType(String entityName, EntityType type) {
    }

    public DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBys, int start, int length) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.load(EntityMetadataCache.getDataEntityType(entity), null)) {
            if (QFilter.test(filters, record, null)) {
                rows.add(new Object[] {record, null});
            }
        }
        DynamicObject[] loaded = page(sort(rows, orderBys), start, length).stream().map(r -> r[0]).toArray(DynamicObject[]::new);
        LoadLimit.check(loaded);
        return loaded;
    }

    public int count(String algoKey, String entity, String selectFields, QFilter[] filters, WithEntityEntryDistinctable distinctable) {
        return load(entity, selectFields, filters, null, 0, -1).length;
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int start, int length) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        List<String> collections = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            if (!field.trim().isEmpty()) {
                String[] alias = field.trim().split("(?i)\\s+as\\s+");
                columns.put(alias.length > 1 ? alias[1].trim() : alias[0], alias[0]);
                collections(type, alias[0], collections);
            }
        }
        collections.sort(Comparator.comparing(path -> path.split("\\.").length));
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.load(type, null)) {
            for (Map<String, DynamicObject> bound : bind(record, collections)) {
                if (QFilter.test(filters, record, bound)) {
                    rows.add(new Object[] {record, bound});
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        columns.keySet().forEach(name -> rowType.registerProperty(new DynamicProperty(name, Object.class)));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] row : page(sort(rows, orderBys), start, length)) {
            DynamicObject flat = result.addNew();
            columns.forEach((name, path) -> flat.set(name, value((DynamicObject) row[0], path, (Map<String, DynamicObject>) row[1])));
        }
        return result;
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys, int start,
            int length, WithEntityEntryDistinctable distinctable) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBys, start, length);
        Field[] fields = rows.getDynamicObjectType().getProperties().stream().map(p -> new Field(p.getName())).toArray(Field[]::new);
        RowMeta meta = new RowMeta(fields);
        List<Row> dataRows = new ArrayList<>();
        for (DynamicObject row : rows) {
            dataRows.add(new Row(meta, Arrays.stream(fields).map(f -> row.get(f.getName())).toArray()));
        }
        return new DataSet(meta, dataRows);
    }

    private static void collections(DynamicObjectType type, String path, List<String> collections) {
        String prefix = null;
        for (String name : path.split("\\.")) {
            DynamicProperty p = type.getProperty(name);
            if (!(p instanceof DynamicCollectionProperty)) {
                return;
            }
            prefix = prefix == null ? name : prefix + "." + name;
            if (!collections.contains(prefix)) {
                collections.add(prefix);
            }
            type = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
    }

    private static List<Map<String, DynamicObject>> bind(DynamicObject record, List<String> collections) {
        List<Map<String, DynamicObject>> bindings = new ArrayList<>();
        bindings.add(new HashMap<>());
        for (String path : collections) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = path.lastIndexOf('.');
            for (Map<String, DynamicObject> bound : bindings) {
                DynamicObject parent = dot < 0 ? record : bound.get(path.substring(0, dot));
                List<DynamicObject> rows = parent == null ? Collections.emptyList() : parent.getDynamicObjectCollection(path.substring(dot + 1));
                for (DynamicObject row : rows.isEmpty() ? Collections.singletonList((DynamicObject) null) : rows) {
                    Map<String, DynamicObject> more = new HashMap<>(bound);
                    more.put(path, row);
                    next.add(more);
                }
            }
            bindings = next;
        }
        return bindings;
    }

    /**
     * The values at the end of the path on the record: several when the path runs through entry or
     * multi-basedata rows (the rows of a multi-basedata field stand for the records they refer
     * to, also at the end of the path), one row when its path is bound. A record at the end gives
     * its id, a multi-language text the current language's text.
     */
    public static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> current = Collections.singletonList(record);
        String prefix = null;
        for (String name : path.split("\\.")) {
            prefix = prefix == null ? name : prefix + "." + name;
            List<Object> next = new ArrayList<>();
            if (bound != null && bound.containsKey(prefix)) {
                next.add(bound.get(prefix));
            } else {
                for (Object o : current) {
                    DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : null;
                    if (d != null && !d.containsProperty(name) && d.containsProperty("fbasedataid")) {
                        d = d.getDynamicObject("fbasedataid");
                    }
                    Object v = d == null ? null : d.get(name);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((Collection<?>) v);
                    } else {
                        next.add(v);
                    }
                }
            }
            current = next;
        }
        List<Object> values = new ArrayList<>();
        for (Object v : current) {
            if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
                v = ((DynamicObject) v).get("fbasedataid");
            }
            values.add(QFilter.plain(v));
        }
        return values;
    }

    public static Object value(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> values = values(record, path, bound);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> sort(List<Object[]> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return rows;
        }
        Comparator<Object[]> order = null;
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<Object[]> by = (a, b) -> QFilter.compare(value((DynamicObject) a[0], parts[0], (Map<String, DynamicObject>) a[1]),
                    value((DynamicObject) b[0], parts[0], (Map<String, DynamicObject>) b[1]));
            by = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? by.reversed() : by;
            order = order == null ? by : order.thenComparing(by);
        }
        rows.sort(order);
        return rows;
    }

    private static List<Object[]> page(List<Object[]> rows, int start, int length) {
        int from = Math.min(Math.max(start, 0), rows.size());
        return rows.subList(from, length < 0 ? rows.size() : Math.min(rows.size(), from + length));
    }
}
