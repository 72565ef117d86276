package kd.bos.openapi.api.plugin;

/**
 * API返回数据的序列化插件，一个API至多一个
 */
public interface ApiSerializerPlugin {
}
