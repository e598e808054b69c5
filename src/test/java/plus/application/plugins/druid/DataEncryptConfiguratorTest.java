/*
 * Registers encryption configs under data source names from a class path resource, a file path, a
 * file URL and raw YAML bytes, then checks what each registration yields. It also checks that
 * ${...} placeholders are filled from properties set beforehand, and that table and column lookups
 * ignore case and backquotes. Failed loads must throw and must leave nothing registered under the
 * failing name.
 */
package plus.application.plugins.druid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plus.application.plugins.druid.exception.DataEncryptException;

class DataEncryptConfiguratorTest {

    /**
     * A shared YAML tail that defines the alias aes, which the table sections refer to by name.
     */
    static final String ENCRYPTORS = "encryptors:\n  aes:\n    type: AES-EBC-PKCS7\n    props:\n      aesKey: your-aes-key\n";

    @Test
    void loadsFromClassPathFileAndMapWithProperties(@TempDir Path dir) throws Exception {
        Properties props = new Properties();
        props.setProperty("PLAIN_COLUMN", "mobile_plain");
        // Properties are set before any YAML is loaded, so ${PLAIN_COLUMN} in the file resolves to
        // mobile_plain.
        DataEncryptConfigurator.setProperties(props);
        Path file = dir.resolve("ds.yml");
        Files.writeString(file, "tables:\n  T_Member:\n    defaultEncryptorName: aes\n    columns:\n      Mobile:\n"
                + "        plainColumn: ${PLAIN_COLUMN}\n" + ENCRYPTORS);

        DataEncryptConfigurator.configDataSourceYaml("cp", "classpath:example.yml");
        DataEncryptConfigurator.configDataSourceYaml("file", file.toString());
        // The instance setter takes a map from data source name to location; a file URI goes
        // through ResourceUtil's URL branch instead of its file branch.
        new DataEncryptConfigurator().setDataSourceYamls(Map.of("url", file.toUri().toString()));

        assertNotNull(DataEncryptContext.getDsConfig("cp").getColumnEncryptor("t_user", "id_card"));
        assertNull(DataEncryptContext.getDsConfig("cp").getColumnEncryptor("t_user", "name"));
        for (String ds : new String[] {"file", "url"}) {
            DataEncryptConfig cfg = DataEncryptContext.getDsConfig(ds);
            // The lookup uses an upper-case table name and a backquoted column name, yet still
            // finds the encryptor configured for T_Member.Mobile.
            assertNotNull(cfg.getColumnEncryptor("T_MEMBER", "`mobile`"));
            // The tables and columns maps are keyed in lower case, whatever case the YAML used.
            assertEquals("mobile_plain", cfg.getTables().get("t_member").getColumns().get("mobile").getPlainColumn());
        }
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> DataEncryptConfigurator.configDataSourceYaml("none", dir.resolve("none.yml").toString()));
        // A missing file surfaces as a RuntimeException that wraps ResourceUtil's
        // FileNotFoundException.
        assertInstanceOf(FileNotFoundException.class, missing.getCause());
        assertThrows(RuntimeException.class, () -> DataEncryptConfigurator.configDataSourceYaml("none", "classpath:none.yml"));
    }

    @Test
    void badEncryptorReferencesFailAtLoad() {
        // Three configs that must fail: a column with no encryptor name and no table default, a
        // default alias with no matching definition, and an encryptor type that is not known.
        String noName = "tables:\n  t_a:\n    columns:\n      phone: {}\n" + ENCRYPTORS;
        String undefinedAlias = "tables:\n  t_a:\n    defaultEncryptorName: missing\n    columns:\n      phone: {}\n" + ENCRYPTORS;
        String unknownType = "tables:\n  t_a:\n    columns:\n      phone:\n        encryptorName: des\n"
                + "encryptors:\n  des:\n    type: DES\n    props: {}\n";
        for (String yaml : new String[] {noName, undefinedAlias, unknownType}) {
            assertThrows(DataEncryptException.class,
                    () -> DataEncryptConfigurator.configDataSourceYaml("bad", yaml.getBytes(StandardCharsets.UTF_8)));
            // A rejected config leaves no entry under "bad", so each loop pass starts from nothing
            // registered.
            assertNull(DataEncryptContext.getDsConfig("bad"));
        }
    }
}
