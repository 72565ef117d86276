/*
 * Builds one Swagger document, as a JSON string, from every stored open API record. getApiInfo
 * checks an optional user whitelist, fills the cloud tags through buildApiCloudMap, reads all API
 * ids from the database, and turns each loaded record into a Path via buildPath before serializing
 * the assembled Swagger object. The instance fields clouds, apiCloudMap and definitions collect
 * data during these calls and are never cleared. buildApiCloudMap must run before buildPath,
 * because buildPath reads apiCloudMap to tag each operation.
 */
package kd.bos.service.webapi.swagger;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

/**
 * API开放平台（即开放API）API信息转换成api-doc约定数据
 *
 */
public class ApiToSwaggerData {

    /**
     * Compared without regard to case against the request-type display name, so that GET
     * operations get no body parameter.
     */
    private static final String GET = "Get";

    private static Log log = LogFactory.getLog(ApiToSwaggerData.class);

    /** api信息实体 */
    private static final String ENTITY_OPEN_API_SERVICE_NEW = "open_apiservice_new";

    /**
     * Combo field on the API entity that stores the HTTP method; getHttpRequestType maps its
     * stored value to the item's display name.
     */
    private static final String KEY_HTTP_METHOD = "httpmethod";

    /** api查询信息实体 */
    private static final String ENTITY_OPEN_API_SERVICE = "open_apiservice";

    /** api查询缓存字段 */
    private static final String SELECT_FIELD_API = "id,name,number,bizobject,appid";
    /** 应用字段 */
    private static final String DATA_FIELD_APP_ID = "appid";

    /** 云数据列表 */
    private List<Tag> clouds = new LinkedList<>();
    /** APIID->云名称 */
    private HashMap<Long, String> apiCloudMap = new HashMap<>();

    /** 模型定义数据 */
    private Map<String, Model> definitions = new HashMap<>();
    /** 返回数据 */
    private Map<String, Response> responses = new HashMap<>();

    /**
     * When the system property is absent, every user may read the document. When it is set, the
     * caller's user id must equal one comma-separated entry exactly, with no trimming, so "a, b"
     * does not admit "b".
     */
    public String getApiInfo() {
        String swaggerWhiteList = System.getProperty("api.SwaggerWhiteList");
        if (null != swaggerWhiteList) {
            String[] swArr = swaggerWhiteList.split(",");
            if (swArr.length <= 0 || !Arrays.asList(swArr).contains(RequestContext.get().getUserId())) {
                return "unauthorized access";
            }
        }
        // Must come before the loop below, because buildPath takes each operation's tag from
        // apiCloudMap.
        buildApiCloudMap();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ENTITY_OPEN_API_SERVICE_NEW);

        // The creation-time ordering is not kept, because the ids are collected into a HashSet.
        String openApiSql = "select fid from t_open_apiservice order by fcreatetime desc";
        Set<Long> apiIdSet = null;
        try {
            // The route key comes from the open_apiservice_new metadata, so the query runs against
            // that entity's database.
            apiIdSet = DB.query(new DBRoute(mainEntityType.getDBRouteKey()), openApiSql, null, rs ->{
                Set<Long> idSet = new HashSet<>(16);
                while(rs.next()){
                    long id = rs.getLong("fid");
                    idSet.add(id);
                }

                return idSet;
            });
        }catch(Exception e){
            // The failing SQL text goes into both the log and the thrown exception message.
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), openApiSql);
            log.info("Swagger DB.query:" + msg);
            throw new KDException(e, BosErrorCode.sQL, new Object[] { msg });
        }

        Map<String, Path> pathMap = new HashMap<>(16);

        Long[] apiIds = null;
        try {
            // Unboxes and reboxes the ids into the Long[] that BusinessDataServiceHelper.load
            // expects.
            apiIds = apiIdSet.stream().mapToLong(Long::longValue).boxed().toArray(Long[]::new);
        }catch(Exception e){
            String msg = String.format("error:%s", e.getMessage());
            log.info("Swagger apiIds:" + msg);
            throw new KDException(e, BosErrorCode.parse, new Object[] { msg });
        }

        // Loads the full records for all ids in a single call.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(apiIds, EntityMetadataCache.getDataEntityType(ENTITY_OPEN_API_SERVICE_NEW));
        for (DynamicObject apiInfo : dynamicObjects) {
            Object pkValue = apiInfo.getPkValue();
            // Converting through the string form yields a Long whatever numeric type the primary
            // key has.
            Long apiId = Long.valueOf(String.valueOf(pkValue));

            try {
                String url = apiInfo.getString("urlformat");
                // Braces in path placeholders become brackets in the map key, so urlformat
                // "/v2/bill/{id}" is stored under "/kapi/v2/bill/[id]".
                if (url.contains("{") || url.contains("}")) {
                    url = url.replace("{", "[").replace("}", "]");
                }
                Path path = buildPath(apiInfo, apiId);
                // Keys are built from urlformat alone, so a later API with the same urlformat
                // replaces the earlier one's path.
                pathMap.put(String.format("/kapi%s", url), path);
            } catch(Exception e){
                String msg = String.format("error:%s", e.getMessage());
                log.info("Swagger apiId:" + msg);
            }
        }
        // build swagger
        Swagger swagger = createSwagger();
        swagger.setTags(clouds);
        swagger.setPaths(pathMap);
        // common data(request,response,data)
        swagger.setDefinitions(definitions);
        swagger.setResponses(responses);

        ObjectMapper objectMapper = new ObjectMapper();
        // Null fields of the Swagger model are left out of the JSON.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            return objectMapper.writeValueAsString(swagger);
        } catch (Exception e) {
            log.error("API信息格式化错误: ", e);
            throw new KDException(ResManager.loadKDString("API信息格式化错误。", "ApiToSwaggerData_1", "bos-open-service"));
        }
    }

    /**
     * 创建Swagger对象
     *
     * @return Swagger
     */
    private Swagger createSwagger() {
        // Create the Swagger instance
        String contextUrl = UrlService.getDomainContextUrl();
        String url = contextUrl.replace("http://", "").replace("https://", "");
        String[] items = url.split("/");
        String host = "";
        if (items.length > 0) {
            host = items[0];
        }
        Swagger swagger = new Swagger();
        ApiToSwaggerImpl apiToSwagger = new ApiToSwaggerImpl();
        swagger.setInfo(apiToSwagger.getInfo());
        swagger.setHost(host);
        // The base path is whatever follows the host in the context URL.
        swagger.setBasePath(url.replace(host, ""));
        swagger.setSchemes(apiToSwagger.getSchemes());
        return swagger;
    }

    /**
     * 创建接口
     *
     * @param apiInfo ApiInfo
     * @return Path
     */
    private Path buildPath(DynamicObject apiInfo, Long apiId) {
        // api名称，获取顺序、API名称、编码
        String apiName = apiInfo.getString("name");
        String contenttype = apiInfo.getString("contenttype");
        // The API number is used as the summary when the name is blank.
        apiName = StringUtils.isBlank(apiName) ? apiInfo.getString("number") : apiName;
        String description = apiInfo.getString("discription");

        /** 应用-描述*/
        String info = String.format(ResManager.loadKDString("云：%1$s ，应用：%2$s ，负责人：%3$s ", "ApiToSwaggerData_0", "bos-open-service"), apiInfo.getString("appid.bizcloud.name"), apiInfo.getString("appid.name"), apiInfo.getString("modifier.name"));
        // String.concat throws on a null description; the per-API catch in getApiInfo turns that
        // into a logged skip.
        description = info.concat(description);
        // 请求类型
        String reqType = getHttpRequestType(apiInfo);
        Path path = new Path();
        Operation operation = new Operation();
        path.set(reqType.toLowerCase(), operation);
        // The tag is null when buildApiCloudMap found no cloud name in the current language for
        // this API.
        operation.setTags(Collections.singletonList(this.apiCloudMap.get(apiId)));
        operation.setSummary(apiName);
        operation.setDescription(description);
        // For urlformat "/a/b", one query parameter "x" and type "Post", this gives
        // "/kapi/a/b?x={x}RestUsingPost".
        operation.setOperationId(getHttpUrl(apiInfo) + "RestUsing" + reqType);

        ApiToSwaggerImpl apiToSwagger = new ApiToSwaggerImpl();
        List<Parameter> allParameters = new ArrayList<>();
        allParameters.addAll(apiToSwagger.buildRequestHeader(apiInfo));
        allParameters.addAll(apiToSwagger.buildQueryParameters(apiInfo));
        // Only non-GET operations get a body; buildBody is given the shared definitions map that
        // is later set on the Swagger object.
        if (!reqType.equalsIgnoreCase(GET)) {
            allParameters.addAll(apiToSwagger.buildBody(apiInfo, this.definitions));
        }
        operation.setParameters(allParameters);
        // Consumes is set only when the stored content type is a key known to ContentType.
        if (StringUtils.isNotBlank(contenttype) && ContentType.forKey(contenttype) != null) {
            operation.setConsumes(Collections.singletonList(ContentType.forKey(contenttype).getValue()));
        }
        operation.setResponses(apiToSwagger.buildResponse(apiInfo));

        return path;
    }

    /**
     * 获取Api请求类型名称
     *
     * @param apiInfo
     * @return
     */
    private String getHttpRequestType(DynamicObject apiInfo) {
        // Reads the combo items from the entity's own property metadata, so the names follow the
        // configured combo rather than fixed strings.
        List<ValueMapItem> comboItems = ((ComboProp)apiInfo.getDynamicObjectType().getProperty(KEY_HTTP_METHOD)).getComboItems();
        String type = apiInfo.getString(KEY_HTTP_METHOD);
        for (ValueMapItem item : comboItems) {
            // A null stored value matches no item, which leads to the empty-string result.
            if (item.getValue().equals(type)) {
                return item.getName().toString();
            }
        }
        return "";
    }

    /**
     * Builds the URL text used only inside the operation id; query parameters are appended in
     * entry order as name={name}, joined by &.
     */
    private String getHttpUrl(DynamicObject apiInfo) {
        String url = apiInfo.getString("urlformat");
        url = String.format("/kapi%s", url);
        DynamicObjectCollection queryParams = apiInfo.getDynamicObjectCollection("urlparamentryentity");
        if (CollectionUtils.isEmpty(queryParams)) {
            return url;
        }
        StringBuilder urlBuilder = new StringBuilder(url).append("?");
        for (DynamicObject param : queryParams) {
            String name = param.getString("urlparamname");
            urlBuilder.append(name).append("={").append(name).append("}&");
        }
        urlBuilder.setLength(urlBuilder.length() - 1);
        return urlBuilder.toString();
    }

    /**
     * 构建API与云关联，利于分类。
     */
    private void buildApiCloudMap() {
        // Reads only the id, name, number, business object and app fields of every open_apiservice
        // record from the cache, keyed by API id.
        Map<Object, DynamicObject> apiMap = BusinessDataServiceHelper.loadFromCache(ENTITY_OPEN_API_SERVICE, SELECT_FIELD_API,null);
        for (Map.Entry<Object, DynamicObject> entry : apiMap.entrySet()) {
            // The cast assumes the cache keys are Long ids.
            Long apiId = (Long) entry.getKey();
            DynamicObject api = entry.getValue();
            DynamicObject app = api.getDynamicObject(DATA_FIELD_APP_ID);
            // APIs without an app, cloud or multilingual text get no map entry and so end up with
            // a null tag.
            if(Objects.nonNull(app)){
                // app 应用
                DynamicObject cloud = app.getDynamicObject("bizcloud");
                if(cloud ==null){
                    continue;
                }
                LocaleDynamicObjectCollection multilanguagetext =(LocaleDynamicObjectCollection) cloud.get("multilanguagetext");
                if(multilanguagetext ==null){
                    continue;
                }
                for (DynamicObject dynamicObject : multilanguagetext) {
                // Only the localized row whose localeid equals the current request language's enum
                // name supplies the cloud name.
                String langName = RequestContext.get().getLang().name();
                    if(StringUtils.equals(dynamicObject.getString("localeid"),langName)){
                        String name = dynamicObject.getString("name");
                        this.apiCloudMap.put(apiId, name);
                        Tag tag = new Tag();
                        tag.setName(name);
                        // Depends on Tag equality, so a cloud shared by several APIs adds just one
                        // tag to clouds.
                        if(clouds.contains(tag)){
                            continue;
                        }
                        clouds.add(tag);
                    }
            }
            }
        }
    }
}
