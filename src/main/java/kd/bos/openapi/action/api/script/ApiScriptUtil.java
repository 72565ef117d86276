/*
 * Builds a script API's response by picking values out of the script context according to the
 * configured response parameters. The public getResult starts at top-level parameters (pid 0). The
 * private overload recurses into nested maps and list items, using each parameter's id as the next
 * pid. toJava turns Nashorn script values into plain Java maps and lists before any matching, so
 * the nesting checks see Map and List.
 */
package kd.bos.openapi.action.api.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 脚本API的返回数据
 */
public class ApiScriptUtil {

    /**
     * 按响应参数从脚本上下文取返回数据：只含响应参数，下级参数嵌套在上级参数中，脚本对象转为Map与List
     * @param ctx 脚本执行后的上下文
     * @param responseList 响应参数，值取自上下文中与其属性名（未设置时为参数名）同名的项
     * @return 返回数据
     */
    public static Map<String, Object> getResult(Map<String, Object> ctx, List<ApiResponseModel> responseList) {
        return getResult(ctx, 0L, responseList);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getResult(Map<String, Object> source, long pid, List<ApiResponseModel> responseList) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (ApiResponseModel resp : responseList) {
            if (resp.getPid() != pid) {
                continue;
            }
            // Reads by property name, or by parameter name when no property is set, and converts
            // the value before the nesting check.
            Object value = toJava(source.get(StringUtil.isEmpty(resp.getPropName()) ? resp.getParamName() : resp.getPropName()));
            // Children are applied only if some parameter has this one as parent. Values that are
            // neither a map nor a list pass through unchanged.
            if (responseList.stream().anyMatch(child -> child.getPid() == resp.getId())) {
                if (value instanceof Map) {
                    value = getResult((Map<String, Object>) value, resp.getId(), responseList);
                } else if (value instanceof List) {
                    ((List<Object>) value).replaceAll(item -> item instanceof Map ? getResult((Map<String, Object>) item, resp.getId(), responseList) : item);
                }
            }
            // Output keys are parameter names even when the value was read by property name.
            result.put(resp.getParamName(), value);
        }
        return result;
    }

    /**
     * @return 脚本的数组为List，对象为Map，undefined为null，其余值不变
     */
    @SuppressWarnings("unchecked")
    private static Object toJava(Object value) {
        // A script array mirror is itself a Map, so it is first turned into its values. Without
        // this it would come out as a map keyed by index instead of a List.
        if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {
            value = ((ScriptObjectMirror) value).values();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<Object, Object>) value).forEach((k, v) -> map.put(String.valueOf(k), toJava(v)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<Object>) value).forEach(v -> list.add(toJava(v)));
            return list;
        }
        // Script undefined becomes null. Other scalars are returned as they are.
        return ScriptObjectMirror.isUndefined(value) ? null : value;
    }
}
