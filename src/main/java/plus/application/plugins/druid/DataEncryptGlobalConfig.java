/*
 * Holds global settings for the encryption plugin: whether SQL handling prints detailed output,
 * and the size limits of the encryption cache.
 */
package plus.application.plugins.druid;

import lombok.Data;

@Data
public class DataEncryptGlobalConfig {
    // 在处理SQL和解析参数时，是否开启详细输出，默认不开启
    private boolean enableShowSql = false;
    // 加解密的缓存配置
    private CacheConfig cacheConfig;

    @Data
    public static class CacheConfig {
        private Boolean enabled;
        // 加解密缓存器的初始容量
        private Integer initialSize;
        // 加解密缓存器的容量上限
        private Integer maximumSize;
    }
}
