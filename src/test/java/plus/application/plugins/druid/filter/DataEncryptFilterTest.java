/*
 * Runs SQL through a DruidDataSource that carries the placeholder and encrypt filters on the
 * example config, then reads the database with TestDb's unfiltered JDBC to see what was really
 * stored. The tests cover inserts, updates, selects and deletes on the encrypted phone and id_card
 * columns, the phone_plain copy, and decryption of result columns. They also cover the
 * SKIP_SQL_REWRITE comment, injected SQL, statements with several parts and parse-result caching.
 * One data source is shared by all tests and t_user is recreated before each test. Some tests
 * register extra data sources or change global properties, and those restore the shared state
 * before they finish.
 */
package plus.application.plugins.druid.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.DbType;
import com.alibaba.druid.pool.DruidDataSource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import plus.application.plugins.druid.DataEncryptConfigurator;
import plus.application.plugins.druid.DataEncryptContext;
import plus.application.plugins.druid.DataEncryptExample;
import plus.application.plugins.druid.TestDb;
import plus.application.plugins.druid.parser.SqlParserResult;
import plus.application.plugins.druid.util.MysqlAesHelper;

class DataEncryptFilterTest {
    /**
     * Produces the ciphertext the tests expect to find in the encrypted columns under the example
     * config's key.
     */
    static final MysqlAesHelper AES = new MysqlAesHelper("your-aes-key");
    static DruidDataSource ds;

    @BeforeAll
    static void setUp() {
        // Global properties are set before the YAML is registered, because the nocache test shows
        // they take effect only for configs registered afterwards.
        DataEncryptConfigurator.setGlobalProperties(new Properties());
        DataEncryptConfigurator.configDataSourceYaml(DataEncryptExample.DS_NAME, "classpath:example.yml");
        // The data source is named after the registered config, and that name is how the filters
        // find their config.
        ds = DataEncryptExample.createDataSource(DataEncryptExample.DS_NAME);
    }

    @AfterAll
    static void tearDown() {
        ds.close();
    }

    @BeforeEach
    void resetTable() throws SQLException {
        // Every test starts from an empty, freshly created t_user table.
        TestDb.resetUserTable();
    }

    static String enc(String value) {
        return AES.encrypt(value);
    }

    /**
     * Runs one statement with execute(), as MyBatis does; gives the first column of each row, or the
     * update count.
     */
    static List<String> run(DruidDataSource dataSource, String sql, Object... params) throws SQLException {
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes are 1-based, so params[0] binds to placeholder 1.
                ps.setObject(i + 1, params[i]);
            }
            List<String> rows = new ArrayList<>();
            // When execute() returns false there is no result set, and the update count comes back
            // as a single string such as "1".
            if (!ps.execute()) {
                rows.add(String.valueOf(ps.getUpdateCount()));
                return rows;
            }
            // Only the first result is read, so a statement with several parts reports just its
            // first result.
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
            return rows;
        }
    }

    static List<String> run(String sql, Object... params) throws SQLException {
        return run(ds, sql, params);
    }

    static String stored(String column, int id) throws SQLException {
        // Reads through TestDb and not through the filtered source, so encrypted columns come back
        // as raw ciphertext.
        return TestDb.query("select " + column + " from t_user where id = " + id);
    }

    @Test
    void insertStoresCiphertextAndPlainCopy() throws SQLException {
        run("insert into t_user(id, name, phone, phone_plain, id_card) values (?, ?, ?, ?, ?)",
                1, "ann", "13800000001", "stale", "110101199001011234");
        run("insert into t_user(id, name, phone) values (2, 'bob', '13800000002')");
        run("insert into t_user(id, phone) values (3, ?), (4, '13800000004')", "13800000003");
        // Row 1 already exists, so the inserted "x" is discarded and the UPDATE value is what ends
        // up encrypted in phone and copied to phone_plain.
        run("insert into t_user(id, phone) values (1, ?) on duplicate key update phone = ?", "x", "13900000001");

        assertEquals(enc("13900000001"), stored("phone", 1));
        assertEquals("13900000001", stored("phone_plain", 1));
        assertEquals("ann", stored("name", 1));
        assertEquals(enc("110101199001011234"), stored("id_card", 1));
        for (int id = 2; id <= 4; id++) {
            assertEquals(enc("1380000000" + id), stored("phone", id));
            assertEquals("1380000000" + id, stored("phone_plain", id));
        }
        // The WHERE clause on the encrypted column must match bob's stored ciphertext, or the
        // insert-select would copy no row and report 0.
        assertEquals(List.of("1"), run("insert into t_user(id, name) select 6, name from t_user where phone = ?", "13800000002"));
        assertEquals("bob", stored("name", 6));
        // MySQL reports 2 affected rows when ON DUPLICATE KEY UPDATE changes an existing row, so
        // the expected count here is "2".
        assertEquals(List.of("2"), run("insert into t_user(id, phone) values (4, ?) on duplicate key update phone = concat('139', '4')", "x"));

        // With storePlain set to false, the plainColumn mapping stays in the config but
        // phone_plain is not written, as the null check below confirms.
        DataEncryptConfigurator.configDataSourceYaml("noplain",
                "storePlain: false\ntables:\n  t_user:\n    defaultEncryptorName: aes\n    columns:\n      phone:\n        plainColumn: phone_plain\n"
                        .concat("encryptors:\n  aes:\n    type: AES-EBC-PKCS7\n    props:\n      aesKey: your-aes-key\n")
                        .getBytes(StandardCharsets.UTF_8));
        try (DruidDataSource noPlain = DataEncryptExample.createDataSource("noplain")) {
            // A failed prepare leaves this thread's context bound to the example data source.
            assertThrows(RuntimeException.class, () -> run("insert into t_user values ("));
            // This insert must take the noplain config and not the context left over from the
            // failed prepare above.
            run(noPlain, "insert into t_user(id, phone) values (5, ?)", "13800000005");
        }
        assertEquals(enc("13800000005"), stored("phone", 5));
        assertNull(stored("phone_plain", 5));
    }

    @Test
    void updateEncryptsSetAndWhere() throws SQLException {
        run("insert into t_user(id, name, phone) values (1, 'ann', '13800000001'), (2, 'bob', '13800000002')");
        // Both the SET value and the WHERE value for phone are encrypted, while name is stored
        // exactly as given.
        assertEquals(List.of("1"), run("update t_user set phone = ?, name = ? where phone = ?", "13900000001", "amy", "13800000001"));
        // The explicit 'stale' for phone_plain must not survive, because the copy of the new phone
        // replaces it.
        assertEquals(List.of("1"), run("update t_user set phone_plain = 'stale', phone = '13900000002' where phone = '13800000002'"));

        assertEquals(enc("13900000001"), stored("phone", 1));
        assertEquals("13900000001", stored("phone_plain", 1));
        assertEquals("amy", stored("name", 1));
        assertEquals(enc("13900000002"), stored("phone", 2));
        assertEquals("13900000002", stored("phone_plain", 2));

        // Once the phone has changed, only the new number matches in WHERE.
        assertEquals(List.of("1"), run("update t_user set name = ? where phone = ?", "cat", "13900000002"));
        assertEquals("cat", stored("name", 2));
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement("update t_user set phone = ? where id = ?")) {
            ps.setString(1, "13700000001");
            ps.setInt(2, 1);
            // The same prepared statement runs twice with its bound values; each run still updates
            // one row and stores a single encryption of the value.
            assertEquals(1, ps.executeUpdate());
            assertEquals(1, ps.executeUpdate());
        }
        assertEquals(enc("13700000001"), stored("phone", 1));
        assertEquals("13700000001", stored("phone_plain", 1));
    }

    @Test
    void selectAndDeleteByEncryptedColumn() throws SQLException {
        run("insert into t_user(id, phone) values (1, '13800000001'), (2, '13800000002'), (3, '13800000003')");
        assertEquals(List.of("1"), run("select id from t_user where phone = ?", "13800000001"));
        assertEquals(List.of("2"), run("select id from t_user where phone = '13800000002'"));
        // The <> comparison runs on ciphertext, so it excludes only row 1.
        assertEquals(List.of("2", "3"), run("select id from t_user where phone <> ? order by id", "13800000001"));
        assertEquals(List.of("1", "3"), run("select id from t_user where phone <> '13800000002' order by id"));
        // An IN list may mix bound parameters and literals, and each entry is encrypted.
        assertEquals(List.of("1", "2"), run("select id from t_user where phone in (?, '13800000002') order by id", "13800000001"));
        // A column qualified with a table alias is still recognised as the encrypted phone.
        assertEquals(List.of("1"), run("select id from t_user u where u.phone in (?)", "13800000001"));

        assertEquals(List.of("1"), run("delete from t_user where phone = ?", "13800000001"));
        assertEquals(List.of("1"), run("delete from t_user where phone in ('13800000002')"));
        // Only row 3 remains at this point and it equals the given phone, so nothing is deleted.
        assertEquals(List.of("0"), run("delete from t_user where phone <> ?", "13800000003"));
        assertEquals("3", TestDb.query("select group_concat(id) from t_user"));
    }

    @Test
    void twoAliasesOfOneTypeKeepTheirKeysInAMultiRowInsert() throws SQLException {
        // Two aliases share one encryptor type but use different keys, and id_card's plain copy
        // goes to the name column.
        DataEncryptConfigurator.configDataSourceYaml("twokeys", ("tables:\n  t_user:\n    columns:\n"
                + "      phone:\n        encryptorName: aes\n        plainColumn: phone_plain\n"
                + "      id_card:\n        encryptorName: other\n        plainColumn: name\n"
                + "encryptors:\n  aes:\n    type: AES-EBC-PKCS7\n    props:\n      aesKey: your-aes-key\n"
                + "  other:\n    type: AES-EBC-PKCS7\n    props:\n      aesKey: other-key\n").getBytes(StandardCharsets.UTF_8));
        try (DruidDataSource twoKeys = DataEncryptExample.createDataSource("twokeys")) {
            // The parameters alternate phone, id_card, phone, id_card; each one must be encrypted
            // with the key of its own column's alias.
            run(twoKeys, "insert into t_user(id, phone, id_card) values (1, ?, ?), (2, ?, ?)", "p1", "c1", "p2", "c2");
        }
        for (int id = 1; id <= 2; id++) {
            assertEquals(enc("p" + id), stored("phone", id));
            assertEquals("p" + id, stored("phone_plain", id));
            assertEquals(new MysqlAesHelper("other-key").encrypt("c" + id), stored("id_card", id));
            assertEquals("c" + id, stored("name", id));
        }
    }

    @Test
    void readsBackPlainTextForConfiguredColumnsOnly() throws SQLException {
        // Both name and phone are written as ciphertext without the filter, but only phone is
        // configured as encrypted, so only phone is decrypted on read.
        TestDb.execute("insert into t_user(id, name, phone) values (1, '" + enc("ann") + "', '" + enc("13800000001") + "')");
        try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement("select id, name, phone from t_user")) {
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                rs.next();
                // Another statement runs on this thread between next() and the reads, which checks
                // that decrypting the open result set still works afterwards.
                run("select 1");
                assertEquals("13800000001", rs.getString(3));
                // A column label in a different case still finds the decrypted phone.
                assertEquals("13800000001", rs.getString("PHONE"));
                assertEquals("13800000001", rs.getObject(3));
                assertEquals("13800000001", rs.getObject("phone"));
                assertEquals(enc("ann"), rs.getString(2));
                assertEquals(enc("ann"), rs.getObject("name"));
                // Columns that are not configured keep their JDBC types, so id stays the Integer
                // 1.
                assertEquals(1, rs.getObject("id"));
            }
        }
    }

    @Test
    void globalPropertiesShowSqlAndCacheParseResults() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            // The filter writes its SQL log to standard error, which is captured here for the
            // assertions below.
            run("select id from t_user where phone = ?", "13800000001");
        } finally {
            System.setErr(err);
        }
        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(logged.contains("OriginSQL:select id from t_user where phone = ?"), logged);
        // "RewriteSQL[true]" and the upper-case SELECT show that the logged SQL is the regenerated
        // statement.
        assertTrue(logged.contains("RewriteSQL[true]:SELECT id"), logged);
        // The logged parameter map is keyed from 0 and shows the ciphertext actually sent to the
        // database.
        assertTrue(logged.contains("RewriteSQL Parameters[{0=" + enc("13800000001") + "}]"), logged);

        // With caching on, preparing the same SQL twice yields the very same parse result object.
        assertSame(preparedParseResult(ds), preparedParseResult(ds));
        DataEncryptConfigurator.configDataSourceYaml("default", "classpath:example.yml");
        // A context created with no data source name reports showSql once a config is registered
        // under "default".
        assertTrue(DataEncryptContext.createContext(DbType.mysql, null).isShowSql());
        // Clearing the context keeps it from leaking into later tests that run on this thread.
        DataEncryptContext.clear();
        Properties props = new Properties();
        props.setProperty("cache.enabled", "false");
        // Caching is switched off globally before "nocache" is registered, so only that config
        // prepares without the cache.
        DataEncryptConfigurator.setGlobalProperties(props);
        DataEncryptConfigurator.configDataSourceYaml("nocache", "classpath:example.yml");
        try (DruidDataSource noCache = DataEncryptExample.createDataSource("nocache")) {
            assertNotSame(preparedParseResult(noCache), preparedParseResult(noCache));
        } finally {
            // The empty global properties are restored so later registrations use caching again.
            DataEncryptConfigurator.setGlobalProperties(new Properties());
        }
    }

    static SqlParserResult preparedParseResult(DruidDataSource dataSource) throws SQLException {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("select id from t_user where phone = ?")) {
            // The parse result is read from this thread's context while the statement is still
            // open.
            return DataEncryptContext.getContext().getParseResult();
        }
    }

    @Test
    void skipSqlRewriteCommentLeavesSelectAndDelete() throws SQLException {
        run("insert into t_user(id, phone) values (1, '13800000001')");
        // With rewriting skipped, the plain literal is compared with stored ciphertext, so nothing
        // matches.
        assertEquals(List.of(), run("/* SKIP_SQL_REWRITE */ select id from t_user where phone = '13800000001'"));
        assertEquals(List.of("0"), run("/* SKIP_SQL_REWRITE */ delete from t_user where phone = '13800000001'"));
        // Only the ciphertext literal matches when rewriting is skipped.
        assertEquals(List.of("1"), run("/* SKIP_SQL_REWRITE */ delete from t_user where phone = '" + enc("13800000001") + "'"));
    }

    @Test
    void enjectSqlsRunBeforeRewrittenStatement() throws SQLException {
        // Index 1 is the encrypt filter, following the filter order the example sets on the data
        // source.
        DataEncryptFilter filter = (DataEncryptFilter) ds.getProxyFilters().get(1);
        // The injected statement runs on the same connection before the insert, so @enjected
        // already holds 'yes' when the insert runs.
        filter.setEnjectSqls(new String[] {"set @enjected = 'yes'"});
        try {
            run("insert into t_user(id, name, phone) values (1, @enjected, ?)", "13800000001");
        } finally {
            // The filter belongs to the shared data source, so the injected SQL is removed for the
            // tests that follow.
            filter.setEnjectSqls(null);
        }
        assertEquals("yes", stored("name", 1));
    }

    @Test
    void plainStatementParsesEachSql() throws SQLException {
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            // Each SQL string passed to a plain Statement is parsed on its own, and its literals
            // are encrypted.
            st.execute("delete from t_user");
            st.execute("insert into t_user(id, name, phone) values (1, 'ann', '111')");
            st.executeUpdate("insert into t_user(id, name, phone) values (2, 'bob', '222')");
            try (PreparedStatement ps = conn.prepareStatement("select id from t_user where phone = ?")) {
                ps.setString(1, "222");
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    assertTrue(rs.next());
                }
            }
        }
        assertEquals(enc("111"), stored("phone", 1));
        assertEquals(enc("222"), stored("phone", 2));
    }

    @Test
    void executeQueryEncryptsParametersAndDecryptsRows() throws SQLException {
        run("insert into t_user(id, phone) values (1, '13800000001')");
        try (Connection conn = ds.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement("select id from t_user where phone = ?")) {
                ps.setString(1, "13800000001");
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                }
            }
            // executeQuery on a plain Statement also rewrites the literal in WHERE and decrypts
            // the phone in the rows it returns.
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select phone from t_user where phone = '13800000001'")) {
                assertTrue(rs.next());
                assertEquals("13800000001", rs.getString(1));
            }
        }
    }

    @Test
    void severalStatementsWithParametersEachGetTheirOwn() throws SQLException {
        // The URL allows several queries in one string; placeholders 1–3 belong to the insert, the
        // delete has none, and 4–5 belong to the update.
        run("insert into t_user(id, name, phone) values (?, ?, ?); delete from t_user where id = 0; update t_user set phone = ? where id = ?",
                1, "ann", "13800000001", "13900000001", 1);
        assertEquals(enc("13900000001"), stored("phone", 1));
        assertEquals("13900000001", stored("phone_plain", 1));
        assertEquals("ann", stored("name", 1));
    }

    @Test
    void eachPreparedStatementExecutesWithItsOwnParseResult() throws SQLException {
        // Two prepared statements stay open and run in turns, so each execution must use its own
        // parse result and not the one prepared last.
        try (Connection conn = ds.getConnection();
             PreparedStatement ins = conn.prepareStatement("insert into t_user(id, name, phone) values (?, ?, ?)");
             PreparedStatement sel = conn.prepareStatement("select id, phone from t_user where phone = ?")) {
            for (int i = 1; i <= 2; i++) {
                ins.setInt(1, i);
                ins.setString(2, "n" + i);
                ins.setString(3, "1380000000" + i);
                ins.execute();
                sel.setString(1, "1380000000" + i);
                try (ResultSet rs = sel.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(i, rs.getInt(1));
                }
            }
        }
        // Druid's statement cache hands the insert back without preparing it again.
        try (DruidDataSource cached = DataEncryptExample.createDataSource(DataEncryptExample.DS_NAME)) {
            // With pooled statements, the second and later prepares of the same SQL return a
            // cached statement that still needs correct encryption.
            cached.setPoolPreparedStatements(true);
            for (int i = 3; i <= 4; i++) {
                run(cached, "insert into t_user(id, name, phone) values (?, ?, ?)", i, "n" + i, "1380000000" + i);
                assertEquals(List.of(String.valueOf(i)), run(cached, "select id, phone from t_user where phone = ?", "1380000000" + i));
            }
        }
        // Rows from both the direct connection and the pooled source must hold a single encryption
        // and a plain copy.
        for (int id = 1; id <= 4; id++) {
            assertEquals(enc("1380000000" + id), stored("phone", id));
            assertEquals("1380000000" + id, stored("phone_plain", id));
        }
    }
}
