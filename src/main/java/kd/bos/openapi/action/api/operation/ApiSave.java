/*
 * Collects the request parameters flagged as keys into one list per entity, and uses the header
 * list to reject a save request that contains the same bill twice. getJudgeKey walks the flat
 * parameter list as a tree starting at pid 0, and recurses into Entries parameters using the
 * parameter id as the next pid. checkRepeatJudgeKey reads the header list back from the save
 * param's key map and builds one comparison string per bill. It throws on the first string already
 * seen.
 */
package kd.bos.openapi.action.api.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 保存API的判重字段
 */
public class ApiSave {

    private static final String HEAD = "$";

    /**
     * 判重字段：单据头（$）与各分录（分录标识，子分录为 分录.子分录）中标记为判重的请求参数所对应的属性，
     * 如 {"$": ["billno"], "entryentity": ["goods"]}；没有判重参数的分录为空列表
     * @param requestList 请求参数
     * @return 判重字段
     */
    public static Map<String, List<String>> getJudgeKey(List<ApiRequestModel> requestList) {
        Map<String, List<String>> keyMap = new LinkedHashMap<>();
        addJudgeKey(requestList, 0L, "", HEAD, keyMap);
        return keyMap;
    }

    private static void addJudgeKey(List<ApiRequestModel> requestList, long pid, String parentProp, String entityKey,
            Map<String, List<String>> keyMap) {
        // Creating the entry before the loop registers the entity even if none of its parameters
        // is a key. computeIfAbsent reuses an existing list, so an entity reached twice appends to
        // the same list.
        List<String> keys = keyMap.computeIfAbsent(entityKey, k -> new ArrayList<>());
        for (ApiRequestModel param : requestList) {
            if (param.getPid() != pid) {
                continue;
            }
            // Makes the property relative to its entry. For example, entryentity.goods under
            // entryentity becomes goods. At top level the prefix is just a dot, so only names
            // starting with a dot are cut.
            String prop = param.getPropName().startsWith(parentProp + ".") ? param.getPropName().substring(parentProp.length() + 1)
                    : param.getPropName();
            if (DataType.getByType(param.getParamType()) == DataType.ENTRIES) {
                // A nested entry is named by joining it to its parent key with a dot, so subentry
                // under entryentity gives entryentity.subentry. The full property name is passed
                // down as the prefix to strip.
                addJudgeKey(requestList, param.getId(), param.getPropName(), HEAD.equals(entityKey) ? prop : entityKey + "." + prop, keyMap);
            } else if (param.isKey()) {
                keys.add(prop);
            }
        }
    }

    /**
     * 同一请求中的两张单据不能是同一单据：id相同，或没有id时单据头判重字段的值相同（判重字段都没有值的单据不比较）
     * @param param 映射后的保存参数
     * @throws OpenApiException 有重复的单据
     */
    public static void checkRepeatJudgeKey(ApiSaveParam<?> param) {
        // With no header keys, every bill without a usable id is skipped.
        List<String> keys = param.getKeyMap().getOrDefault(HEAD, new ArrayList<>());
        Map<String, Integer> seen = new HashMap<>();
        List<Map<String, Object>> dataList = param.getDataList();
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> data = dataList.get(i);
            Object id = data.get("id");
            String judgeKey;
            // An id counts only if its text is non-empty and not 0. An id of 0 therefore falls
            // back to comparing key fields.
            if (id != null && !id.toString().isEmpty() && !"0".equals(id.toString())) {
                judgeKey = "id=" + id;
            } else {
                StringJoiner joiner = new StringJoiner(",");
                boolean hasValue = false;
                for (String key : keys) {
                    Object value = getValue(data, key);
                    // A missing value is still joined as key=, which keeps positions aligned. For
                    // example, a bill with billno A and no org gives billno=A,org=.
                    hasValue |= value != null && !value.toString().isEmpty();
                    joiner.add(key + "=" + (value == null ? "" : value));
                }
                // A bill whose key values are all null or empty takes no part in the check.
                if (!hasValue) {
                    continue;
                }
                judgeKey = joiner.toString();
            }
            // putIfAbsent returns the index stored for the earlier bill with the same string, so
            // that bill is the one reported.
            Integer first = seen.putIfAbsent(judgeKey, i);
            if (first != null) {
                // Indexes are reported one-based. For example, bills 0 and 2 with the same billno
                // are reported as 1 and 3.
                throw new OpenApiException(ApiErrorCode.Data_Duplicate, ResManager.loadKDString("第%1$s条与第%2$s条数据重复（%3$s）。",
                        "ApiSave_0", "bos-open-service"), first + 1, i + 1, judgeKey);
            }
        }
    }

    /**
     * @param key 属性路径，如 supplier.number
     */
    @SuppressWarnings("unchecked")
    private static Object getValue(Map<String, Object> data, String key) {
        Object value = data;
        for (String name : key.split("\\.")) {
            // A missing step, or a non-map value along the path, yields null. For example,
            // supplier.number gives null when supplier is a string.
            value = value instanceof Map ? ((Map<String, Object>) value).get(name) : null;
        }
        return value;
    }
}
