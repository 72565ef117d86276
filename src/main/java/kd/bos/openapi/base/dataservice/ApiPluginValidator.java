/*
 * Checks each enabled non-script plugin of an API record by requesting an instance of its class
 * from CustomApiService.
 */
package kd.bos.openapi.base.dataservice;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.service.ServiceFactory;

/**
 * API记录保存前的插件校验：启用的Java插件须实现 ApiXXXPlugin、ApiSerializerPlugin 或 ApiDeserializerPlugin 接口，
 * 否则抛出 CustomApiService.getPluginInstance 的异常；脚本插件（Type 为 4）由脚本宿主创建，不在此校验
 */
public class ApiPluginValidator implements Consumer<DynamicObject> {

    @Override
    public void accept(DynamicObject api) {
        for (JSONObject plugin : OpenApiDataUtil.enabledPlugins(api)) {
            // A missing Type is not unboxed here, so it counts as a Java plugin and is checked.
            if (!Integer.valueOf(4).equals(plugin.getInteger("Type"))) {
                ServiceFactory.getService(CustomApiService.class).getPluginInstance(plugin.getString("ClassName"));
            }
        }
    }
}
