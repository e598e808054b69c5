package plus.application.plugins.druid.encrytor;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import plus.application.plugins.druid.util.MysqlAesHelper;

/**
 * MySQL 兼容的 AES-CBC 加密器，用于解释和存储 MySQL 中的 AES-CBC 加密数据。
 *
 * @see MysqlAesHelper 用于处理 MySQL 的 AES 加密和解密
 * @see MysqlAesEcbEncryptor 默认的 AES-ECB 加密器
 */
public class MysqlAesCbcEncryptor extends MysqlAesEcbEncryptor {


    /**
     * 配置中的键，用于获取初始化向量。
     */
    protected static final String IV_KEY = "aesIv";


    /**
     * {@inheritDoc}
     */
    @Override
    public void initAesHelper(Properties props) {
        String secret = getRequiredAesKey(props);
        String ivStr = props.getProperty(IV_KEY); // 仅 CBC 模式有意义

        if (ivStr == null || ivStr.isEmpty()) {
            throw new IllegalArgumentException("IV must be provided for CBC mode.");
        }

        byte[] iv = ivStr.getBytes(StandardCharsets.UTF_8);
        if (iv.length != 16) {
            throw new IllegalArgumentException("IV must be exactly 16 characters long (ASCII).");
        }

        this.aesHelper = new MysqlAesHelper(secret, iv, MysqlAesHelper.PADDING_CBC);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "AES-CBC-PKCS7";
    }

}
