package kd.bos.openapi.api.plugin;

/**
 * API请求数据的反序列化插件，一个API至多一个
 */
public interface ApiDeserializerPlugin {
}
