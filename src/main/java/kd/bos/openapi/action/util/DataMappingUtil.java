package kd.bos.openapi.action.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 请求、返回数据与API参数之间的映射
 */
public class DataMappingUtil {

    /**
     * 按响应参数的转换标记对返回数据做隐私转换：保留值的首尾各四分之一，其余以*代替
     * @param data 返回数据
     * @param responseList 响应参数
     * @param isCustom 是否自定义API的返回，其业务数据位于 data 下
     * @return 转换后的新数据
     */
    public static Map<String, Object> privacyTransDataMappingResult(Map<String, Object> data, List<ApiResponseModel> responseList,
            boolean isCustom) {
        Map<Long, ApiResponseModel> byId = new HashMap<>();
        for (ApiResponseModel resp : responseList) {
            byId.put(resp.getId(), resp);
        }
        Map<String, Object> result = copy(data);
        for (ApiResponseModel resp : responseList) {
            if (StringUtil.isEmpty(resp.getTransTag())) {
                continue;
            }
            List<String> path = new ArrayList<>();
            for (ApiResponseModel node = resp; node != null; node = byId.get(node.getPid())) {
                path.add(0, node.getParamName());
            }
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
                int keep = value.length() / 4;
                map.put(name, value.substring(0, keep) + "*".repeat(value.length() - 2 * keep) + value.substring(value.length() - keep));
            }
        }
    }
}
