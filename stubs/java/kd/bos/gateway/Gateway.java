/*
 * Plays the platform's web gateway, and no more: it creates the database and the tables of every
 * form, loads the preset records (preset/*.json, shipped with the product) and the demo records
 * (demo/*.json), and serves HTTP (port: system property gateway.port, default 8080):
 *   /kapi/<api url>                   the API at that URL, through OpenApiSdkUtil.invokeOpenApi, with
 *                                     the JSON body (or the query parameters) and the headers; the
 *                                     reply has the HTTP status and the headers that the API set;
 *   /mservice/<interface>/<method>    that method of the service ServiceFactory gives for the
 *                                     interface, with the JSON array body as its arguments;
 *   /swagger                          the Swagger document of the APIs.
 * JSON requests are read with Jackson (objects as LinkedHashMap, arrays as ArrayList, numbers as
 * Integer or Long by size); replies are written with fastjson. Every request runs as the one
 * configured user (see RequestContext). A record file holds
 * {"form": <form number>, "records": [{<field>: <value>, <entry>: [{...}, ...]}, ...]}.
 */
package kd.bos.gateway;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.DataStore;
import kd.bos.service.ServiceFactory;
import kd.bos.service.webapi.swagger.ApiToSwaggerData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Gateway {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static void main(String[] args) throws IOException {
        init();
        int port = Integer.getInteger("gateway.port", 8080);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/kapi/", exchange -> handle(exchange, () -> kapi(exchange)));
        server.createContext("/mservice/", exchange -> handle(exchange, () -> mservice(exchange)));
        server.createContext("/swagger", exchange -> handle(exchange, () -> new ApiToSwaggerData().getApiInfo()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Gateway listening on http://localhost:" + port);
    }

    /**
     * Creates the tables of every form and loads the preset and demo records.
     */
    public static synchronized void init() {
        DataStore.createAllTables();
        loadRecords("preset");
        loadRecords("demo");
    }

    private static void loadRecords(String folder) {
        try {
            for (URL url : Collections.list(Gateway.class.getClassLoader().getResources(folder))) {
                File[] files = new File(url.toURI()).listFiles((dir, name) -> name.endsWith(".json"));
                Arrays.sort(files);
                for (File file : files) {
                    JSONObject content = JSON.parseObject(Files.readString(file.toPath()));
                    String form = content.getString("form");
                    List<DynamicObject> records = new ArrayList<>();
                    for (Object values : content.getJSONArray("records")) {
                        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(form);
                        fill(record, (JSONObject) values);
                        records.add(record);
                    }
                    OperationResult result = OperationServiceHelper.executeOperate("save", form,
                            records.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!result.isSuccess()) {
                        throw new IllegalStateException(file + ": " + result.getAllErrorOrValidateInfo());
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObject record, JSONObject values) {
        values.forEach((name, value) -> {
            if (value instanceof JSONArray && record.get(name) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(name);
                for (Object row : (JSONArray) value) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                record.set(name, value);
            }
        });
    }

    private static Object kapi(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().getPath().substring("/kapi".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> data = body.isBlank() ? new LinkedHashMap<>() : MAPPER.readValue(body, MAPPER.getTypeFactory()
                .constructMapType(LinkedHashMap.class, String.class, Object.class));
        if (exchange.getRequestURI().getRawQuery() != null) {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                data.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, value) -> headers.put(name, value.get(0)));
        return OpenApiSdkUtil.invokeOpenApi(url, data, headers);
    }

    private static Object mservice(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Object service = ServiceFactory.getService(Class.forName(path[2]));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<?> args = body.isBlank() ? new ArrayList<>() : MAPPER.readValue(body, List.class);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(path[3]) && method.getParameterCount() == args.size()) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = MAPPER.convertValue(args.get(i), MAPPER.constructType(types[i]));
                }
                try {
                    return method.invoke(service, values);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(path[2] + "." + path[3] + " with " + args.size() + " arguments");
    }

    private static void handle(HttpExchange exchange, Call call) throws IOException {
        RequestContext.set(RequestContext.create());
        int status = 200;
        String text;
        try {
            Object result = call.run();
            OpenApiResponse<?> response = result instanceof OpenApiResult ? ((OpenApiResult) result).getResponse() : null;
            if (response != null) {
                status = response.getHttpStatus();
                if (response.getResponseHeaders() != null) {
                    response.getResponseHeaders().forEach(exchange.getResponseHeaders()::set);
                }
            }
            text = result instanceof String && (((String) result).startsWith("{") || ((String) result).startsWith("["))
                    ? (String) result : JSON.toJSONString(result, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat,
                    SerializerFeature.DisableCircularReferenceDetect);
        } catch (Exception e) {
            status = e instanceof KDException ? 200 : 500;
            JSONObject error = new JSONObject(true);
            error.put("status", false);
            error.put("errorCode", e instanceof OpenApiException ? ((OpenApiException) e).getApiErrorCode().getStatusCode()
                    : e instanceof KDException ? ((KDException) e).getErrorCode().getCode() : "500");
            error.put("message", e.getMessage() != null ? e.getMessage() : e.toString());
            error.put("data", null);
            text = JSON.toJSONString(error, SerializerFeature.WriteMapNullValue);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private interface Call {
        Object run() throws Exception;
    }
}
