/*
 * Keeps a static registry of encryptors by name. The static block runs the SPI loader when the
 * class is first used, and get returns null for unknown names.
 */
package plus.application.plugins.druid.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plus.application.plugins.druid.spi.DataEncryptorLoader;

public class DataEncryptorFactory {
    private static Map<String, DataEncryptor> cache = new ConcurrentHashMap<>();

    static {
        // spi 执行方法
        DataEncryptorLoader.load();
    }

    private DataEncryptorFactory() {
    }

    /**
     * 按名称注册加密器
     */
    public static void regist(DataEncryptor encryptor) {
        // Registering a second encryptor under an existing name replaces the first one.
        cache.put(encryptor.getName(), encryptor);
    }

    /**
     * 根据别名获得加密器
     */
    public static DataEncryptor get(String name) {
        return cache.get(name);
    }
}
