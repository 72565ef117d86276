/*
 * Stand-in for the platform's metadata cache. The metadata of each form is one JSON file on the
 * classpath, metadata/<form number>.json, read once and kept:
 *
 *   {"number": "bd_supplier", "name": "Supplier",
 *    "kind": "bill" | "basedata" | "plain" | "log",   (the type: BillEntityType, BasedataEntityType,
 *                                                      MainEntityType, LogBillEntityType)
 *    "table": "t_bd_supplier", "app": "bd",
 *    "billNo": "number",          (bill number field; basedata: the number field, default "number")
 *    "billStatus": "status",      (status field, values A, B, C)
 *    "mainOrg": "org",
 *    "base": "other_form",        (optional: take every key not given here from that form's file,
 *                                  so several forms can share one table and its fields)
 *    "operations": ["save", {"key": "submit", "type": "submit"}],   (a text is key and type; an
 *                                  object may add "validator", see OperationServiceHelper)
 *    "plugins": ["<class>"],      (optional: the form's plugins, kd.bos.entity.datamodel.IDataModelListener)
 *    "fields": [{"name": "number", "type": "Text"},
 *               {"name": "org", "type": "Basedata", "ref": "bos_org"},
 *               {"name": "status", "type": "BillStatus", "default": "A",
 *                "items": [{"value": "A", "name": "Saved"}]}, ...],
 *    "entries": [{"name": "entryentity", "table": "t_bd_supplier_e", "fields": [...],
 *                 "entries": [...sub-entries...]}]}
 *
 * A field's type is the simple name of its property class without "Prop" (Text, Varchar,
 * MuliLangText, Combo, MulCombo, BillStatus, Long, BigInt, Integer, Time, Decimal, Amount, Qty,
 * Boolean, DateTime, Date, CreateDate, Basedata, ItemClass, Materiel, Flex, MulBasedata,
 * ItemClassType, RefBill). Its column is "column", by default "f<name>", for basedata kinds
 * "f<name>id"; "caption", "default", "scale" (decimals), "ref" (the referenced form of basedata and
 * multi-basedata) and "table" (the table of a multi-basedata field, by default <table>_<name>) are
 * optional. Every header has "id" (column fid); every entry row has "id" (fentryid) and "seq"
 * (fseq), its parent's id is in column fid; multi-basedata rows have "id" (fpkid) and "fbasedataid",
 * their parent's id in fid. The tables of a form are made (or given missing columns) when its
 * metadata is first read.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public class EntityMetadataCache {

    private static final String FOLDER = "metadata";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, n -> {
            MainEntityType type = build(n);
            DataStore.createTables(type);
            return type;
        });
    }

    /**
     * A type of the form holding only the selected properties: a header field given by name or by
     * a path below it ("org.number"), an entry with the selected fields of its rows ("entry.qty"),
     * or with all of them when only its name is given; the id is always kept.
     */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> selects) {
        return subType(getDataEntityType(number), new ArrayList<>(selects));
    }

    private static EntityType subType(EntityType type, List<String> selects) {
        EntityType sub;
        try {
            sub = type.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sub.setName(type.getName());
        sub.setAlias(type.getAlias());
        sub.setDisplayName(type.getDisplayName());
        if (type instanceof MainEntityType) {
            MainEntityType main = (MainEntityType) type;
            ((MainEntityType) sub).setAppId(main.getAppId());
            ((MainEntityType) sub).setMainOrg(main.getMainOrg());
            ((MainEntityType) sub).setOperations(main.getOperations());
        }
        if (type instanceof BillEntityType) {
            ((BillEntityType) sub).setBillNo(((BillEntityType) type).getBillNo());
            ((BillEntityType) sub).setBillStatus(((BillEntityType) type).getBillStatus());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            List<String> below = new ArrayList<>();
            boolean selected = "id".equals(p.getName());
            for (String s : selects) {
                selected |= s.equals(p.getName());
                if (s.startsWith(p.getName() + ".")) {
                    below.add(s.substring(p.getName().length() + 1));
                }
            }
            if (p instanceof EntryProp && !below.isEmpty()) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) ((EntryProp) p).copy();
                entry.setDynamicCollectionItemPropertyType(subType((EntityType) entry.getDynamicCollectionItemPropertyType(), below));
                sub.registerProperty(entry);
            } else if (selected || !below.isEmpty()) {
                sub.registerProperty(p);
            }
        }
        return sub;
    }

    /**
     * The operations of the form, as maps of "key" and "type".
     */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        return getDataEntityType(number).getOperations();
    }

    public static Operations getDataEntityOperations(String number) {
        return new Operations(getDataEntityOperate(number));
    }

    /**
     * The numbers of all forms whose metadata is in a folder on the classpath.
     */
    public static Set<String> getFormNumbers() {
        Set<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> folders = EntityMetadataCache.class.getClassLoader().getResources(FOLDER);
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                if ("file".equals(folder.getProtocol())) {
                    try (Stream<Path> files = Files.list(Paths.get(folder.toURI()))) {
                        files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".json"))
                                .forEach(f -> numbers.add(f.substring(0, f.length() - 5)));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }

    private static JSONObject read(String number) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(FOLDER + "/" + number + ".json")) {
            if (in == null) {
                throw new KDException(String.format("No metadata of form %s", number));
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String number) {
        JSONObject json = read(number);
        if (json.containsKey("base")) {
            JSONObject all = read(json.getString("base"));
            all.putAll(json);
            json = all;
        }
        String kind = String.valueOf(json.get("kind"));
        MainEntityType type = "bill".equals(kind) ? new BillEntityType() : "basedata".equals(kind) ? new BasedataEntityType()
                : "log".equals(kind) ? new LogBillEntityType() : new MainEntityType();
        type.setName(number);
        type.setDisplayName(new LocaleString(json.getString("name")));
        type.setAppId(json.getString("app"));
        type.setMainOrg(json.getString("mainOrg"));
        if (type instanceof BillEntityType) {
            String billNo = json.getString("billNo");
            ((BillEntityType) type).setBillNo(billNo == null && type instanceof BasedataEntityType ? "number" : billNo);
            ((BillEntityType) type).setBillStatus(json.getString("billStatus"));
        }
        List<Map<String, Object>> operations = new ArrayList<>();
        for (Object op : array(json, "operations")) {
            Map<String, Object> map = new HashMap<>();
            if (op instanceof String) {
                map.put("key", op);
                map.put("type", op);
            } else {
                map.putAll((JSONObject) op);
            }
            operations.add(Collections.unmodifiableMap(map));
        }
        type.setOperations(Collections.unmodifiableList(operations));
        for (Object plugin : array(json, "plugins")) {
            type.getPlugins().add((String) plugin);
        }
        fill(type, json, "fid");
        return type;
    }

    private static void fill(EntityType type, JSONObject json, String key) {
        String table = json.getString("table");
        type.setAlias(table);
        type.registerProperty(field("id", new LongProp(), key));
        if (!"fid".equals(key)) {
            type.registerProperty(field("seq", new IntegerProp(), "fseq"));
        }
        for (Object f : array(json, "fields")) {
            type.registerProperty(field((JSONObject) f, table));
        }
        for (Object e : array(json, "entries")) {
            JSONObject entry = (JSONObject) e;
            EntityType rows = new EntityType(entry.getString("name"));
            fill(rows, entry, "fentryid");
            EntryProp prop = type instanceof MainEntityType ? new EntryProp() : new SubEntryProp();
            prop.setDynamicCollectionItemPropertyType(rows);
            type.registerProperty(field(rows.getName(), prop, rows.getAlias()));
        }
    }

    private static DynamicProperty field(JSONObject json, String table) {
        DynamicProperty p;
        try {
            p = (DynamicProperty) Class.forName("kd.bos.entity.property." + json.getString("type") + "Prop").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(String.format("Unknown field type %s", json.getString("type")));
        }
        String name = json.getString("name");
        field(name, p, json.getString("column") != null ? json.getString("column") : "f" + name + (p instanceof BasedataProp ? "id" : ""));
        if (json.containsKey("caption")) {
            p.setDisplayName(new LocaleString(json.getString("caption")));
        }
        if (p instanceof BasedataProp) {
            ((BasedataProp) p).setBaseEntityId(json.getString("ref"));
        } else if (p instanceof MulBasedataProp) {
            EntityType rows = new EntityType(name);
            rows.setAlias(json.getString("table") != null ? json.getString("table") : table + "_" + name);
            rows.registerProperty(field("id", new LongProp(), "fpkid"));
            BasedataProp ref = new BasedataProp();
            ref.setBaseEntityId(json.getString("ref"));
            rows.registerProperty(field("fbasedataid", ref, "fbasedataid"));
            ((MulBasedataProp) p).setBaseEntityId(json.getString("ref"));
            ((MulBasedataProp) p).setDynamicCollectionItemPropertyType(rows);
            p.setAlias(rows.getAlias());
        } else if (p instanceof ComboProp) {
            List<ValueMapItem> items = new ArrayList<>();
            JSONArray given = json.getJSONArray("items");
            if (p instanceof BillStatusProp) {
                given = given != null ? given : JSON.parseArray("[{value:'A',name:'暂存'},{value:'B',name:'已提交'},{value:'C',name:'已审核'}]");
                ((BillStatusProp) p).setDefValue("A");
            }
            for (Object item : given == null ? new JSONArray() : given) {
                items.add(new ValueMapItem(((JSONObject) item).getString("value"), new LocaleString(((JSONObject) item).getString("name"))));
            }
            ((ComboProp) p).setComboItems(items);
        } else if (p instanceof DecimalProp && json.containsKey("scale")) {
            ((DecimalProp) p).setScale(json.getIntValue("scale"));
        }
        if (json.containsKey("default")) {
            ((FieldProp) p).setDefValue(json.get("default"));
        }
        return p;
    }

    private static DynamicProperty field(String name, DynamicProperty p, String column) {
        p.setName(name);
        p.setAlias(column);
        p.setDisplayName(new LocaleString(name));
        return p;
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }
}
