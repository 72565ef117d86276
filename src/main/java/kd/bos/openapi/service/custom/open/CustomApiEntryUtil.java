/*
 * Copies four lists of API settings (request headers, body parameters, response parameters, error
 * codes) into the matching entry collections of an api DynamicObject, and reads them back. Each
 * write method returns at once on a null list; otherwise it clears the collection and adds one row
 * per item, with a new id from ID.genLongId. The body and response writers also link each row to a
 * parent through pid, using a map from each level to the id of the latest row at that level. The
 * response writer first adds four fixed top-level rows. The read methods copy the stored fields
 * back into models, leave out id and pid, and return null for an empty collection.
 */
package kd.bos.openapi.service.custom.open;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.service.custom.open.model.ApiBodyEntryModel;
import kd.bos.openapi.service.custom.open.model.ApiErrorCodeEntryModel;
import kd.bos.openapi.service.custom.open.model.ApiHeaderEntryModel;
import kd.bos.openapi.service.custom.open.model.ApiRespEntryModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 将自定义 API 配置模型与动态对象中的单据体之间互相转换。
 *
 * <p>每个转换方法都直接操作动态对象的实体集（{@code headerentryentity}、
 * {@code bodyentryentity}、{@code respentryentity}、{@code errorcodeentity}），
 * 不做任何业务规则校验。</p>
 */
public final class CustomApiEntryUtil {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private CustomApiEntryUtil() {
    }

    // ======================================================================
    // Header 区
    // ======================================================================

    /**
     * 将 {@code headers} 写入 api 动态对象的 {@code headerentryentity}。
     *
     * <p>先清空现有集合，再逐条新增；{@code headers == null} 时不做任何修改。</p>
     *
     * @param api     目标动态对象
     * @param headers 待写入的请求头列表，null 表示跳过
     */
    public static void writeHeaderEntries(DynamicObject api, List<ApiHeaderEntryModel> headers) {
        // A null list leaves the stored rows as they are, while an empty list clears every row.
        if (headers == null) {
            return;
        }
        DynamicObjectCollection coll = api.getDynamicObjectCollection("headerentryentity");
        // Clearing first replaces the whole collection, so row ids from earlier writes are not
        // kept.
        coll.clear();
        for (ApiHeaderEntryModel item : headers) {
            DynamicObject row = coll.addNew();
            row.set("id", ID.genLongId());
            row.set("headername", item.getHeadername());
            row.set("headerdefaultvalue", item.getHeaderdefaultvalue());
            row.set("headerdes", item.getHeaderdes());
            row.set("headervalue", item.getHeadervalue());
        }
    }

    // ======================================================================
    // Body 区
    // ======================================================================

    /**
     * 将 {@code bodys} 写入 api 动态对象的 {@code bodyentryentity}，并按层级构建父子关系。
     *
     * <p>支持多级嵌套（通过 {@code body_level} 隐式表示层级，{@code pid} 自动推断父子关系）；
     * {@code pid} 字段保留但不由客户端直接设置，由层级隐式推断；{@code example} 为空时
     * 按 {@code paramtype} 自动填充示例值。</p>
     *
     * @param api   目标动态对象
     * @param bodys 待写入的请求体列表，null 表示跳过
     */
    public static void writeBodyEntries(DynamicObject api, List<ApiBodyEntryModel> bodys) {
        // Null means skip, as in writeHeaderEntries; an empty list removes all body rows.
        if (bodys == null) {
            return;
        }
        DynamicObjectCollection coll = api.getDynamicObjectCollection("bodyentryentity");
        coll.clear();

        // level -> 最新的 entry row id，用于推断子节点的 pid
        Map<Integer, Long> levelIdMap = new HashMap<>(4);

        for (ApiBodyEntryModel item : bodys) {
            long rowId = ID.genLongId();
            DynamicObject row = coll.addNew();
            row.set("id", rowId);

            // 解析层级数字（缺省为 1）
            String levelStr = item.getBodyLevel() != null ? item.getBodyLevel() : "1";
            int level;
            try {
                level = Integer.parseInt(levelStr);
            } catch (NumberFormatException e) {
                level = 1;
            }

            // The row is recorded at its own level before the lookup at level-1, so later rows of
            // the next level use it as parent. Entries for deeper levels stay in the map when a
            // shallower row arrives.
            levelIdMap.put(level, rowId);
            // Level 1, zero or a negative level gets no pid, and so does a level whose level-1
            // entry has never been set (such as a first row at level 3).
            if (level > 1) {
                Long parentId = levelIdMap.get(level - 1);
                if (parentId != null) {
                    row.set("pid", parentId);
                }
            }
            // level == 1 时 pid 留空（顶层，无父节点）

            row.set("paramname", item.getParamname());
            row.set("paramtype", item.getParamtype());
            // Boolean.TRUE.equals turns null into false, so the stored flag is never null.
            row.set("is_req_mul_value", Boolean.TRUE.equals(item.getIsMulValue()));
            row.set("must", item.getMust());
            row.set("bodyparamdes", item.getBodyparamdes());
            // A blank example is replaced with a generated one, so each write can store a
            // different random value.
            row.set("example", resolveExample(item.getExample(), item.getParamtype()));
            row.set("body_level", levelStr);
            row.set("ispathvariable", Boolean.TRUE.equals(item.getIspathvariable()));
            row.set("body_data_model", item.getBodyDataModel());
            // pid 不由客户端设置，由层级隐式推断
        }
    }

    // ======================================================================
    // Response 区
    // ======================================================================

    /**
     * 将 {@code resps} 写入 api 动态对象的 {@code respentryentity}，自动生成四条顶层系统行
     * （status / errorCode / message / data）后才追加用户提供的响应参数行。
     *
     * <p>按 {@code resp_level} 构建父子关系，规则同 {@link #writeBodyEntries}。</p>
     *
     * @param api      目标动态对象
     * @param resps    待写入的响应参数列表，null 表示跳过
     * @param dataType data 行的数据类型，为空时使用 Object
     */
    public static void writeRespEntries(DynamicObject api, List<ApiRespEntryModel> resps, String dataType) {
        // Null skips the whole write, including the four fixed rows; an empty list still produces
        // those four rows.
        if (resps == null) {
            return;
        }
        // A blank dataType falls back to "Object", and any other value is trimmed before it is
        // stored on the data row.
        String respDataType = StringUtils.isNotBlank(dataType) ? dataType.trim() : "Object";
        DynamicObjectCollection coll = api.getDynamicObjectCollection("respentryentity");
        coll.clear();

        // level -> 最新 entry row id
        Map<Integer, Long> levelIdMap = new HashMap<>(4);

        // 自动生成 status 行（level=1）

        long statusId = ID.genLongId();
        DynamicObject rowStatus = coll.addNew();
        rowStatus.set("id", statusId);
        rowStatus.set("respparamname", "status");
        rowStatus.set("respparamtype", "boolean");
        rowStatus.set("respdes", ResManager.loadKDString("状态：true - 成功，false - 失败", "CustomApiEntryUtil_0", ResSystemType.SERVICE.getType()));
        // The status example is always "false", while errorCode and message get random quoted
        // strings and the data row gets no example.
        rowStatus.set("respexample", "false");
        rowStatus.set("resp_level", "1");
        // All four fixed rows are level 1, and each one overwrites map entry 1, so after them the
        // map points level 1 at the data row.
        levelIdMap.put(1, statusId);

        // 自动生成 errorCode 行（level=1）

        long errCodeId = ID.genLongId();
        DynamicObject rowErrCode = coll.addNew();
        rowErrCode.set("id", errCodeId);
        rowErrCode.set("respparamname", "errorCode");
        rowErrCode.set("respparamtype", "String");
        rowErrCode.set("respdes", ResManager.loadKDString("错误代码", "CustomApiEntryUtil_1", ResSystemType.SERVICE.getType()));
        rowErrCode.set("respexample", CustomApiExampleUtil.getExampleForType("String"));
        rowErrCode.set("resp_level", "1");
        levelIdMap.put(1, errCodeId);

        // 自动生成 message 行（level=1）

        long msgId = ID.genLongId();
        DynamicObject rowMsg = coll.addNew();
        rowMsg.set("id", msgId);
        rowMsg.set("respparamname", "message");
        rowMsg.set("respparamtype", "String");
        rowMsg.set("respdes", ResManager.loadKDString("错误信息", "CustomApiEntryUtil_2", ResSystemType.SERVICE.getType()));
        rowMsg.set("respexample", CustomApiExampleUtil.getExampleForType("String"));
        rowMsg.set("resp_level", "1");
        levelIdMap.put(1, msgId);

        // 自动生成 data 行（level=1，顶层占位条目，具体数据类型由 respDataType 决定）

        long dataRowId = ID.genLongId();
        DynamicObject rowData = coll.addNew();
        rowData.set("id", dataRowId);
        rowData.set("respparamname", "data");
        rowData.set("respparamtype", respDataType);
        rowData.set("respdes", ResManager.loadKDString("业务数据", "CustomApiEntryUtil_3", ResSystemType.SERVICE.getType()));
        rowData.set("resp_level", "1");
        // With this entry, user rows at level 2 hang under the data row unless a user row at level
        // 1 comes before them.
        levelIdMap.put(1, dataRowId);

        // 写入用户提供的响应参数（层级缺省为 2）
        for (ApiRespEntryModel item : resps) {
            long rowId = ID.genLongId();
            DynamicObject row = coll.addNew();
            row.set("id", rowId);

            // User rows default to level 2, not 1, both when the level is null and when it cannot
            // be parsed. Example: items with no level all get pid = dataRowId.
            String levelStr = item.getRespLevel() != null ? item.getRespLevel() : "2";
            int level;
            try {
                level = Integer.parseInt(levelStr);
            } catch (NumberFormatException e) {
                level = 2;
            }

            // A user row at level 1 takes the place of the data row as the parent of the level-2
            // rows that follow it.
            levelIdMap.put(level, rowId);
            if (level > 1) {
                Long parentId = levelIdMap.get(level - 1);
                if (parentId != null) {
                    row.set("pid", parentId);
                }
            }

            row.set("respparamname", item.getRespparamname());
            row.set("respparamtype", item.getRespparamtype());
            // Null becomes false, as in the body writer.
            row.set("is_resp_mul_value", Boolean.TRUE.equals(item.getIsRespMulValue()));
            row.set("respdes", item.getRespdes());
            // Same blank-example rule as the body rows, keyed on respparamtype.
            row.set("respexample", resolveExample(item.getRespexample(), item.getRespparamtype()));
            row.set("resp_level", levelStr);
            row.set("resp_data_model", item.getRespDataModel());
        }
    }

    // ======================================================================
    // Error Code 区
    // ======================================================================

    /**
     * 将 {@code errorCodes} 写入 api 动态对象的 {@code errorcodeentity}。
     *
     * <p>先清空现有集合，再逐条新增；{@code errorCodes == null} 时不做任何修改。</p>
     *
     * @param api        目标动态对象
     * @param errorCodes 待写入的错误码列表，null 表示跳过
     */
    public static void writeErrorCodeEntries(DynamicObject api, List<ApiErrorCodeEntryModel> errorCodes) {
        // Null leaves the rows as they are; an empty list clears them.
        if (errorCodes == null) {
            return;
        }
        DynamicObjectCollection coll = api.getDynamicObjectCollection("errorcodeentity");
        coll.clear();
        for (ApiErrorCodeEntryModel item : errorCodes) {
            DynamicObject row = coll.addNew();
            // Each error-code row gets a new id on every write.
            row.set("id", ID.genLongId());
            row.set("errorcode", item.getErrorcode());
            row.set("errorcodedesc", item.getErrorcodedesc());
        }
    }

    // ======================================================================
    // 读取方法
    // ======================================================================

    /**
     * 从 api 动态对象的 {@code headerentryentity} 读取请求头列表。
     *
     * @param api 源动态对象
     * @return 请求头模型列表；集合为空时返回 null
     */
    public static List<ApiHeaderEntryModel> readHeaderEntries(DynamicObject api) {
        // An empty collection gives null rather than an empty list, so callers must check for
        // null.
        DynamicObjectCollection coll = api.getDynamicObjectCollection("headerentryentity");
        if (coll == null || coll.isEmpty()) {
            return null;
        }
        List<ApiHeaderEntryModel> list = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            ApiHeaderEntryModel item = new ApiHeaderEntryModel();
            item.setHeadername(row.getString("headername"));
            item.setHeaderdefaultvalue(row.getString("headerdefaultvalue"));
            item.setHeaderdes(row.getString("headerdes"));
            item.setHeadervalue(row.getString("headervalue"));
            list.add(item);
        }
        return list;
    }

    /**
     * 从 api 动态对象的 {@code bodyentryentity} 读取请求体列表。
     *
     * @param api 源动态对象
     * @return 请求体模型列表；集合为空时返回 null
     */
    public static List<ApiBodyEntryModel> readBodyEntries(DynamicObject api) {
        // Only stored fields are copied; pid is not read, so nesting can be rebuilt only from
        // body_level and row order.
        DynamicObjectCollection coll = api.getDynamicObjectCollection("bodyentryentity");
        if (coll == null || coll.isEmpty()) {
            return null;
        }
        List<ApiBodyEntryModel> list = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            ApiBodyEntryModel item = new ApiBodyEntryModel();
            item.setParamname(row.getString("paramname"));
            item.setParamtype(row.getString("paramtype"));
            // The flags are read with getBoolean, matching the Boolean values that
            // writeBodyEntries stores.
            item.setIsMulValue(row.getBoolean("is_req_mul_value"));
            item.setMust(row.getString("must"));
            item.setBodyparamdes(row.getString("bodyparamdes"));
            item.setExample(row.getString("example"));
            item.setBodyLevel(row.getString("body_level"));
            item.setIspathvariable(row.getBoolean("ispathvariable"));
            item.setBodyDataModel(row.getString("body_data_model"));
            list.add(item);
        }
        return list;
    }

    /**
     * 从 api 动态对象的 {@code respentryentity} 读取响应参数列表。
     *
     * @param api 源动态对象
     * @return 响应参数模型列表；集合为空时返回 null
     */
    public static List<ApiRespEntryModel> readRespEntries(DynamicObject api) {
        // Every row is returned, including the four fixed status/errorCode/message/data rows that
        // writeRespEntries adds.
        DynamicObjectCollection coll = api.getDynamicObjectCollection("respentryentity");
        if (coll == null || coll.isEmpty()) {
            return null;
        }
        List<ApiRespEntryModel> list = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            ApiRespEntryModel item = new ApiRespEntryModel();
            item.setRespparamname(row.getString("respparamname"));
            item.setRespparamtype(row.getString("respparamtype"));
            item.setIsRespMulValue(row.getBoolean("is_resp_mul_value"));
            item.setRespdes(row.getString("respdes"));
            item.setRespexample(row.getString("respexample"));
            item.setRespLevel(row.getString("resp_level"));
            item.setRespDataModel(row.getString("resp_data_model"));
            list.add(item);
        }
        return list;
    }

    /**
     * 从 api 动态对象的 {@code errorcodeentity} 读取错误码列表。
     *
     * @param api 源动态对象
     * @return 错误码模型列表；集合为空时返回 null
     */
    public static List<ApiErrorCodeEntryModel> readErrorCodeEntries(DynamicObject api) {
        // Null for an empty collection, as in the other readers.
        DynamicObjectCollection coll = api.getDynamicObjectCollection("errorcodeentity");
        if (coll == null || coll.isEmpty()) {
            return null;
        }
        List<ApiErrorCodeEntryModel> list = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            ApiErrorCodeEntryModel item = new ApiErrorCodeEntryModel();
            item.setErrorcode(row.getString("errorcode"));
            item.setErrorcodedesc(row.getString("errorcodedesc"));
            list.add(item);
        }
        return list;
    }

    // ======================================================================
    // 私有辅助
    // ======================================================================

    /**
     * 若 {@code provided} 非空则直接使用，否则按 {@code paramtype} 自动生成示例值。
     */
    private static String resolveExample(String provided, String paramtype) {
        // A provided value that is only whitespace counts as blank and is replaced by a generated
        // example.
        return StringUtils.isNotBlank(provided) ? provided : CustomApiExampleUtil.getExampleForType(paramtype);
    }
}
