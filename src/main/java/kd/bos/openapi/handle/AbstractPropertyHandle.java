/*
 * Base of the property handles: it holds one property plus the context set through the
 * package-private setters before a copy runs, namely the owning record's id, entity, parent path,
 * selected fields grouped by path and the flat select. Reading a record copies the value under the
 * property name unchanged; filling a record from flat query rows takes the first row's column
 * named by the full path. Subclasses override either copy where a property holds references or
 * rows.
 */
package kd.bos.openapi.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 属性值处理的基类：按属性名原样复制值
 *
 * @param <T> 属性类型
 */
public abstract class AbstractPropertyHandle<T extends IDataEntityProperty> implements PropertyHandle {

    protected T prop;
    protected String propName;
    /**
     * 所属数据包的主键
     */
    protected Object id;
    /**
     * 所属实体（表单）标识
     */
    protected String entityName;
    /**
     * 上级属性全路径，单据头为 $
     */
    protected String parentFullPropName;
    /**
     * 按上级路径分组的选择字段，单据头为 $
     */
    protected Map<String, Set<String>> prefixMap;
    /**
     * 平铺查询的字段全路径
     */
    protected Set<String> select;

    protected AbstractPropertyHandle(T prop) {
        this.prop = prop;
        this.propName = prop.getName();
    }

    @Override
    public void copyValue(DynamicObject source, Map<String, Object> target) {
        // A null value is written as a null entry, not skipped.
        target.put(propName, source.get(propName));
    }

    @Override
    public void copyValue(List<DynamicObject> sourceList, DynamicObject target) {
        checkNull(sourceList, target);
        // An empty list leaves the target unchanged; only the first row is read, so properties
        // that vary between rows need their own override.
        if (!sourceList.isEmpty()) {
            target.set(prop, sourceList.get(0).get(getCurrFullPropName()));
        }
    }

    protected void checkNull(List<DynamicObject> sourceList, DynamicObject target) {
        Objects.requireNonNull(sourceList, "sourceList");
        Objects.requireNonNull(target, "target");
    }

    /**
     * @return 属性全路径，如 entryentity.qty；单据头属性为属性名
     */
    protected String getCurrFullPropName() {
        // E.g. parent "entryentity" and property "qty" give "entryentity.qty"; a parent of "$" or
        // none gives "qty".
        if (StringUtil.isEmpty(parentFullPropName) || "$".equals(parentFullPropName)) {
            return propName;
        }
        return parentFullPropName + "." + propName;
    }

    /**
     * 按条件过滤后按键去重，保留每个键的第一行
     */
    protected List<DynamicObject> distinctByProp(List<DynamicObject> sourceList, Predicate<DynamicObject> predicate,
            Function<DynamicObject, ?> key) {
        Set<Object> keys = new HashSet<>();
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject source : sourceList) {
            // keys.add is false for a key already seen, so later rows with it are dropped; null
            // also counts as one key, and the input order is kept.
            if (predicate.test(source) && keys.add(key.apply(source))) {
                result.add(source);
            }
        }
        return result;
    }

    void setId(Object id) {
        this.id = id;
    }

    void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    void setParentFullPropName(String parentFullPropName) {
        this.parentFullPropName = parentFullPropName;
    }

    void setPrefixMap(Map<String, Set<String>> prefixMap) {
        this.prefixMap = prefixMap;
    }

    void setSelect(Set<String> select) {
        this.select = select;
    }
}
