/*
 * The stand-in's storage of form data (the platform's ORM writer and reader, not rebuilt): the
 * tables of each form made from its metadata, and whole records loaded, saved and deleted with
 * their entries, sub-entries and multi-basedata rows. A header row is keyed by fid; an entry row by
 * fentryid with its parent's id in fid and its position in fseq; a multi-basedata row by fpkid with
 * its parent's id in fid and the referenced id in fbasedataid. A basedata field stores the id, a
 * multi-language text the JSON of its LocaleString (plain text read back is the current language's).
 *
 * createAllTables() is the start of the stand-in: it reads the metadata of every form on the
 * classpath (which makes their tables) and lists the forms in bos_entityobject.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LogBillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.id.ID;

public class DataStore {

    private static final DBRoute ROUTE = DBRoute.basedata;
    private static final String FORMS = "bos_entityobject";

    /**
     * Makes the tables of every form, and adds each form missing from bos_entityobject there with
     * its number, name and model type.
     */
    public static void createAllTables() {
        List<MainEntityType> types = new ArrayList<>();
        Set<String> numbers = EntityMetadataCache.getFormNumbers();
        for (String number : numbers) {
            types.add(EntityMetadataCache.getDataEntityType(number));
        }
        if (!numbers.contains(FORMS)) {
            return;
        }
        List<String> known = new ArrayList<>();
        for (DynamicObject form : load(EntityMetadataCache.getDataEntityType(FORMS), null)) {
            known.add(form.getString("number"));
        }
        for (MainEntityType type : types) {
            if (!known.contains(type.getName())) {
                DynamicObject form = (DynamicObject) EntityMetadataCache.getDataEntityType(FORMS).createInstance();
                form.set("number", type.getName());
                form.set("name", type.getDisplayName());
                form.set("modeltype", type instanceof LogBillEntityType ? "LogBillFormModel" : type instanceof BasedataEntityType
                        ? "BaseFormModel" : type instanceof BillEntityType ? "BillFormModel" : "DynamicFormModel");
                save(form);
            }
        }
    }

    /**
     * Makes the tables of the form, or adds the columns they lack.
     */
    public static void createTables(MainEntityType type) {
        createTable(type, null);
    }

    private static void createTable(DynamicObjectType type, String parent) {
        String table = ((EntityType) type).getAlias();
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + table + " (" + type.getPrimaryKey().getAlias() + " BIGINT PRIMARY KEY"
                + (parent == null ? "" : ", " + parent + " BIGINT") + ")");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                createTable(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), "fid");
            } else if (p != type.getPrimaryKey() && !p.isDbIgnore()) {
                DB.execute(ROUTE, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p));
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        Class<?> c = p instanceof BasedataProp ? Long.class : p.getPropertyType();
        return c == Long.class ? "BIGINT" : c == Integer.class ? "INT" : c == BigDecimal.class ? "DECIMAL(31,10)"
                : c == Boolean.class ? "BOOLEAN" : c == Date.class ? "TIMESTAMP" : "VARCHAR";
    }

    /**
     * The records of the given ids (all records when ids is null), with their entries.
     */
    public static List<DynamicObject> load(MainEntityType type, Object[] ids) {
        if (ids != null && ids.length == 0) {
            return new ArrayList<>();
        }
        Map<Object, DynamicObject> rows = read(type, type.getPrimaryKey().getAlias(), ids, null, null);
        children(type, rows);
        return new ArrayList<>(rows.values());
    }

    private static Map<Object, DynamicObject> read(DynamicObjectType type, String keyColumn, Object[] keys,
            DynamicCollectionProperty collection, Map<Object, DynamicObject> parents) {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(((EntityType) type).getAlias());
        if (keys != null) {
            sql.append(" WHERE ").append(keyColumn).append(in(keys.length));
        }
        sql.append(collection instanceof EntryProp ? " ORDER BY fseq" : "");
        Object[] params = keys == null ? null : Arrays.stream(keys).map(DataStore::id).toArray();
        return DB.query(ROUTE, sql.toString(), params, rs -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty) && !p.isDbIgnore()) {
                        p.setValue(row, fromDb(p, rs.getObject(p.getAlias())));
                    }
                }
                rows.put(row.getPkValue(), row);
                if (collection != null) {
                    ((DynamicObjectCollection) collection.getValue(parents.get(rs.getLong("fid")))).add(row);
                }
            }
            return rows;
        });
    }

    private static void children(DynamicObjectType type, Map<Object, DynamicObject> rows) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !rows.isEmpty()) {
                DynamicCollectionProperty collection = (DynamicCollectionProperty) p;
                DynamicObjectType rowType = collection.getDynamicCollectionItemPropertyType();
                Map<Object, DynamicObject> children = read(rowType, "fid", rows.keySet().toArray(), collection, rows);
                children(rowType, children);
            }
        }
    }

    private static Object fromDb(IDataEntityProperty p, Object value) {
        if (p instanceof MuliLangTextProp && value != null && value.toString().startsWith("{")) {
            return JSON.parseObject(value.toString(), Feature.OrderedField);
        }
        return value;
    }

    private static Object toDb(IDataEntityProperty p, DynamicObject row) {
        if (p instanceof BasedataProp) {
            Object id = row.get(((BasedataProp) p).getRefIdProp());
            return id instanceof Number && ((Number) id).longValue() == 0 ? null : id;
        }
        Object value = p.getValue(row);
        if (p instanceof MuliLangTextProp) {
            return value == null ? null : JSON.toJSONString(value);
        }
        return value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value;
    }

    /**
     * Inserts or updates the record with all its rows in one transaction; a missing id (of the
     * record or of a row) is generated and set on it first.
     */
    public static void save(DynamicObject dataEntity) {
        inTransaction(() -> write(dataEntity, null, 0));
    }

    private static void write(DynamicObject row, Object parentId, int seq) {
        DynamicObjectType type = row.getDataEntityType();
        DynamicProperty pk = type.getPrimaryKey();
        if (((PKFieldProp) pk).getValueComparator().compareValue(row.getPkValue())) {
            row.set(pk, ID.genLongId());
        }
        if (seq > 0) {
            row.set("seq", seq);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !p.isDbIgnore()) {
                columns.add(p.getAlias());
                values.add(toDb(p, row));
            }
        }
        DB.execute(ROUTE, "MERGE INTO " + ((EntityType) type).getAlias() + " (" + String.join(",", columns) + ") KEY ("
                + pk.getAlias() + ") VALUES (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        Object[] self = {row.getPkValue()};
        if (parentId == null) {
            deleteChildren(type, self);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int i = 0;
                for (DynamicObject child : (DynamicObjectCollection) p.getValue(row)) {
                    write(child, self[0], p instanceof EntryProp ? ++i : 0);
                }
            }
        }
    }

    /**
     * Deletes the record with all its rows.
     */
    public static void delete(MainEntityType type, Object id) {
        Object[] ids = {id(id)};
        inTransaction(() -> {
            deleteChildren(type, ids);
            DB.execute(ROUTE, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", ids);
        });
    }

    private static void inTransaction(Runnable work) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                work.run();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void deleteChildren(DynamicObjectType type, Object[] ids) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ids.length > 0) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                String table = ((EntityType) rowType).getAlias();
                String where = " WHERE fid" + in(ids.length);
                Object[] rowIds = DB.query(ROUTE, "SELECT " + rowType.getPrimaryKey().getAlias() + " FROM " + table + where, ids, rs -> {
                    List<Object> found = new ArrayList<>();
                    while (rs.next()) {
                        found.add(rs.getLong(1));
                    }
                    return found.toArray();
                });
                deleteChildren(rowType, rowIds);
                DB.execute(ROUTE, "DELETE FROM " + table + where, ids);
            }
        }
    }

    private static String in(int count) {
        return " IN (" + String.join(",", Collections.nCopies(count, "?")) + ")";
    }

    /**
     * An id as stored: a number or numeric text gives a Long.
     */
    public static Object id(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id instanceof String && ((String) id).trim().matches("-?\\d+") ? Long.valueOf(((String) id).trim()) : id;
    }
}
