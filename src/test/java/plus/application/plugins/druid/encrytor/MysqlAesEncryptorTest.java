/*
 * Tests the AES encryptor built from YAML against the database's own AES_ENCRYPT output. It also
 * checks which configs are rejected, how compatibility mode treats values that are not ciphertext,
 * and whether one instance can be shared across threads.
 */
package plus.application.plugins.druid.encrytor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import plus.application.plugins.druid.DataEncryptConfigurator;
import plus.application.plugins.druid.DataEncryptContext;
import plus.application.plugins.druid.TestDb;
import plus.application.plugins.druid.core.DataEncryptor;

class MysqlAesEncryptorTest {
    // 60 bytes in UTF-8: its ciphertext is longer than one 76-character Base64 line.
    static final String LONG_VALUE = "北京市海淀区中关村大街一号院二号楼三单元";

    /**
     * Builds a one-table config with alias enc of the given type and props, registers it under
     * "aes" and returns the encryptor for t_a.phone. Each call replaces the previous registration
     * under that name.
     */
    static DataEncryptor load(String type, String props) {
        String yaml = "tables:\n  t_a:\n    defaultEncryptorName: enc\n    columns:\n      phone: {}\n"
                + "encryptors:\n  enc:\n    type: " + type + "\n    props: {" + props + "}\n";
        DataEncryptConfigurator.configDataSourceYaml("aes", yaml.getBytes(StandardCharsets.UTF_8));
        return DataEncryptContext.getDsConfig("aes").getColumnEncryptor("t_a", "phone");
    }

    @Test
    void ecbMatchesMariaDbAesEncrypt() throws Exception {
        DataEncryptor ecb = load("AES-EBC-PKCS7", "aesKey: your-aes-key");
        String cipher = ecb.encrypt(LONG_VALUE, null);
        try (Connection conn = TestDb.raw();
             PreparedStatement ps = conn.prepareStatement("select TO_BASE64(AES_ENCRYPT(?, ?))")) {
            ps.setString(1, LONG_VALUE);
            ps.setString(2, "your-aes-key");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // Because this ciphertext spans more than one 76-character Base64 line, equality
                // with TO_BASE64's output means the encryptor also reproduces the database's line
                // break.
                assertEquals(rs.getString(1), cipher);
            }
        }
        assertEquals(LONG_VALUE, ecb.decrypt(cipher, null));
        // CBC mode with a 15-character IV is rejected when the config is loaded, not when a value
        // is first encrypted.
        assertThrows(IllegalArgumentException.class, () -> load("AES-CBC-PKCS7", "aesKey: k, aesIv: '0123456789abcde'"));
        // ECB mode with no aesKey is rejected at load time.
        assertThrows(IllegalArgumentException.class, () -> load("AES-EBC-PKCS7", ""));
        assertThrows(IllegalArgumentException.class, () -> load("AES-CBC-PKCS7", "aesIv: '0123456789abcdef'"));
    }

    @Test
    void compatibilityModeKeepsCiphertextAndPlainText() {
        DataEncryptor ecb = load("AES-EBC-PKCS7", "aesKey: your-aes-key");
        String cipher = ecb.encrypt(LONG_VALUE, null);
        assertNotEquals(LONG_VALUE, cipher);
        // Encrypting a value that is already ciphertext returns it unchanged, so encrypting twice
        // does not wrap it twice.
        assertEquals(cipher, ecb.encrypt(cipher, null));
        // In compatibility mode, decrypting something that is not valid ciphertext returns the
        // input as it is.
        assertEquals("abcd", ecb.decrypt("abcd", null));

        // Setting enableCompatibility to 'false' turns that fallback off, so decrypting "abcd"
        // throws instead.
        DataEncryptor strict = load("AES-EBC-PKCS7", "aesKey: your-aes-key, enableCompatibility: 'false'");
        assertThrows(IllegalArgumentException.class, () -> strict.decrypt("abcd", null));
    }

    @Test
    void concurrentRoundTripsReturnTheirOwnValues() throws Exception {
        // Eight threads each run 500 round trips through one shared encryptor, and every thread
        // uses its own values.
        DataEncryptor ecb = load("AES-EBC-PKCS7", "aesKey: your-aes-key");
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> results = new ArrayList<>();
            for (int t = 0; t < 8; t++) {
                String value = LONG_VALUE + t;
                Callable<String> roundTrips = () -> {
                    for (int i = 0; i < 500; i++) {
                        Object back = ecb.decrypt(ecb.encrypt(value + i, null), null);
                        if (!back.equals(value + i)) {
                            // The first mismatch is returned in place of the expected value, so
                            // the assertion message shows what came back.
                            return back.toString();
                        }
                    }
                    return value;
                };
                results.add(pool.submit(roundTrips));
            }
            for (int t = 0; t < 8; t++) {
                assertEquals(LONG_VALUE + t, results.get(t).get());
            }
        } finally {
            // Shutdown lets the submitted tasks finish; every result has already been read by the
            // time it runs.
            pool.shutdown();
        }
    }
}
