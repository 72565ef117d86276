/*
 * Recognises ${...} constants and evaluates their inner text as an OpenApiScript, turning script
 * arrays into Java lists.
 */
package kd.bos.openapi.base.script;

import java.util.ArrayList;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.JSObject;

/**
 * 表达式脚本：写作 ${表达式} 的常量，以请求数据的各项为变量求值
 */
public class OpenApiScriptUtil {

    private static final String EXPR_START = "${";
    private static final String EXPR_END = "}";

    /**
     * @param value 常量值
     * @return 是否表达式脚本
     */
    public static boolean isExprScript(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String text = ((String) value).trim();
        // After trimming, the text must be longer than three characters, so "${}" is rejected and
        // "${x}" is accepted.
        return text.length() > EXPR_START.length() + EXPR_END.length() && text.startsWith(EXPR_START) && text.endsWith(EXPR_END);
    }

    /**
     * 表达式求值
     * @param expr 表达式脚本，如 ${qty * 2}
     * @param vars 变量，执行中的赋值写入其中
     * @return 表达式的值；脚本数组为List
     */
    public static Object handleExpr(String expr, Map<String, Object> vars) {
        String text = expr.trim();
        // Assumes isExprScript passed. " ${qty * 2} " is trimmed and stripped to "qty * 2"; a text
        // shorter than three characters makes substring throw.
        Object value = new OpenApiScript(text.substring(EXPR_START.length(), text.length() - EXPR_END.length())).eval(vars);
        if (value instanceof JSObject && ((JSObject) value).isArray()) {
            // Copies the array's values into an ArrayList; other results are returned as the
            // engine gave them.
            return new ArrayList<>(((JSObject) value).values());
        }
        return value;
    }
}
