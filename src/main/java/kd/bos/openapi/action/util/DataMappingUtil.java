/*
 * Converts between API parameter trees and business data in three directions. mappingResult
 * reshapes query rows into response parameter names. mapping turns request data into nested field
 * maps and collects error messages for each bill. privacyTransDataMappingResult masks tagged
 * response values. All three read the flat parameter list as a tree, where pid 0 is the top level
 * and a parameter's id is the pid of its children. copy and copyList make deep copies of maps and
 * lists, so masking and validation work on new structures instead of the caller's.
 */
package kd.bos.openapi.action.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 请求、返回数据与API参数之间的映射
 */
public class DataMappingUtil {

    /**
     * 查询结果按响应参数映射：各行按响应参数的属性取值，以参数名返回；有下级参数的对象、分录按下级参数映射。
     * 响应参数的属性为全路径（如 entryentity.qty），弹性域的值取其维度值
     * @param rows 查询结果，键为属性名
     * @param responseList 响应参数，为空时不映射
     * @return 映射后的新数据
     */
    public static List<Map<String, Object>> mappingResult(List<Map<String, Object>> rows, List<ApiResponseModel> responseList) {
        // When there is nothing to map, the input list itself is returned, not a copy.
        if (rows == null || responseList == null || responseList.isEmpty()) {
            return rows;
        }
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            result.add(mappingRow(row, responseList, 0L, ""));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mappingRow(Map<String, Object> row, List<ApiResponseModel> responseList, long pid, String parentProp) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (ApiResponseModel resp : responseList) {
            if (resp.getPid() != pid) {
                continue;
            }
            // A parameter without a property stands for its parent's node. Under entryentity, for
            // example, it maps the whole entry row.
            String prop = StringUtil.isEmpty(resp.getPropName()) ? parentProp : resp.getPropName();
            // Makes the property relative to the parent. A property equal to the parent gives an
            // empty path, and entryentity.qty under entryentity gives qty. Any other property is
            // looked up from the current row by its full name.
            String path = prop.equals(parentProp) ? "" : prop.startsWith(parentProp + ".") ? prop.substring(parentProp.length() + 1) : prop;
            Object value = path.isEmpty() ? row : getValue(row, path.split("\\."), 0);
            if (responseList.stream().anyMatch(child -> child.getPid() == resp.getId())) {
                if (value instanceof Map) {
                    // Passing prop as the parent lets children strip it from their full property
                    // names.
                    value = mappingRow((Map<String, Object>) value, responseList, resp.getId(), prop);
                } else if (value instanceof List) {
                    // A new list is built for the mapped items, so the list found in the row is
                    // not changed.
                    List<Object> items = new ArrayList<>();
                    for (Object item : (List<Object>) value) {
                        items.add(item instanceof Map ? mappingRow((Map<String, Object>) item, responseList, resp.getId(), prop) : item);
                    }
                    value = items;
                }
            }
            result.put(resp.getParamName(), value);
        }
        return result;
    }

    /**
     * 按路径取值：经过对象取其属性，经过分录取各行的值
     */
    @SuppressWarnings("unchecked")
    private static Object getValue(Object node, String[] path, int index) {
        // A Pair is replaced by its value before each step and before returning, so the result
        // never ends in a Pair wrapper.
        if (node instanceof Pair) {
            node = ((Pair<?, ?>) node).getValue();
        }
        if (index == path.length) {
            return node;
        }
        if (node instanceof Map) {
            return getValue(((Map<String, Object>) node).get(path[index]), path, index + 1);
        }
        // A list fans out, and each item is read with the same remaining path. For example, qty on
        // a two-row entry gives a list of two values.
        if (node instanceof List) {
            List<Object> values = new ArrayList<>();
            for (Object item : (List<Object>) node) {
                values.add(getValue(item, path, index));
            }
            return values;
        }
        // A scalar met before the path ends gives null.
        return null;
    }

    /**
     * 按请求参数将请求数据映射为业务对象的字段：参数名换为其属性，属性路径映射为嵌套数据（如 supplier.number 为
     * {"supplier": {"number": ..}}），值按参数类型校验转换，未传值的参数取其默认值，分录参数（Entries）按其下级参数映射各行。
     * 未配置为参数的字段不映射。
     * @param dataList 请求数据，每项一张单据
     * @param requestList 请求参数
     * @param ignoreMust 是否不校验必录参数
     * @param isInOrderFieldOfReq 是否按请求数据的字段顺序映射，否则按参数的配置顺序
     * @return 映射后的数据，或各单据（按其在请求中的序号）的错误
     */
    public static DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> mapping(List<Map<String, Object>> dataList,
            List<ApiRequestModel> requestList, boolean ignoreMust, boolean isInOrderFieldOfReq) {
        // A null dataList maps to an empty successful result.
        List<Map<String, Object>> sources = dataList == null ? Collections.emptyList() : dataList;
        List<Map<String, Object>> rows = new ArrayList<>(sources.size());
        List<ApiSaveError> errors = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            List<String> messages = new ArrayList<>();
            // Each bill gets its own message list, so every error carries the index of the bill it
            // came from.
            rows.add(mappingRow(sources.get(i), requestList, 0L, "", "", ignoreMust, isInOrderFieldOfReq, messages));
            for (String message : messages) {
                errors.add(new ApiSaveError(i, message));
            }
        }
        // Any message at all fails the whole call, and the mapped rows are then dropped.
        return errors.isEmpty() ? DataMappingResult.success(rows) : DataMappingResult.fail(errors);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mappingRow(Map<String, Object> source, List<ApiRequestModel> requestList, long pid, String parentProp,
            String path, boolean ignoreMust, boolean inOrder, List<String> messages) {
        List<ApiRequestModel> params = requestList.stream().filter(p -> p.getPid() == pid).collect(Collectors.toList());
        if (inOrder) {
            List<String> fields = new ArrayList<>(source.keySet());
            // Parameters whose names appear in the request are ordered by the position of that
            // name among the source keys. Absent ones get fields.size(), which puts them last.
            // List.sort is stable, so absent ones keep their configured order.
            params.sort(Comparator.comparingInt(p -> fields.contains(p.getParamName()) ? fields.indexOf(p.getParamName()) : fields.size()));
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (ApiRequestModel param : params) {
            // Dotted path of parameter names used in messages, for example entryentity.qty.
            String name = path + param.getParamName();
            // A key that is present with a null value does not take the default. It stays null and
            // is handled by the null check below.
            Object value = source.containsKey(param.getParamName()) ? source.get(param.getParamName()) : param.getParamDefaultValue();
            // A null value is never written into the row. It produces a message only for a must
            // parameter, and only when ignoreMust is false.
            if (value == null) {
                if (param.isMust() && !ignoreMust) {
                    messages.add(String.format(ResManager.loadKDString("必录参数%s没有传值。", "DataMappingUtil_0", "bos-open-service"), name));
                }
                continue;
            }
            DataType type = DataType.getByType(param.getParamType());
            try {
                // An Entries value must be a list of maps. Anything else fails a cast and is
                // reported by the catch below as a type error.
                if (type == DataType.ENTRIES) {
                    List<Map<String, Object>> entryRows = new ArrayList<>();
                    for (Object entryRow : (List<Object>) value) {
                        entryRows.add(mappingRow((Map<String, Object>) entryRow, requestList, param.getId(), param.getPropName(), name + ".",
                                ignoreMust, inOrder, messages));
                    }
                    value = entryRows;
                } else {
                    // Maps and lists are deep-copied first, so the validator works on a new
                    // structure rather than on the request's own.
                    value = type.validator(value instanceof Map ? copy((Map<String, Object>) value)
                            : value instanceof List ? copyList((List<Object>) value) : value);
                }
            } catch (RuntimeException e) {
                // Any runtime failure, whether from a cast or from the validator, becomes one
                // message naming the path, the value and the expected type, and the parameter is
                // left out of the row.
                messages.add(String.format(ResManager.loadKDString("参数%1$s的值%2$s不是%3$s类型。", "DataMappingUtil_1", "bos-open-service"),
                        name, value, type.type()));
                continue;
            }
            // Strips the entry prefix, so a field inside an entry row is keyed relative to that
            // row.
            String prop = param.getPropName().startsWith(parentProp + ".") ? param.getPropName().substring(parentProp.length() + 1)
                    : param.getPropName();
            Map<String, Object> target = row;
            String[] names = prop.split("\\.");
            // Builds nested maps for each dotted property and reuses maps made by earlier
            // parameters. For example, supplier.number and supplier.name share one supplier map.
            for (int i = 0; i < names.length - 1; i++) {
                target = (Map<String, Object>) target.computeIfAbsent(names[i], k -> new LinkedHashMap<>());
            }
            target.put(names[names.length - 1], value);
        }
        return row;
    }

    /**
     * 按响应参数的转换标记对返回数据做隐私转换：保留值的首尾各四分之一，其余以*代替
     * @param data 返回数据
     * @param responseList 响应参数
     * @param isCustom 是否自定义API的返回，其业务数据位于 data 下
     * @return 转换后的新数据
     */
    public static Map<String, Object> privacyTransDataMappingResult(Map<String, Object> data, List<ApiResponseModel> responseList,
            boolean isCustom) {
        // Indexed by id so that each tagged parameter can climb its pid chain. The climb stops at
        // a pid with no matching parameter.
        Map<Long, ApiResponseModel> byId = new HashMap<>();
        for (ApiResponseModel resp : responseList) {
            byId.put(resp.getId(), resp);
        }
        // Masking works on a deep copy, so the caller's data is not changed.
        Map<String, Object> result = copy(data);
        for (ApiResponseModel resp : responseList) {
            if (StringUtil.isEmpty(resp.getTransTag())) {
                continue;
            }
            List<String> path = new ArrayList<>();
            // Builds the path root first, for example data, entryentity, phone.
            for (ApiResponseModel node = resp; node != null; node = byId.get(node.getPid())) {
                path.add(0, node.getParamName());
            }
            // For custom APIs, only parameters under the top-level data entry are masked.
            if (!isCustom || "data".equals(path.get(0))) {
                mask(result, path, 0);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> map) {
        Map<String, Object> copy = new LinkedHashMap<>(map);
        copy.replaceAll((k, v) -> v instanceof Map ? copy((Map<String, Object>) v) : v instanceof List ? copyList((List<Object>) v) : v);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> copyList(List<Object> list) {
        List<Object> copy = new ArrayList<>(list.size());
        for (Object v : list) {
            copy.add(v instanceof Map ? copy((Map<String, Object>) v) : v instanceof List ? copyList((List<Object>) v) : v);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static void mask(Object node, List<String> path, int index) {
        // Lists fan out, so every row of an entry is masked with the same path.
        if (node instanceof List) {
            for (Object item : (List<Object>) node) {
                mask(item, path, index);
            }
        } else if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            String name = path.get(index);
            if (index < path.size() - 1) {
                mask(map.get(name), path, index + 1);
            } else if (map.get(name) != null) {
                String value = String.valueOf(map.get(name));
                // For a value of length 11, keep is 2: the first two and last two characters stay,
                // and the middle seven become *. Values shorter than 4 have keep 0 and become all
                // *. Non-text values are turned into text first.
                int keep = value.length() / 4;
                map.put(name, value.substring(0, keep) + "*".repeat(value.length() - 2 * keep) + value.substring(value.length() - keep));
            }
        }
    }
}
