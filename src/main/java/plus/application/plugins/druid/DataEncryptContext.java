/*
 * Holds a per-thread context (database type, datasource name and last parse result) and a shared
 * registry of datasource configs. createContext must run on a thread before getDsConfig(), since
 * that method reads the thread's context. clear() discards the context when the work is done.
 */
package plus.application.plugins.druid;

import com.alibaba.druid.DbType;

import java.util.HashMap;
import java.util.Map;

import plus.application.plugins.druid.parser.SqlParserResult;

public class DataEncryptContext {
    private static final ThreadLocal<DataEncryptContext> contextLocal = new ThreadLocal<DataEncryptContext>();
    /**
     * A plain HashMap shared by all threads; registrations are expected to finish before
     * concurrent reads begin.
     */
    private static final Map<String, DataEncryptConfig> configs = new HashMap<>();

    private DbType dbType;
    private String dsName;

    private SqlParserResult parseResult;

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getDsName() {
        return this.dsName;
    }

    public DbType getDbType() {
        return dbType;
    }

    public void setDbType(DbType dbType) {
        this.dbType = dbType;
    }

    public boolean isShowSql() {
        // The global switch overrides the datasource setting: when it is off, SQL is never shown,
        // whatever the datasource config says.
        if (!DataEncryptConfigurator.getGlobalConfig().isEnableShowSql()) return false;
        return getDsConfigOrDefault(getDsName()).isShowSql();
    }

    public static DataEncryptConfig getDsConfig() {
        // A thread that never called createContext gets a null context here, and the call fails.
        return getDsConfigOrDefault(getContext().getDsName());
    }

    /**
     * A context without a datasource name falls back to the config registered as "default".
     */
    private static DataEncryptConfig getDsConfigOrDefault(String dsName) {
        return configs.get(dsName == null ? "default" : dsName);
    }

    public static DataEncryptConfig getDsConfig(String dsName) {
        // Unlike getDsConfigOrDefault, null is not mapped to "default" here.
        return configs.get(dsName);
    }

    public static void registDsConfig(String dsName, DataEncryptConfig cfg) {
        configs.put(dsName, cfg);
    }

    public static void clear() {
        // Pooled threads would otherwise carry the previous task's context, including its
        // parseResult.
        contextLocal.remove();
    }

    public static DataEncryptGlobalConfig getGlobalConfig() {
        return DataEncryptConfigurator.getGlobalConfig();
    }

    public static DataEncryptContext getContext() {
        return contextLocal.get();
    }

    public static DataEncryptContext createContext(DbType dbType, String dsName) {
        // An existing context is reused: dbType and dsName are overwritten, but parseResult from
        // the earlier use is kept.
        DataEncryptContext ctx = getContext();
        if (ctx == null) {
            ctx = new DataEncryptContext();
            contextLocal.set(ctx);
        }
        ctx.setDbType(dbType);
        ctx.setDsName(dsName);
        return ctx;
    }

    public SqlParserResult getParseResult() {
        return parseResult;
    }

    public void setParseResult(SqlParserResult parseResult) {
        this.parseResult = parseResult;
    }
}
