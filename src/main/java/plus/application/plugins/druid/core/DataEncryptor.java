package plus.application.plugins.druid.core;

import java.util.Properties;

/**
 * Encryptors are registered and looked up by getName(), so each name should be unique; init does
 * nothing unless overridden.
 */
public interface DataEncryptor {

    /**
     * 进行加密
     *
     * @param value      值
     * @param columnMeta 列元数据
     * @return 加密后的值
     */
    String encrypt(Object value, DataEncryptColumnMeta columnMeta);

    /**
     * 进行解密
     *
     * @param value      值
     * @param columnMeta 列元数据
     * @return 解密后的值
     */
    Object decrypt(String value, DataEncryptColumnMeta columnMeta);

    /**
     * Get the name of data encryptor
     *
     * @return Data encryptor name
     */
    String getName();

    /**
     * Init config properties into data encryptor
     */
    default void init(Properties props) {
    }
}
