/*
 * Stand-in for the platform's main entity type of a form: the header with its entries, the app it
 * belongs to, its main org field, its operations (maps of "key" and "type") and its plugins. Built
 * from the form's metadata by EntityMetadataCache.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private String appId;
    private String mainOrg;
    private List<Map<String, Object>> operations = new ArrayList<>();
    private final List<String> plugins = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Every form lives in the one database, so the route key is the app.
     */
    public String getDBRouteKey() {
        return appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public void setOperations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    /**
     * The class names of the form's plugins (live list).
     */
    public List<String> getPlugins() {
        return plugins;
    }

    /**
     * A new map of the header and every entry and sub-entry type, by name, header first.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect((EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }

    /**
     * A new map of the fields of the header and of every entry, by name (a header field wins).
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /**
     * The property of that name in the header, else in an entry or sub-entry, or null.
     */
    @Override
    public IDataEntityProperty findProperty(String name) {
        for (DynamicObjectType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
