/*
 * Turns the rows of one API record (open_apiservice_new) into the parts of a Swagger operation:
 * header parameters from headerentryentity, query parameters from urlparamentryentity, the request
 * body from bodyentryentity and the responses from respentryentity and errorcodeentity. Body and
 * response rows form a tree through pid (the id of the parent row; 0 at the top level): a row
 * with children is an object of them, an "Entries" or array type or a multi-value row an array.
 * The body becomes a model in the shared definitions, named by the API number; the response
 * schema is written in place. Also gives the document's info and its scheme, which is the one of
 * the platform's address.
 */
package kd.bos.service.webapi.swagger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.url.UrlService;

/**
 * API信息转换成Swagger的各组成部分
 */
public class ApiToSwaggerImpl {

    /** 请求体行字段：名称、类型、多值、说明、示例、必填 */
    private static final String[] BODY_KEYS = {"paramname", "paramtype", "is_req_mul_value", "bodyparamdes", "example", "must"};

    /** 返回参数行字段，无必填 */
    private static final String[] RESP_KEYS = {"respparamname", "respparamtype", "is_resp_mul_value", "respdes", "respexample", null};

    /** 集合类型前缀，如 Array<String>、List<Long> */
    private static final String[] COLLECTION_PREFIXES = {"array<", "list<", "set<"};

    /**
     * 文档信息：标题与版本
     */
    public Info getInfo() {
        return new Info().title(ResManager.loadKDString("开放平台API", "ApiToSwaggerImpl_0", "bos-open-service")).version("1.0");
    }

    /**
     * 访问协议，取平台地址的协议
     */
    public List<Scheme> getSchemes() {
        return Collections.singletonList(UrlService.getDomainContextUrl().startsWith("https://") ? Scheme.HTTPS : Scheme.HTTP);
    }

    /**
     * 请求头参数：名称、说明、默认值与示例
     */
    public List<Parameter> buildRequestHeader(DynamicObject api) {
        List<Parameter> parameters = new ArrayList<>();
        for (DynamicObject row : api.getDynamicObjectCollection("headerentryentity")) {
            HeaderParameter parameter = new HeaderParameter().type("string").description(row.getString("headerdes"));
            parameter.setName(row.getString("headername"));
            parameter.setDefaultValue(row.getString("headerdefaultvalue"));
            parameter.setExample(row.getString("headervalue"));
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * URL参数，均为字符串
     */
    public List<Parameter> buildQueryParameters(DynamicObject api) {
        List<Parameter> parameters = new ArrayList<>();
        for (DynamicObject row : api.getDynamicObjectCollection("urlparamentryentity")) {
            QueryParameter parameter = new QueryParameter().type("string");
            parameter.setName(row.getString("urlparamname"));
            parameters.add(parameter);
        }
        return parameters;
    }

    /**
     * 请求体参数：模型以API编码为名放入 definitions，参数引用该模型；无请求体行时没有参数
     */
    public List<Parameter> buildBody(DynamicObject api, Map<String, Model> definitions) {
        DynamicObjectCollection rows = api.getDynamicObjectCollection("bodyentryentity");
        if (rows.isEmpty()) {
            return Collections.emptyList();
        }
        String name = api.getString("number");
        definitions.put(name, model(properties(rows, 0L, BODY_KEYS)));
        BodyParameter body = new BodyParameter().name("body").schema(new RefModel(name));
        body.setRequired(true);
        return Collections.singletonList(body);
    }

    /**
     * 返回：200 为返回参数组成的结构，另有每个错误码一项，说明为错误码说明
     */
    public Map<String, Response> buildResponse(DynamicObject api) {
        Map<String, Response> responses = new LinkedHashMap<>();
        ModelImpl schema = model(properties(api.getDynamicObjectCollection("respentryentity"), 0L, RESP_KEYS));
        responses.put("200", new Response().description(ResManager.loadKDString("成功", "ApiToSwaggerImpl_1", "bos-open-service")).responseSchema(schema));
        for (DynamicObject row : api.getDynamicObjectCollection("errorcodeentity")) {
            if (StringUtils.isNotBlank(row.getString("errorcode"))) {
                responses.put(row.getString("errorcode"), new Response().description(row.getString("errorcodedesc")));
            }
        }
        return responses;
    }

    private static ModelImpl model(Map<String, Property> properties) {
        ModelImpl model = new ModelImpl().type("object");
        model.setProperties(properties);
        return model;
    }

    /**
     * The properties of the rows whose pid is the given one, in row order; each row's children
     * make its own type an object.
     */
    private static Map<String, Property> properties(DynamicObjectCollection rows, long pid, String[] keys) {
        Map<String, Property> properties = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if (row.getLong("pid") != pid || StringUtils.isBlank(row.getString(keys[0]))) {
                continue;
            }
            Property property = property(row.getString(keys[1]), properties(rows, row.getLong("id"), keys));
            if (row.getBoolean(keys[2]) && !(property instanceof ArrayProperty)) {
                property = new ArrayProperty(property);
            }
            property.setDescription(row.getString(keys[3]));
            if (StringUtils.isNotBlank(row.getString(keys[4]))) {
                property.setExample(example(row.getString(keys[4])));
            }
            property.setRequired(keys[5] != null && "1".equals(row.getString(keys[5])));
            properties.put(row.getString(keys[0]), property);
        }
        return properties;
    }

    /**
     * The property of a parameter type (String, Long, Integer, Boolean, Decimal, Date, DateTime,
     * T[], Array/List/Set&lt;T&gt;, Entries); an object of the children when there are some, else
     * an object without properties.
     */
    private static Property property(String type, Map<String, Property> children) {
        String t = type == null ? "" : type.trim().toLowerCase();
        if (t.endsWith("[]")) {
            return new ArrayProperty(property(t.substring(0, t.length() - 2), children));
        }
        for (String prefix : COLLECTION_PREFIXES) {
            if (t.startsWith(prefix) && t.endsWith(">")) {
                return new ArrayProperty(property(t.substring(prefix.length(), t.length() - 1), children));
            }
        }
        if ("entries".equals(t)) {
            return new ArrayProperty(property("", children));
        }
        if (!children.isEmpty()) {
            return new ObjectProperty(children);
        }
        switch (t) {
            case "string":
            case "char":
            case "character":
                return new StringProperty();
            case "long":
                return new LongProperty();
            case "integer":
            case "int":
            case "short":
            case "byte":
                return new IntegerProperty();
            case "boolean":
                return new BooleanProperty();
            case "decimal":
            case "bigdecimal":
            case "double":
            case "float":
                return new DecimalProperty();
            case "date":
                return new DateProperty();
            case "datetime":
                return new DateTimeProperty();
            default:
                return new ObjectProperty();
        }
    }

    /**
     * Examples are stored as JSON text ("\"abc\"", "false", "[1]"); text that is no JSON is
     * kept as it is.
     */
    private static Object example(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
