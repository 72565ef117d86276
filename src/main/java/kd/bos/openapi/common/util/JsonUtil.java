/*
 * fastjson helpers: conversion of a request value to a Java type, and JSON text with the map keys
 * and bean fields sorted, so that equal content gives equal text.
 */
package kd.bos.openapi.common.util;

import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

public class JsonUtil {

    /**
     * 将参数值（文本、Map、List、数值、文件等）转换为指定类型，已是该类型的值原样返回
     *
     * @throws com.alibaba.fastjson.JSONException 值无法转换为该类型
     */
    public static Object parseObject(Object value, Type type) {
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    public static String toStringBySortField(Object object) {
        return JSON.toJSONString(object, SerializerFeature.MapSortField, SerializerFeature.SortField);
    }
}
