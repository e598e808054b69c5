package plus.application.plugins.druid;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.StringJoiner;

import plus.application.plugins.druid.filter.DataEncryptFilter;
import plus.application.plugins.druid.filter.DataEncryptSqlPlaceholderFilter;

/**
 * The host's part, as Druid runs the plug-in: a DruidDataSource named after the data source its
 * YAML config is registered under, with the two filters as proxy filters. Reads standard input,
 * one statement a line: the SQL, then each value to bind after a '|'.
 */
public class DataEncryptExample {
    public static final String DS_NAME = "example";
    public static final String DEFAULT_URL = "jdbc:mysql://127.0.0.1:3306/test?allowMultiQueries=true";

    /**
     * The JDBC URL comes from the setting jdbc.url (a System property).
     */
    public static String jdbcUrl() {
        return System.getProperty("jdbc.url", DEFAULT_URL);
    }

    public static DruidDataSource createDataSource(String dsName) {
        DruidDataSource ds = new DruidDataSource();
        ds.setName(dsName);
        ds.setUrl(jdbcUrl());
        ds.setUsername("root");
        ds.setPassword("");
        ds.setProxyFilters(List.of(new DataEncryptSqlPlaceholderFilter(), new DataEncryptFilter()));
        return ds;
    }

    public static void main(String[] args) throws Exception {
        DataEncryptConfigurator.setGlobalProperties(System.getProperties());
        DataEncryptConfigurator.setProperties(System.getProperties());
        DataEncryptConfigurator.configDataSourceYaml(DS_NAME, "classpath:example.yml");
        try (DruidDataSource ds = createDataSource(DS_NAME);
             BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try (Connection conn = ds.getConnection()) {
                    run(conn, line.split("\\|", -1));
                } catch (SQLException | RuntimeException e) {
                    System.out.println("ERROR: " + e.getMessage());
                } finally {
                    // A statement that failed to prepare is never closed, so its context is dropped here.
                    DataEncryptContext.clear();
                }
            }
        }
    }

    private static void run(Connection conn, String[] parts) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(parts[0])) {
            for (int i = 1; i < parts.length; i++) {
                ps.setString(i, parts[i]);
            }
            for (boolean rows = ps.execute(); rows || ps.getUpdateCount() != -1; rows = ps.getMoreResults()) {
                if (!rows) {
                    System.out.println("updated: " + ps.getUpdateCount());
                    continue;
                }
                try (ResultSet rs = ps.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        StringJoiner row = new StringJoiner(", ");
                        for (int c = 1; c <= md.getColumnCount(); c++) {
                            row.add(md.getColumnLabel(c) + "=" + rs.getString(md.getColumnLabel(c)));
                        }
                        System.out.println(row);
                    }
                }
            }
        }
    }
}
