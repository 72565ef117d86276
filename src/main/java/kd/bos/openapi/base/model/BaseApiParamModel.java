/*
 * Shared fields of request and response parameters, filled by OpenApiDataUtil.setParam from an
 * entry row and a level column; subclasses add their own settings.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

/**
 * API的一个请求或响应参数：参数名、对应的业务对象属性、类型与在参数树中的位置
 */
public class BaseApiParamModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the entry row that the parameter came from.
     */
    private long id;
    private long pid;
    /**
     * Read from body_level for requests and from resp_level for responses.
     */
    private int level;
    /**
     * Name, property and type are read with the "resp" prefix for responses and with no prefix for
     * requests.
     */
    private String paramName;
    private String propName;
    private String paramType;
    /**
     * Set after setParam, from is_req_mul_value or is_resp_mul_value.
     */
    private boolean mulValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return 上级参数的id，顶层参数为0
     */
    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    /**
     * @return 对应的业务对象属性路径，如 number、entryentity.qty
     */
    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    /**
     * @return DataType的类型名
     */
    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public boolean isMulValue() {
        return mulValue;
    }

    public void setMulValue(boolean mulValue) {
        this.mulValue = mulValue;
    }
}
