/*
 * Serializable bean with three @ApiParam-annotated fields, balance, date2 and name, each reached
 * through a plain getter and setter.
 */
package kd.bos.openapi.service.custom.demo;

import java.io.Serializable;
import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 自定义API Demo样例2的模型：余额（同时作为等待的毫秒数）、日期与名称
 */
@ApiModel
public class CustomDemo2Model implements Serializable {
    /**
     * Declared explicitly so the serialized form keeps the same id and does not depend on a
     * computed one.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An int, so it reads 0 when never set, while date2 and name read null.
     */
    @ApiParam(value = "余额", example = "100")
    private int balance;

    @ApiParam(value = "日期")
    private Date date2;

    @ApiParam(value = "名称")
    private String name;

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public Date getDate2() {
        return date2;
    }

    public void setDate2(Date date2) {
        this.date2 = date2;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
