/*
 * Plain serializable holder that OpenApiDataUtil fills once per filterentity row, in record order;
 * only the two bracket fields normalise their input.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

/**
 * API的一行过滤条件：字段、比较符，以及常量值或取值的请求参数
 */
public class ApiFilterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Brackets start as empty strings and their setters turn null into "", so the bracket getters
     * never return null.
     */
    private String leftBracket = "";
    private String entityNumber;
    /**
     * The entity number and field name are stored unchanged and may be null.
     */
    private String fieldName;
    private String compareType;
    /**
     * Typed Object, though OpenApiDataUtil stores a String or null; it is null when the record's
     * constant is empty.
     */
    private Object constantValue;
    private String filterValue;
    private String rightBracket = "";
    /**
     * Logic is stored as given, with no null mapping, unlike the brackets.
     */
    private String logic;

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket == null ? "" : leftBracket;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @return 比较符的id
     */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    /**
     * @return 常量值，可为表达式
     */
    public Object getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(Object constantValue) {
        this.constantValue = constantValue;
    }

    /**
     * @return 取值的请求参数（其属性名）
     */
    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }

    /**
     * @return 与下一行的逻辑关系：0 并且，1 或者
     */
    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
