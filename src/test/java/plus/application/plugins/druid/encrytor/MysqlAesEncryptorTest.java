package plus.application.plugins.druid.encrytor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import plus.application.plugins.druid.DataEncryptConfigurator;
import plus.application.plugins.druid.DataEncryptContext;
import plus.application.plugins.druid.DataEncryptExample;
import plus.application.plugins.druid.core.DataEncryptor;

class MysqlAesEncryptorTest {

    static DataEncryptor load(String type, String props) {
        String yaml = "tables:\n  t_a:\n    defaultEncryptorName: enc\n    columns:\n      phone: {}\n"
                + "encryptors:\n  enc:\n    type: " + type + "\n    props: {" + props + "}\n";
        DataEncryptConfigurator.configDataSourceYaml("aes", yaml.getBytes(StandardCharsets.UTF_8));
        return DataEncryptContext.getDsConfig("aes").getColumnEncryptor("t_a", "phone");
    }

    @AfterEach
    void restoreSharedEncryptor() {
        // Encryptors are shared by type, so the example's props are put back.
        DataEncryptConfigurator.configDataSourceYaml(DataEncryptExample.DS_NAME, "classpath:example.yml");
    }

    @Test
    void ecbMatchesMariaDbAesEncrypt() throws Exception {
        DataEncryptor ecb = load("AES-EBC-PKCS7", "aesKey: your-aes-key");
        String cipher = ecb.encrypt("13800000001", null);
        try (Connection conn = DriverManager.getConnection(DataEncryptExample.jdbcUrl(), "root", "");
             PreparedStatement ps = conn.prepareStatement("select TO_BASE64(AES_ENCRYPT(?, ?))")) {
            ps.setString(1, "13800000001");
            ps.setString(2, "your-aes-key");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(rs.getString(1), cipher);
            }
        }
        assertEquals("13800000001", ecb.decrypt(cipher, null));
        assertThrows(IllegalArgumentException.class, () -> load("AES-CBC-PKCS7", "aesKey: k, aesIv: '0123456789abcde'"));
    }

    @Test
    void compatibilityModeKeepsCiphertextAndPlainText() {
        DataEncryptor ecb = load("AES-EBC-PKCS7", "aesKey: your-aes-key");
        String cipher = ecb.encrypt("abcd", null);
        assertNotEquals("abcd", cipher);
        assertEquals(cipher, ecb.encrypt(cipher, null));
        assertEquals("abcd", ecb.decrypt("abcd", null));

        DataEncryptor strict = load("AES-EBC-PKCS7", "aesKey: your-aes-key, enableCompatibility: 'false'");
        assertThrows(IllegalArgumentException.class, () -> strict.decrypt("abcd", null));
    }
}
