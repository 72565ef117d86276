/*
 * Implements the demo service: test sends a fixed supplier record to a basedata save endpoint
 * through the SDK, and testByte returns its arguments in a map keyed by parameter name.
 */
package kd.bos.openapi.service.custom.demo;

import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.KHashMap;
import kd.bos.openapi.common.util.OpenApiSdkUtil;

/**
 * @Description: demo服务实现
 */
public class DemoServiceImpl implements DemoService{
    @Override
    public Object test() {
        String url="/v2/basedata/bd_supplier/savegjh";
        // One supplier with number, name, short name and creating-organization number, wrapped in
        // a "data" array as the request body.
        String json="{\n" +
                "\t\"data\":[\n" +
                "\t\t{\n" +
                "\t\t\t\"number\":\"T001\",\n" +
                "\t\t\t\"name\":\"马克1号\",\n" +
                "\t\t\t\"simplename\":\"1号\",\n" +
                "\t\t\t\"createorg_number\":\"00\"\n" +
                "\t\t}\n" +
                "\t]\n" +
                "}";
        // Parsed into a generic map so the body can be passed to invokeOpenApi, which takes a Map
        // rather than a JSON string.
        Map<String,Object> data=JacksonUtil.readValue(json,new TypeReference<Map<String,Object>>(){});
        RequestContext.get();

        // No extra headers are sent with this call.
        HashMap<String,String> header=new HashMap<>();

        return OpenApiSdkUtil.invokeOpenApi(url,data,header);
    }

    @Override
    public Object testByte(byte b, List<Byte> ba, Byte[] barr, byte[] barr2, Integer i, List<Object> ia, long l, List<Long> la, BigDecimal n, List<BigDecimal> na) {
        // Each argument is stored under its own parameter name, so a caller can see how byte, Byte
        // arrays, lists, long and BigDecimal values were bound.
        return KHashMap.create()
                .set("b",b).set("ba",ba).set("barr",barr)
                        .set("barr2",barr2).set("i",i).set("ia",ia).set("l",l)
                        .set("la",la).set("n",n).set("na",na);
    }
}
