/*
 * Wraps one script text; eval runs it on a class-wide Nashorn engine and turns script errors into
 * OpenApiException.
 */
package kd.bos.openapi.base.script;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 脚本服务API的脚本：以上下文中的各项为变量执行，脚本的顶层赋值写回上下文
 */
public class OpenApiScript {

    /**
     * Looked up once when the class loads and shared by all instances and threads; each run keeps
     * its own state in its own bindings.
     */
    private static final ScriptEngine ENGINE = new ScriptEngineManager().getEngineByName("nashorn");

    private final String script;

    public OpenApiScript(String script) {
        this.script = script;
    }

    /**
     * 执行脚本
     * @param ctx 脚本上下文，执行后含脚本的顶层变量
     * @return 脚本最后一个表达式的值
     */
    public Object eval(Map<String, Object> ctx) {
        // Top-level variables live in the script's global: a fresh one per run, copied back into ctx.
        Bindings bindings = ENGINE.createBindings();
        bindings.putAll(ctx);
        try {
            Object result = ENGINE.eval(script, bindings);
            // Reached only on success, so a failing script leaves the map's entries as they were.
            ctx.putAll(bindings);
            return result;
        } catch (ScriptException e) {
            // Wraps the ScriptException as an internal error and puts its message in the text.
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR,
                    ResManager.loadKDString("脚本执行失败：%s", "OpenApiScript_0", "bos-open-service"), e.getMessage());
        }
    }
}
