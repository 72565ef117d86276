package kd.bos.openapi.api.plugin.upper;

/**
 * API插件的顶层接口
 */
public interface ApiPlugin {
}
