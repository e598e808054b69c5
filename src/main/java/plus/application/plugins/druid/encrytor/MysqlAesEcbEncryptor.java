/*
 * Encrypts column values with MySQL-compatible AES and decrypts them on read, passing the work to
 * a MysqlAesHelper. init reads the compatibility switch and then calls initAesHelper, so init must
 * run before encrypt or decrypt. Subclasses can override initAesHelper to build the helper another
 * way. With compatibility on, values that already decrypt are stored unchanged, and values that
 * fail to decrypt are returned as read, so plaintext and ciphertext can share a column.
 */
package plus.application.plugins.druid.encrytor;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import plus.application.plugins.druid.core.DataEncryptColumnMeta;
import plus.application.plugins.druid.core.DataEncryptor;
import plus.application.plugins.druid.util.MysqlAesHelper;

/**
 * MySQL 兼容的 AES-ECB 加密器，用于解释和存储 MySQL 中的 AES-ECB 加密数据。
 *
 * @see MysqlAesHelper 用于处理 MySQL 的 AES 加密和解密
 */
public class MysqlAesEcbEncryptor implements DataEncryptor {


    /**
     * 日志记录器，使用 SLF4J 作为日志门面
     */
    private static final Logger log = LoggerFactory.getLogger(MysqlAesEcbEncryptor.class);


    /**
     * 配置中的 AES 密钥键名
     */
    protected static final String AES_KEY = "aesKey";


    /**
     * 配置中的兼容模式开关键名
     */
    protected static final String ENABLE_COMPATIBILITY_KEY = "enableCompatibility";


    /**
     * 用于处理 MySQL 的 AES 加密和解密的辅助类。
     */
    protected MysqlAesHelper aesHelper;


    /**
     * 是否启用兼容模式（默认开启）
     */
    private boolean enableCompatibility;


    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Properties props) {
        // A missing property means "true". Any text other than a case-insensitive "true", such as
        // "yes", turns compatibility off.
        enableCompatibility = Boolean.parseBoolean(props.getProperty(ENABLE_COMPATIBILITY_KEY, "true"));
        // Runs after the switch is set; the call may go to a subclass override that also needs the
        // key.
        initAesHelper(props);
    }


    /**
     * 初始化 AES 辅助器。
     *
     * @param props 配置属性
     */
    public void initAesHelper(Properties props) {
        String secret = getRequiredAesKey(props);
        this.aesHelper = new MysqlAesHelper(secret);
    }


    /**
     * 读取必填的 AES 密钥，未配置时抛出异常。
     */
    protected String getRequiredAesKey(Properties props) {
        String secret = props.getProperty(AES_KEY);
        // An empty key is rejected the same way as a missing one.
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("AES key must be provided.");
        }
        return secret;
    }


    /**
     * 获取 AES 密钥
     */
    public String getAesKey() {
        return this.aesHelper.getSecrectKey();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String encrypt(Object plainValue, DataEncryptColumnMeta meta) {
        if (plainValue == null) {
            return null;
        }

        String str = String.valueOf(plainValue);
        // An empty string is stored as itself and never encrypted, and decrypt returns it
        // unchanged too.
        if (str.equals("")) {
            return str;
        }

        // 兼容模式下检测字段是否已是密文，已是密文则原样返回，避免重复加密。
        if (enableCompatibility && aesHelper.canDecrypt(str)) {
            return str;
        }

        // 存储到数据库的是密文
        return aesHelper.encrypt(str);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object decrypt(String cipherValue, DataEncryptColumnMeta meta) {
        if (cipherValue == null || cipherValue.equals("")) {
            return cipherValue;
        }
        try {
            return this.aesHelper.decrypt(cipherValue);
        } catch (RuntimeException e) {
            // With compatibility off, the failure is rethrown to the caller instead of returning
            // the stored value.
            if (enableCompatibility) {
                if (log.isDebugEnabled()) {
                    log.debug("Decrypt failed, return original value in compatibility mode. Error: {}", e.getMessage());
                }
                return cipherValue;
            }
            throw e;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AES-EBC-PKCS7";
    }

}
