/*
 * Stand-in for the platform's data entity: the values of one record (or entry row, or query row)
 * of a type, by property name. A name may also be a dotted path through references ("org.number"),
 * the id of a basedata field ("org_id"), or "multilanguagetext" (the LocaleDynamicObjectCollection
 * of the multi-language fields). A new entity holds the defaults of its properties; an unknown
 * property is an error.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;

public class DynamicObject {

    private static final String LOCALE_ROWS = "multilanguagetext";

    private final DynamicObjectType type;
    private final Map<String, Object> storage = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Object def = ((DynamicProperty) p).getDefValue();
            if (def != null) {
                p.setValue(this, def);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * The raw values by property name, as the properties keep them.
     */
    public Map<String, Object> getDataStorage() {
        return storage;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    public Object get(String name) {
        DynamicProperty p = property(name);
        if (p != null) {
            return p.getValue(this);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (LOCALE_ROWS.equals(name)) {
            return localeRows();
        }
        throw unknown(name);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        if (p == null) {
            throw unknown(name);
        }
        p.setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    /**
     * True when the name is a property of the type or the id property of a basedata field.
     */
    public boolean containsProperty(String name) {
        return property(name) != null;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + storage;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                p = ((BasedataProp) ref).getRefIdProp();
            }
        }
        return p;
    }

    private KDException unknown(String name) {
        return new KDException(String.format("%s has no property %s", type.getName(), name));
    }

    private LocaleDynamicObjectCollection localeRows() {
        DynamicObjectType rowType = new DynamicObjectType(LOCALE_ROWS);
        rowType.registerProperty(new DynamicProperty("localeid", String.class));
        Set<String> locales = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp) {
                TextProp column = new TextProp();
                column.setName(p.getName());
                rowType.registerProperty(column);
                Object text = p.getValue(this);
                if (text != null) {
                    locales.addAll(((LocaleString) text).keySet());
                }
            }
        }
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(rowType);
        for (String locale : locales) {
            DynamicObject row = rows.addNew();
            row.set("localeid", locale);
            for (IDataEntityProperty p : rowType.getProperties()) {
                LocaleString text = p instanceof TextProp ? (LocaleString) get(p.getName()) : null;
                if (text != null) {
                    row.set(p.getName(), text.getItem(locale));
                }
            }
        }
        return rows;
    }
}
