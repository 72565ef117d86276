/*
 * Query API parameters, built on ApiParam with a map request body and ApiQueryPlugin plugins. It
 * adds paging, an order-by string, two field sets for the two ways of reading data, and the
 * using-org ids for base data control. Apart from the page number, every field keeps its Java
 * default until set.
 */
package kd.bos.openapi.api.params;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.api.plugin.ApiQueryPlugin;

/**
 * 查询API参数：分页、排序与查询字段
 */
public class ApiQueyParam extends ApiParam<Map<String, Object>, ApiQueryPlugin> {

    private String orderBys;
    /**
     * Starts at 1, the first page. pageSize has no default and stays 0 until set.
     */
    private int pageNo = 1;
    private int pageSize;
    /**
     * False by default, so results go through response-parameter mapping unless a caller turns
     * this on.
     */
    private boolean dyObjResult;
    /**
     * Kept apart from querySelect: this set is for loading data packages, the other is for
     * flat-row queries. Both are null until set.
     */
    private Set<String> selectSet;
    private Set<String> querySelect;
    private List<Long> bosBdCtrlUseOrgIds;

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    /**
     * @return 页码，从1开始
     */
    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * @return 是否直接返回数据包，不按响应参数映射
     */
    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }

    /**
     * @return 加载数据包时的字段
     */
    public Set<String> getSelectSet() {
        return selectSet;
    }

    public void setSelectSet(Set<String> selectSet) {
        this.selectSet = selectSet;
    }

    /**
     * @return 按平铺行查询时的字段
     */
    public Set<String> getQuerySelect() {
        return querySelect;
    }

    public void setQuerySelect(Set<String> querySelect) {
        this.querySelect = querySelect;
    }

    /**
     * @return 基础资料控制的使用组织
     */
    public List<Long> getBosBdCtrlUseOrgIds() {
        return bosBdCtrlUseOrgIds;
    }

    public void setBosBdCtrlUseOrgIds(List<Long> bosBdCtrlUseOrgIds) {
        this.bosBdCtrlUseOrgIds = bosBdCtrlUseOrgIds;
    }
}
