/*
 * A node of the request or response parameter tree of a custom API endpoint: name, level (1 for
 * top-level parameters), description, type name, example, the array, multi-value and map flags,
 * and the children of a model or map. modelContents holds the @ApiContent overrides given on this
 * parameter for the fields of the models below it, by model class and field name.
 */
package kd.bos.openapi.base.custom.info;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class CustomApiParam {

    private String paramName;
    private int level;
    private String desc;
    private String paramType;
    /**
     * Two separate example slots, a LocaleString and a plain Object; nothing here keeps them in
     * step.
     */
    private LocaleString exampleML;
    private Object example;
    private boolean mulValue;
    private boolean array;
    /**
     * Stored apart from the array flag; no setter ties the two together.
     */
    private int arrayLevel;
    private boolean map;
    private boolean required;
    /**
     * Sort key used by getComparator.
     */
    private int position;
    private boolean pathVariable;
    /**
     * Null until the first non-null child is added, so getChildList returns null for a leaf.
     */
    private List<CustomApiParam> childList;
    /**
     * Final and created with the object, so it is never null. Outer keys are model classes; inner
     * maps keep fields in the order they were first added.
     */
    private final Map<Class<?>, Map<String, CustomApiContent>> modelContents = new HashMap<>();

    /**
     * 按 position 升序排列，相同时保持原有顺序
     */
    public static Comparator<? super CustomApiParam> getComparator() {
        // comparingInt supplies only the ordering. Ties keep their places only under a stable sort
        // such as List.sort: positions 2, 1, 1 sort to the two 1s in their original order, then 2.
        return Comparator.comparingInt(CustomApiParam::getPosition);
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public LocaleString getExampleML() {
        return exampleML;
    }

    public void setExampleML(LocaleString exampleML) {
        this.exampleML = exampleML;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public boolean isMulValue() {
        return mulValue;
    }

    public void setMulValue(boolean mulValue) {
        this.mulValue = mulValue;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public int getArrayLevel() {
        return arrayLevel;
    }

    public void setArrayLevel(int arrayLevel) {
        this.arrayLevel = arrayLevel;
    }

    public boolean isMap() {
        return map;
    }

    public void setMap(boolean map) {
        this.map = map;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isPathVariable() {
        return pathVariable;
    }

    public void setPathVariable(boolean pathVariable) {
        this.pathVariable = pathVariable;
    }

    public List<CustomApiParam> getChildList() {
        return childList;
    }

    /**
     * @param child 子参数，为null时忽略
     */
    public void addChild(CustomApiParam child) {
        if (child == null) {
            return;
        }
        if (childList == null) {
            childList = new ArrayList<>();
        }
        childList.add(child);
    }

    public Map<Class<?>, Map<String, CustomApiContent>> getModelContents() {
        // Returns the live map, so changes made through it affect this parameter.
        return modelContents;
    }

    /**
     * @return 该模型类各字段的说明，没有时为null
     */
    public Map<String, CustomApiContent> getModelContents(Class<?> cls) {
        return modelContents.get(cls);
    }

    public void addModelContents(Class<?> cls, String fieldName, CustomApiContent content) {
        // Creates the inner LinkedHashMap for a class on first use. Putting a field name again for
        // the same class replaces the earlier content but keeps the field's original place in the
        // order.
        modelContents.computeIfAbsent(cls, k -> new LinkedHashMap<>()).put(fieldName, content);
    }
}
