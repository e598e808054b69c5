/*
 * Uses the Java ServiceLoader to discover every DataEncryptor implementation on the classpath and
 * registers each one with DataEncryptorFactory.
 */
package plus.application.plugins.druid.spi;

import java.util.ServiceLoader;

import plus.application.plugins.druid.core.DataEncryptor;
import plus.application.plugins.druid.core.DataEncryptorFactory;

/*
 * 动态加载相关方言处理插件
 */
public class DataEncryptorLoader {

    /**
     * Only static use is intended.
     */
    private DataEncryptorLoader() {
    }

    public static void load() {
        ServiceLoader<DataEncryptor> loader = ServiceLoader.load(DataEncryptor.class);
        for (DataEncryptor encryptor : loader) {
            DataEncryptorFactory.regist(encryptor);
        }
    }

}
