/*
 * Collects the per-statement result of SQL analysis for encryption: the database type and data
 * source name, flags that decide whether the SQL is rewritten, the rewritten text and final
 * statement, and maps from placeholder index to the column meta of parameters to add or encrypt.
 * The accessors are plain and do no checks, so callers decide the order in which fields are
 * filled. The maps and the index set start empty and are concurrent, so they can be filled in
 * place.
 */
package plus.application.plugins.druid.core;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLStatement;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataEncryptStat {
    private DbType dbType;
    private String dsName;
    // 是否可被重写
    private boolean rewritable;
    private String rewriteSql;
    // 是否跳过重写
    private boolean skipRewrite;
    // 是否启用参数注入
    private boolean enableInject;
    // 【仅用于插入类或更新类语句】追加的参数
    private Map<Integer, DataEncryptColumnMeta> additionParameters = new ConcurrentHashMap<>();
    // 【仅用于插入类或更新类语句】由明文参数加密得到的参数
    private Map<Integer, DataEncryptColumnMeta> encryptParameters = new ConcurrentHashMap<>();
    // 【仅用于查询类语句】是否全表查询
    private boolean selectAllColumn = false;
    // 存在明文的参数索引集合（无论加密与否）
    private Set<Integer> plainParameterIndexs = ConcurrentHashMap.newKeySet();
    // 最终输出至驱动执行的语句
    private SQLStatement finalStatement;
    // 改写前语句中占位符的数量
    private int parameterCount;

    public Set<Integer> getPlainParameterIndexs() {
        return plainParameterIndexs;
    }

    public Map<Integer, DataEncryptColumnMeta> getEncryptParameters() {
        return encryptParameters;
    }

    /**
     * Replaces the whole map, so entries added earlier through the getter are dropped.
     */
    public void setEncryptParameters(Map<Integer, DataEncryptColumnMeta> encryptParameters) {
        this.encryptParameters = encryptParameters;
    }

    public Map<Integer, DataEncryptColumnMeta> getAdditionParameters() {
        return additionParameters;
    }

    /**
     * Like the encrypt map setter, this swaps the map out instead of merging entries into it.
     */
    public void setAdditionParameters(Map<Integer, DataEncryptColumnMeta> additionParameters) {
        this.additionParameters = additionParameters;
    }

    public boolean isEnableInject() {
        return enableInject;
    }

    public void setEnableInject(boolean enableInject) {
        this.enableInject = enableInject;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public DbType getDbType() {
        return dbType;
    }

    public void setDbType(DbType dbType) {
        this.dbType = dbType;
    }

    public boolean isRewritable() {
        return rewritable;
    }

    public void setRewritable(boolean rewritable) {
        this.rewritable = rewritable;
    }

    public boolean isSelectAllColumn() {
        return selectAllColumn;
    }

    public void setSelectAllColumn(boolean selectAllColumn) {
        this.selectAllColumn = selectAllColumn;
    }

    public String getRewriteSql() {
        return rewriteSql;
    }

    public void setRewriteSql(String rewriteSql) {
        this.rewriteSql = rewriteSql;
    }

    public boolean isSkipRewrite() {
        return skipRewrite;
    }

    public void setSkipRewrite(boolean skipRewrite) {
        this.skipRewrite = skipRewrite;
    }

    public SQLStatement getFinalStatement() {
        return finalStatement;
    }

    public void setFinalStatement(SQLStatement finalStatement) {
        this.finalStatement = finalStatement;
    }

    public int getParameterCount() {
        return parameterCount;
    }

    public void setParameterCount(int parameterCount) {
        this.parameterCount = parameterCount;
    }

}
