/*
 * Checks that DataEncryptSqlPlaceholderFilter rewrites @DEC and @ENC markers into decryptText and
 * encryptText calls, once against a test database and once as plain string rewriting. The database
 * test loads the SQL functions, resets t_user, configures the data source from example.yml,
 * inserts a phone value and reads it back by matching an @ENC literal. The rewrite test compares
 * replacePlaceholder output with expected strings and captures what main prints.
 */
package plus.application.plugins.druid.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import plus.application.plugins.druid.DataEncryptConfigurator;
import plus.application.plugins.druid.DataEncryptExample;
import plus.application.plugins.druid.TestDb;

class DataEncryptSqlPlaceholderFilterTest {

    @Test
    void decAndEncRunAsDatabaseFunctions() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/data-encrypt-functions.sql")) {
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Splits the script on semicolons and drops blank fragments, such as the one after the
            // last semicolon, so each statement runs on its own.
            TestDb.execute(Arrays.stream(script.split(";")).filter(s -> !s.isBlank()).toArray(String[]::new));
        }
        TestDb.resetUserTable();
        // Starts from empty global properties so settings from other tests do not carry over into
        // this data source.
        DataEncryptConfigurator.setGlobalProperties(new Properties());
        DataEncryptConfigurator.configDataSourceYaml(DataEncryptExample.DS_NAME, "classpath:example.yml");
        // The same SQL goes through both a PreparedStatement and a plain Statement, so both
        // execution paths must apply the rewrite.
        String sql = "select @DEC phone as phone from t_user where phone = @ENC('13800000001')";
        try (DruidDataSource ds = DataEncryptExample.createDataSource(DataEncryptExample.DS_NAME);
             Connection conn = ds.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("insert into t_user(id, phone) values (1, ?)")) {
                ps.setString(1, "13800000001");
                ps.execute();
            }
            try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                // The explicit alias keeps the column label phone after @DEC wraps the column in a
                // function call.
                assertEquals("13800000001", rs.getString("phone"));
            }
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                assertTrue(rs.next());
                assertEquals("13800000001", rs.getString(1));
            }
        }
    }

    @Test
    void rewriteRules() {
        DataEncryptSqlPlaceholderFilter f = new DataEncryptSqlPlaceholderFilter();
        // The alias comes from the last identifier segment with its backticks kept, and lowercase
        // @dec is matched too.
        assertEquals("select decryptText(t.phone) phone, decryptText(`t`.`id_card`) `id_card`, name from t_user t",
                f.replacePlaceholder("select @DEC t.phone, @dec `t`.`id_card`, name from t_user t"));
        // An existing AS alias suppresses the generated one, and @DEC inside CASE gets no alias.
        assertEquals("select decryptText(phone) AS p, case when 1 then decryptText(phone) END from t_user",
                f.replacePlaceholder("select @DEC phone as p, case when 1 then @DEC phone end from t_user"));
        // A bare literal after @ENC gets wrapped in parentheses, leaving an extra space behind.
        assertEquals("select 1 from t_user where phone = encryptText('138')  and id_card = encryptText(id_card)",
                f.replacePlaceholder("select 1 from t_user where phone = @ENC '138' and id_card = @ENC(id_card)"));
        assertEquals("insert into t_user(id, name) values (1, encryptText('No 1 Road') )",
                f.replacePlaceholder("insert into t_user(id, name) values (1, @ENC 'No 1 Road')"));
        // Per the expected output, phone gets an alias but phone2 does not.
        assertEquals("select decryptText(phone) phone, decryptText(phone2) from t_user",
                f.replacePlaceholder("select @DEC phone, @DEC phone2 from t_user"));
        assertEquals("select decryptText(t.phone) phone, decryptText(t.phone) AS p from t_user t",
                f.replacePlaceholder("select @DEC t.phone, @DEC t.phone as p from t_user t"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            DataEncryptSqlPlaceholderFilter.main(new String[0]);
        } finally {
            // Restores System.out in finally so later output is not swallowed even if main throws.
            System.setOut(out);
        }
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("THEN decryptText(trs.stuStudentPhone) WHEN"));
    }
}
