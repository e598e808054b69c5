/*
 * Per-datasource encryption settings bound from YAML, which init() then turns into ready-to-use
 * lookup maps. initEncryptors builds one initialised encryptor per alias from the encryptors
 * section. initTables then lower-cases table and column keys and maps each "table.column" to its
 * alias's encryptor in encryptorCache. getColumnEncryptor reads only that cache, so it returns
 * null for every column until init() has run.
 */
package plus.application.plugins.druid;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import plus.application.plugins.druid.core.DataEncryptor;
import plus.application.plugins.druid.core.DataEncryptorFactory;
import plus.application.plugins.druid.exception.DataEncryptException;

@NoArgsConstructor
@Data
@ToString
public class DataEncryptConfig {
    private boolean showSql;
    /**
     * Defaults to true when the YAML omits the key.
     */
    private boolean storePlain = true;

    /**
     * 逻辑表名和加密字段的配置
     */
    private Map<String, TableConfig> tables = new HashMap<>();

    /**
     * 加密组件
     */
    private Map<String, EncryptorConfig> encryptors = new HashMap<>();

    /**
     * 逻辑表名.逻辑字段到加密器的映射
     */
    private Map<String, DataEncryptor> encryptorCache = new HashMap<>();

    /**
     * 加密器别名到其自身实例的映射，同类型的多个别名各自持有自己的配置
     */
    private Map<String, DataEncryptor> aliasEncryptors = new HashMap<>();

    /**
     * Normalises the key the same way initTableConfig builds it, plus stripping backticks; for
     * example table "`User`" and column "Phone" look up "user.phone", and an unconfigured column
     * gives null.
     */
    public DataEncryptor getColumnEncryptor(String table, String columnName) {
        return encryptorCache.get((table + "." + columnName).toLowerCase().replace("`", ""));
    }

    @NoArgsConstructor
    @Data
    public static class TableConfig {
        private String defaultEncryptorName;
        private Map<String, ColumnConfig> columns = new HashMap<>();
    }

    @NoArgsConstructor
    @Data
    public static class ColumnConfig {
        private String cipherColumn;
        private String plainColumn;

        /**
         * 如果有指定加密器，则使用指定的加密器
         */
        private String encryptorName;
    }

    @Data
    @NoArgsConstructor
    public static class EncryptorConfig {
        private String type;
        private Properties props;
    }

    /**
     * Aliases whose type has no registered encryptor are skipped here, so any column that uses
     * such an alias fails later in initTableConfig.
     */
    private void initEncryptors() {
        if (encryptors == null) {
            encryptors = new HashMap<>();
        }
        for (Map.Entry<String, DataEncryptConfig.EncryptorConfig> entry : getEncryptors().entrySet()) {
            String encryptorName = entry.getValue().getType();
            DataEncryptor dataEncryptor = newInstance(DataEncryptorFactory.get(encryptorName));

            if (dataEncryptor != null && !encryptorCache.containsKey(encryptorName)) {
                // The alias's own props go to its own instance, so two aliases of one type can
                // hold different settings.
                dataEncryptor.init(entry.getValue().getProps());
                aliasEncryptors.put(entry.getKey(), dataEncryptor);
            }
        }
    }

    /**
     * A new instance of the registered encryptor's class, so that each alias keeps its own props.
     * An encryptor without a no-argument constructor is used as registered.
     */
    private static DataEncryptor newInstance(DataEncryptor registered) {
        if (registered == null) {
            return null;
        }
        try {
            return registered.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Without a no-argument constructor, every alias of this type shares the registered
            // object, and each alias's init call runs on that same object.
            return registered;
        }
    }

    /**
     * Returns a copy whose keys are lower-cased, and an empty map for null; keys that differ only
     * by case collapse into one, and which value survives depends on HashMap iteration order.
     */
    private Map<String, ?> preprocessMap(Map<String, ?> m) {
        if (m == null) return new HashMap<>();
        Map<String, Object> newMap = new HashMap<>();
        for (Map.Entry<String, ?> entry : m.entrySet()) {
            String key = entry.getKey().toLowerCase();
            Object value = entry.getValue();
            newMap.put(key, value);
        }
        return newMap;
    }

    @SuppressWarnings("unchecked")
    private void initTables() {
        // With no tables, nothing is cached, and every getColumnEncryptor call returns null.
        if (tables == null || tables.isEmpty()) {
            return;
        }
        //先把所有key都先转成小写
        this.tables = (Map<String, TableConfig>) preprocessMap(tables);
        for (Map.Entry<String, TableConfig> tableEntry : tables.entrySet()) {
            String tableName = tableEntry.getKey();
            TableConfig tableCfg = tableEntry.getValue();

            initTableConfig(tableName, tableCfg);
        }
    }

    @SuppressWarnings("unchecked")
    private void initTableConfig(String tableName, TableConfig tableCfg) {
        // Column keys are lower-cased and written back, so later lookups on tableCfg match the
        // keys used in encryptorCache.
        Map<String, ColumnConfig> columns = (Map<String, ColumnConfig>) preprocessMap(tableCfg.getColumns());
        tableCfg.setColumns(columns);

        for (Map.Entry<String, ColumnConfig> columnEntry : columns.entrySet()) {
            String logicColumn = columnEntry.getKey();
            ColumnConfig columnCfg = columnEntry.getValue();
            String encryptorAliasName = columnCfg.getEncryptorName();
            // A column-level encryptorName takes precedence; the table's defaultEncryptorName
            // applies only when the column names none.
            encryptorAliasName = encryptorAliasName == null ? tableCfg.getDefaultEncryptorName() : encryptorAliasName;
            if (encryptorAliasName == null) {
                throw new DataEncryptException(
                        "DataEncryptor should not be null[table" + tableName + ",column:" + logicColumn + "].");
            }

            EncryptorConfig encryptorCfg = encryptors.get(encryptorAliasName);
            if (encryptorCfg == null) {
                throw new DataEncryptException("DataEncryptor of name [" + encryptorAliasName + "] not exists.");
            }

            // Both parts are already lower-case here; for example table "user" and column "phone"
            // give "user.phone", the form getColumnEncryptor searches.
            String key = (tableName + "." + logicColumn).toLowerCase();

            // The alias exists in the config, but initEncryptors produced no instance for it,
            // which happens when its type is not known to DataEncryptorFactory.
            DataEncryptor encryptor = aliasEncryptors.get(encryptorAliasName);
            if (encryptor == null) {
                throw new DataEncryptException("DataEncrytor of type [name:" + encryptorCfg.getType() + "] not exists.");
            }

            encryptorCache.put(key, encryptor);
        }
    }

    /**
     * The order matters: initTableConfig reads aliasEncryptors, so encryptors must be built before
     * the tables are resolved.
     */
    public void init() {
        initEncryptors();
        initTables();
    }
}
