package plus.application.plugins.druid;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Plain JDBC (no filter) on the example's database, to see what the database holds.
 */
public final class TestDb {
    public static final String CREATE_USER = "create table t_user(id int primary key, name varchar(50), "
            + "phone varchar(255), phone_plain varchar(50), id_card varchar(255))";

    private TestDb() {
    }

    public static Connection raw() throws SQLException {
        return DriverManager.getConnection(DataEncryptExample.jdbcUrl(), "root", "");
    }

    public static void execute(String... sqls) throws SQLException {
        try (Connection conn = raw(); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    public static void resetUserTable() throws SQLException {
        execute("drop table if exists t_user", CREATE_USER);
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    public static String query(String sql) throws SQLException {
        try (Connection conn = raw(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
