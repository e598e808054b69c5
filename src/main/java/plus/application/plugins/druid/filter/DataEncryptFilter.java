/*
 * Intercepts Druid's JDBC calls so that configured columns are written encrypted and read back
 * decrypted. At prepare time the SQL is parsed by SqlParserEngine, the statement is built from the
 * rewritten SQL when there is one, and the parse result is kept on the statement. At execute time
 * that result, or a fresh parse for a plain Statement, decides whether the configured extra
 * statements run and whether a prepared statement's bindings are rebuilt, encrypting values and
 * inserting plaintext copies. String values read from result sets are decrypted by looking up
 * their table and column in the data source's config. init must run before any other call, because
 * it creates the parser engine that every path uses.
 */
package plus.application.plugins.druid.filter;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.DataSourceProxy;
import com.alibaba.druid.proxy.jdbc.JdbcParameter;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import plus.application.plugins.druid.DataEncryptCacheOption;
import plus.application.plugins.druid.DataEncryptConfig;
import plus.application.plugins.druid.DataEncryptContext;
import plus.application.plugins.druid.DataEncryptGlobalConfig;
import plus.application.plugins.druid.core.DataEncryptColumnMeta;
import plus.application.plugins.druid.core.DataEncryptStat;
import plus.application.plugins.druid.core.DataEncryptor;
import plus.application.plugins.druid.parser.SqlParserEngine;
import plus.application.plugins.druid.parser.SqlParserResult;
import plus.application.plugins.druid.util.ExceptionUtil;

/**
 * Druid filter that rewrites SQL so that configured columns are stored encrypted, rebinds
 * parameters to match, and decrypts String values read back from configured tables. The current
 * parse state lives in a DataEncryptContext that is created on first use and cleared only in
 * statement_close; a prepared statement also keeps its own parse result as an attribute.
 */
public class DataEncryptFilter extends FilterAdapter {

    /**
     * Receives the OriginSQL, RewriteSQL and parameter lines, at info level when the context's
     * showSql flag is on and at debug level otherwise.
     */
    final static Logger log = LoggerFactory.getLogger(DataEncryptFilter.class);

    // 预编译语句上保存其解析结果的属性名
    static final String PARSE_RESULT_ATTRIBUTE = DataEncryptFilter.class.getName() + ".parseResult";

    /**
     * Created in init and null before it; its db type is also what bindContext passes when it
     * creates a context.
     */
    SqlParserEngine parserEngine;
    /**
     * Statements run before each execute whose parse result is rewritable; null means none are
     * run.
     */
    private String[] enjectSqls;

    public String[] getEnjectSqls() {
        return enjectSqls;
    }

    /**
     * Only the array reference is stored; it is read again on every rewritable execute, so a new
     * value applies from the next execute.
     */
    public void setEnjectSqls(String[] enjectSqls) {
        this.enjectSqls = enjectSqls;
    }

    /**
     * Runs once per data source before any statement is handled.
     */
    @Override
    public void init(DataSourceProxy dataSource) {
        super.init(dataSource);
        DataEncryptCacheOption cacheOption = null;
        DataEncryptGlobalConfig.CacheConfig cacheCfg = DataEncryptContext.getGlobalConfig().getCacheConfig();
        // Boolean.TRUE.equals treats a null enabled flag as disabled, so the engine gets no cache
        // option unless caching is switched on explicitly.
        if (cacheCfg != null && Boolean.TRUE.equals( cacheCfg.getEnabled())) {
            cacheOption = new DataEncryptCacheOption(cacheCfg.getInitialSize(), cacheCfg.getMaximumSize());
        }
        // A data source that reports no db type is parsed as "mysql".
        parserEngine = new SqlParserEngine(dataSource.getDbType() == null ? "mysql" : dataSource.getDbType(), cacheOption, true);
    }

    /**
     * Each configured statement runs in array order on one raw statement, which try-with-resources
     * closes even when one fails; the first SQLException stops the remaining statements and
     * propagates, so the caller's statement does not run.
     */
    private void enjectSQL(StatementProxy st, DataEncryptContext ctx) throws SQLException {
        //执行配置的注入sql语句
        if (getEnjectSqls() == null)
            return;

        // A statement of the raw connection skips the filter chain, so these statements are
        // neither parsed nor rewritten by this filter. A prepared statement takes no SQL string.
        try (Statement enjectSt = st.getConnectionProxy().getRawObject().createStatement()) {
            for (String enjectSql : getEnjectSqls()) {
                enjectSt.execute(enjectSql);
            }
        }
    }

    /**
     * A prepared statement's SQL is fixed when it is prepared, so the rewritten SQL must be
     * substituted here rather than at execute time. Only the SQL is swapped; stBuilder keeps the
     * caller's other options. The parse result is kept on the statement for its execute calls,
     * which also serves a statement that Druid's statement cache hands back.
     */
    private <T extends StatementProxy> T executeParseConnectionStatement(FilterChain chain, ConnectionProxy connProxy, String sql, ExceptionUtil.FunctionWithException<String, T, SQLException> stBuilder) throws SQLException {
        // A null prepared result forces a fresh parse, so the SQL is parsed here at prepare time
        // and is not parsed again for this statement's executes.
        DataEncryptContext ctx = parseSQL(chain, sql, null);
        SqlParserResult result = ctx.getParseResult();
        T statement;
        // Not rewritable means the caller's SQL is prepared unchanged.
        if (result.isRewritable() == false) {
            statement = stBuilder.apply(sql);
        } else {
            //替换sql
            statement = stBuilder.apply(result.getRewriteSql());
        }
        // The result is stored even when nothing is rewritten, so that executes reuse it instead
        // of parsing again.
        statement.putAttribute(PARSE_RESULT_ATTRIBUTE, result);
        return statement;
    }


    /**
     * This thread's context, created if needed, bound to the chain's data source.
     */
    private DataEncryptContext bindContext(FilterChain chain) {
        // Passes the parser's db type and the chain's data source name; the name later selects the
        // config used for encryption and decryption.
        return DataEncryptContext.createContext(parserEngine.getDbType(), chain.getDataSource().getName());
    }

    /**
     * Reuses the current context if one exists, otherwise creates one, and binds it to this data
     * source's name. The original SQL is logged whenever it is parsed.
     */
    private DataEncryptContext parseSQL(FilterChain chain, String sql, SqlParserResult prepared) {
        //解析sql语句
        DataEncryptContext ctx = bindContext(chain);
        // Prepare time and a plain Statement's execute parse their SQL. The execute call on a
        // prepared statement makes the result computed at its prepare time the current one.
        if (prepared != null) {
            // This path neither parses nor logs the SQL, because both happened at prepare time.
            ctx.setParseResult(prepared);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("parse execute statement sql:{}", sql);
            }
            if (ctx.isShowSql()) {
                log.info("OriginSQL:{}", sql);
            } else if (log.isDebugEnabled()) {
                log.debug("OriginSQL:{}", sql);
            }
            // With a cache option set in init, the engine may return a cached result for SQL it
            // has seen before.
            SqlParserResult result = parserEngine.parse(sql);

            ctx.setParseResult(result);
            if (ctx.isShowSql()) {
                log.info("RewriteSQL[{}]:{}", result.isRewritable(), result.getRewriteSql());
            } else if (log.isDebugEnabled()) {
                log.debug("RewriteSQL[{}]:{}", result.isRewritable(), result.getRewriteSql());
            }
        }

        return ctx;
    }

    /**
     * Each public execute method passes in a lambda that calls the next filter with
     * wrapper.buildStatement() and, for plain statements, wrapper.getSql(). When nothing is
     * rewritable the statement and SQL pass through untouched. Otherwise the configured statements
     * run first, and the wrapper carries the rewritten SQL and rebinds prepared parameters at the
     * moment the lambda asks for the statement.
     */
    private <T> T executeParseExecuteStatement(FilterChain chain, StatementProxy statement, String sql, ExceptionUtil.FunctionWithException<StatementProxyWrapper, T, SQLException> fn) throws SQLException {

        // A plain Statement carries no stored result, so its SQL is parsed here; a prepared
        // statement supplies the result stored when it was prepared.
        DataEncryptContext ctx = parseSQL(chain, sql, (SqlParserResult) statement.getAttribute(PARSE_RESULT_ATTRIBUTE));
        SqlParserResult result = ctx.getParseResult();
        if (result.isRewritable() == false) {
            return fn.apply(new StatementProxyWrapper(statement, sql, ctx) {
                @Override
                public StatementProxy buildStatement() throws SQLException {
                    return statement;
                }
            });
        } else {
            //执行配置的注入sql语句
            enjectSQL(statement, ctx);

            StatementProxyWrapper wrapper = new StatementProxyWrapper(statement, result.getRewriteSql(), ctx) {
                @Override
                public StatementProxy buildStatement() throws SQLException {
                    // Only prepared statements are rebound; a plain Statement's values are already
                    // part of the rewritten SQL text. Rebinding starts from the proxy's recorded
                    // parameters on every execute, so repeated executes do not encrypt values
                    // twice.
                    if (statement instanceof PreparedStatementProxy pst) {
                        //把参数对应
                        setStatementParams(pst, getNewParameters(statement, result), getContext());
                    }
                    return statement;
                }
            };

            return fn.apply(wrapper);
        }
    }

    /**
     * Gives each parsed sub-statement a window as wide as its own placeholder count, shifted down
     * to start at 0. For example, with stats of 3 and 2 placeholders, stat 0 takes keys 0..2 and
     * stat 1 takes keys 3..4, re-keyed as 0..1. Keys outside every window are dropped.
     */
    private List<Map<Integer, Object>> splitParams(Map<Integer, JdbcParameter> params, SqlParserResult parserResult) {
        //需要拆分多条sql，在这里统一对参数进行处理
        List<Map<Integer, Object>> rs = new ArrayList<>(parserResult.getStats().size());
        int endIndex = 0;
        int startIndex = 0;
        for (DataEncryptStat dataEncryptStat : parserResult.getStats()) {
            endIndex += dataEncryptStat.getParameterCount();
            Map<Integer, Object> r = new HashMap<>();
            for (Map.Entry<Integer, JdbcParameter> entry : params.entrySet()) {
                // The window is half-open, startIndex inclusive and endIndex exclusive, so a key
                // equal to the running total belongs to the next stat.
                if (entry.getKey() >= startIndex && entry.getKey() < endIndex) {
                    // Only the bound value is kept; the JdbcParameter wrapper is dropped.
                    r.put(entry.getKey() - startIndex, entry.getValue().getValue());
                }
            }
            rs.add(r);
            // startIndex is advanced only after the window is filled, so it equals the previous
            // endIndex at the start of each pass.
            startIndex += dataEncryptStat.getParameterCount();
        }
        return rs;
    }

    /**
     * Returns null when the statement has no parameters. In that case setStatementParams leaves
     * the existing bindings as they are. Each stat's start index advances by its own placeholder
     * count, which matches the windows used in splitParams.
     */
    private Map<Integer, Object> getNewParameters(StatementProxy statement, SqlParserResult parserResult) {
        // The windowed maps from splitParams are rewritten per stat and then renumbered 0, 1, 2
        // and so on across all stats in order. For example, if stat 0 yields {0:E(a), 1:a, 2:b}
        // and stat 1 yields {0:c}, the statement is bound as {0:E(a), 1:a, 2:b, 3:c}.
        Map<Integer, JdbcParameter> params = statement.getParameters();
        Map<Integer, Object> newStatementParams = null;
        if (params != null && params.isEmpty() == false) {
            //整个statement的参数还是一样的，只是sql多了语句，只要修改一下参数的index就ok
            int index = 0;
            List<Map<Integer, Object>> splitedParams = splitParams(params, parserResult);

            newStatementParams = new HashMap<>();

            //加密参数后，索引可能会对不上，这里需要另外处理一下
            int subEncryptParameterStartIndex = 0;
            for (int i = 0; i < parserResult.getStats().size(); i++) {
                DataEncryptStat st = parserResult.getStats().get(i);

                Map<Integer, Object> stParams = splitedParams.get(i);

                // The start index turns this stat's local keys back into whole-statement indexes,
                // which is how the stat's plain, encrypt and addition indexes are keyed.
                Map<Integer, Object> subParams = buildSubStatementParameters(st, stParams, subEncryptParameterStartIndex);
                //下一条语句参数的起始索引
                subEncryptParameterStartIndex += st.getParameterCount();
                if (subParams.isEmpty() == false) {
                    for (Map.Entry<Integer, Object> entry : subParams.entrySet()) {
                        // subParams is a TreeMap, so its entries arrive in ascending key order and
                        // the renumbering keeps the rewritten order.
                        newStatementParams.put(index++, entry.getValue());
                    }
                }
            }
        }
        return newStatementParams;
    }

    //加密参数
    private Map<Integer, Object> buildSubStatementParameters(DataEncryptStat stat, Map<Integer, Object> params, int startIndex) {
        // Sorted keys let getNewParameters renumber in placeholder order.
        TreeMap<Integer, Object> newStatementParams = new TreeMap<>();

        for (Integer pIndex : stat.getPlainParameterIndexs()) {
            // This mutates the map from splitParams, which is built for this call only.
            params.remove(pIndex - startIndex);
        }

        int addColumnOffset = 0;
        for (Map.Entry<Integer, Object> entry : params.entrySet()) {
            Integer paramIndex = entry.getKey();
            Object originValue = entry.getValue();

            //计算当前参数index前面明文参数的数量
            long removeCount = stat.getPlainParameterIndexs().stream().filter(idx -> idx <= paramIndex + startIndex).count();
            int newParamIndex = (int) (paramIndex - removeCount + addColumnOffset);
            DataEncryptColumnMeta meta = stat.getEncryptParameters().get(paramIndex + startIndex);
            if (meta == null) {
                newStatementParams.put(newParamIndex, originValue);
            } else {

                // The encryptor is chosen by the data source config of the stat, using the table
                // and column recorded in the meta.
                DataEncryptor encryptor = DataEncryptContext.getDsConfig(stat.getDsName()).getColumnEncryptor(meta.getTableName(), meta.getColumnName());
                Object encryptedObj = encryptor.encrypt(originValue, meta);
                //加密
                newStatementParams.put(newParamIndex, encryptedObj);
                //新增明文
                DataEncryptColumnMeta addMeta = stat.getAdditionParameters().get(paramIndex + startIndex);
                // A plaintext copy is only possible for an encrypted parameter, and it is bound
                // right after its ciphertext.
                if (addMeta != null) {
                    newStatementParams.put(newParamIndex + 1, originValue);
                    // Every later parameter of this stat moves up by one to leave room for the
                    // copy.
                    addColumnOffset++;
                }
            }
        }
        return newStatementParams;
    }

    /**
     * A null context skips binding entirely. A null or empty map leaves whatever the raw statement
     * already has bound.
     */
    private void setStatementParams(PreparedStatementProxy ps, Map<Integer, Object> params, DataEncryptContext ctx) throws SQLException {
        if (ctx == null)
            return;
        // Map keys are 0-based, while JDBC parameter indexes start at 1, hence the +1. They are set
        // on the raw statement, so the proxy keeps the caller's values for the next execute.
        if (params != null && params.isEmpty() == false) {
            if (ctx.isShowSql()) {
                log.info("RewriteSQL Parameters[{}]", params);
            } else if (log.isDebugEnabled()) {
                log.debug("RewriteSQL Parameters[{}]", params);
            }

            //如果设置了加密参数就需要处理
            for (Map.Entry<Integer, Object> entry : params.entrySet())
                ps.getRawObject().setObject(entry.getKey() + 1, entry.getValue());
        }
    }

    /**
     * All six prepare overloads differ only in which chain method their lambda calls; execSql is
     * whatever executeParseConnectionStatement chose, with the caller's other arguments passed
     * through unchanged.
     */
    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql) throws SQLException {
        ExceptionUtil.FunctionWithException<String, PreparedStatementProxy, SQLException> fn = (execSql) -> chain.connection_prepareStatement(connection, execSql);
        return executeParseConnectionStatement(chain, connection, sql, fn);
    }


    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int autoGeneratedKeys) throws SQLException {
        ExceptionUtil.FunctionWithException<String, PreparedStatementProxy, SQLException> fn = (execSql) -> chain.connection_prepareStatement(connection, execSql, autoGeneratedKeys);
        return executeParseConnectionStatement(chain, connection, sql, fn);
    }

    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        ExceptionUtil.FunctionWithException<String, PreparedStatementProxy, SQLException> fn = (execSql) -> chain.connection_prepareStatement(connection, execSql, resultSetType, resultSetConcurrency);
        return executeParseConnectionStatement(chain, connection, sql, fn);
    }


    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        ExceptionUtil.FunctionWithException<String, PreparedStatementProxy, SQLException> fn = (execSql) -> chain.connection_prepareStatement(connection, execSql, resultSetType, resultSetConcurrency, resultSetHoldability);
        return executeParseConnectionStatement(chain, connection, sql, fn);

    }


    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, int[] columnIndexes) throws SQLException {
        ExceptionUtil.FunctionWithException<String, PreparedStatementProxy, SQLException> fn = (execSql) -> chain.connection_prepareStatement(connection, execSql, columnIndexes);
        return executeParseConnectionStatement(chain, connection, sql, fn);

    }


    @Override
    public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql, String[] columnNames) throws SQLException {
        ExceptionUtil.FunctionWithException<String, PreparedStatementProxy, SQLException> fn = (execSql) -> chain.connection_prepareStatement(connection, execSql, columnNames);
        return executeParseConnectionStatement(chain, connection, sql, fn);

    }

    /**
     * statement.getSql() only goes into the wrapper; the prepared execute methods send no SQL,
     * because the statement was prepared with the rewritten SQL. The cast holds because
     * buildStatement returns the same statement that was passed in.
     */
    @Override
    public boolean preparedStatement_execute(FilterChain chain, PreparedStatementProxy statement) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Boolean, SQLException> fn = (wrapper) -> {
            return chain.preparedStatement_execute((PreparedStatementProxy) wrapper.buildStatement());
        };
        return executeParseExecuteStatement(chain, statement, statement.getSql(), fn);

    }

    @Override
    public ResultSetProxy preparedStatement_executeQuery(FilterChain chain, PreparedStatementProxy statement) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, ResultSetProxy, SQLException> fn = (wrapper) -> {
            return chain.preparedStatement_executeQuery((PreparedStatementProxy) wrapper.buildStatement());
        };
        return executeParseExecuteStatement(chain, statement, statement.getSql(), fn);
    }

    @Override
    public int preparedStatement_executeUpdate(FilterChain chain, PreparedStatementProxy statement) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Integer, SQLException> fn = (wrapper) -> {
            return chain.preparedStatement_executeUpdate((PreparedStatementProxy) wrapper.buildStatement());
        };
        return executeParseExecuteStatement(chain, statement, statement.getSql(), fn);

    }


    /**
     * The sql argument is parsed on every call, and the next filter gets wrapper.getSql(), which
     * is the rewritten SQL when rewritable and the caller's SQL otherwise.
     */
    @Override
    public ResultSetProxy statement_executeQuery(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, ResultSetProxy, SQLException> fn = (wrapper) -> {
            return chain.statement_executeQuery(wrapper.buildStatement(), wrapper.getSql());
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Integer, SQLException> fn = (wrapper) -> {
            return chain.statement_executeUpdate(wrapper.buildStatement(), wrapper.getSql());
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, int autoGeneratedKeys) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Integer, SQLException> fn = (wrapper) -> {
            return chain.statement_executeUpdate(wrapper.buildStatement(), wrapper.getSql(), autoGeneratedKeys);
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, int[] columnIndexes) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Integer, SQLException> fn = (wrapper) -> {
            return chain.statement_executeUpdate(wrapper.buildStatement(), wrapper.getSql(), columnIndexes);
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, String[] columnNames) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Integer, SQLException> fn = (wrapper) -> {
            return chain.statement_executeUpdate(wrapper.buildStatement(), wrapper.getSql(), columnNames);
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Boolean, SQLException> fn = (wrapper) -> {
            return chain.statement_execute(wrapper.buildStatement(), wrapper.getSql());
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, int autoGeneratedKeys) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Boolean, SQLException> fn = (wrapper) -> {
            return chain.statement_execute(wrapper.buildStatement(), wrapper.getSql(), autoGeneratedKeys);
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, int[] columnIndexes) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Boolean, SQLException> fn = (wrapper) -> {
            return chain.statement_execute(wrapper.buildStatement(), wrapper.getSql(), columnIndexes);
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }

    @Override
    public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, String[] columnNames) throws SQLException {
        ExceptionUtil.FunctionWithException<StatementProxyWrapper, Boolean, SQLException> fn = (wrapper) -> {
            return chain.statement_execute(wrapper.buildStatement(), wrapper.getSql(), columnNames);
        };
        return executeParseExecuteStatement(chain, statement, sql, fn);
    }


    /**
     * finally clears the context even when closing throws. Because this runs on every statement
     * close, a later read on the same thread gets a new context from bindContext.
     */
    @Override
    public void statement_close(FilterChain chain, StatementProxy statement) throws SQLException {
        try {
            super.statement_close(chain, statement);
        } finally {
            DataEncryptContext.clear();
        }
    }

    /**
     * A null value returns before any context or metadata work, so SQL NULL is never handed to a
     * decryptor.
     */
    @Override
    public String resultSet_getString(FilterChain chain, ResultSetProxy resultSet, int columnIndex) throws SQLException {
        String obj = super.resultSet_getString(chain, resultSet, columnIndex);
        if (obj == null)
            return null;

        DataEncryptContext context = bindContext(chain);
        return processStringColumn(resultSet, obj, columnIndex, context);
    }

    @Override
    public String resultSet_getString(FilterChain chain, ResultSetProxy resultSet, String columnLabel) throws SQLException {
        String obj = super.resultSet_getString(chain, resultSet, columnLabel);
        if (obj == null)
            return null;

        DataEncryptContext context = bindContext(chain);

        return processStringColumn(resultSet, obj, columnLabel, context);
    }

    /**
     * Only String values are considered for decryption; any other type, and null, is returned
     * exactly as the next filter gave it.
     */
    @Override
    public Object resultSet_getObject(FilterChain chain, ResultSetProxy result, int columnIndex, Map<String, Class<?>> map) throws SQLException {
        Object obj = super.resultSet_getObject(chain, result, columnIndex, map);
        DataEncryptContext context = bindContext(chain);
        if (obj instanceof String == false)
            return obj;
        return processStringColumn(result, obj.toString(), columnIndex, context);
    }

    @Override
    public Object resultSet_getObject(FilterChain chain, ResultSetProxy resultSet, int columnIndex) throws SQLException {
        Object obj = super.resultSet_getObject(chain, resultSet, columnIndex);
        DataEncryptContext context = bindContext(chain);
        if (obj instanceof String == false)
            return obj;
        return processStringColumn(resultSet, obj.toString(), columnIndex, context);
    }

    @Override
    public Object resultSet_getObject(FilterChain chain, ResultSetProxy resultSet, String columnLabel) throws SQLException {
        Object obj = super.resultSet_getObject(chain, resultSet, columnLabel);
        DataEncryptContext context = bindContext(chain);
        if (obj instanceof String == false)
            return obj;
        return processStringColumn(resultSet, obj.toString(), columnLabel, context);
    }


    /**
     * Table and column come from the raw result set's metadata. The physical column name is used,
     * not the label, so aliased columns still decrypt. The table name is lowercased for the config
     * lookup, so only lowercase table keys match.
     */
    private String processStringColumn(ResultSetProxy resultSet, String str, int columnIndex, DataEncryptContext context) throws SQLException {
        ResultSetMetaData metaData = resultSet.getResultSetRaw().getMetaData();
        //不做任何处理
        if (metaData == null)
            return str;

        DataEncryptConfig cfg = DataEncryptContext.getDsConfig(context.getDsName());
        if (cfg == null)
            return str;


        final String tableName = metaData.getTableName(columnIndex);
        if (tableName == null || cfg.getTables().containsKey(tableName.toLowerCase()) == false)
            return str;

        final String physicalColumnName = metaData.getColumnName(columnIndex);
        return decryptColumnData(context.getDsName(), tableName.toLowerCase(), physicalColumnName, str, cfg);

    }

    /**
     * Finds the index of the first column whose label matches ignoring case, then follows the same
     * steps as the index overload.
     */
    private String processStringColumn(ResultSetProxy resultSet, String str, String columnLabel, DataEncryptContext context) throws SQLException {
        ResultSetMetaData metaData = resultSet.getResultSetRaw().getMetaData();
        //不做任何处理
        if (metaData == null)
            return str;

        int columnIndex = 1;
        for (columnIndex = 1; columnIndex <= metaData.getColumnCount(); columnIndex++) {
            String tmpColumnLabel = metaData.getColumnLabel(columnIndex);
            if (tmpColumnLabel.equalsIgnoreCase(columnLabel))
                break;
        }
        DataEncryptConfig cfg = DataEncryptContext.getDsConfig(context.getDsName());
        if (cfg == null)
            return str;


        final String tableName = metaData.getTableName(columnIndex);
        if (tableName == null || cfg.getTables().containsKey(tableName.toLowerCase()) == false)
            return str;

        final String physicalColumnName = metaData.getColumnName(columnIndex);
        return decryptColumnData(context.getDsName(), tableName.toLowerCase(), physicalColumnName, str, cfg);
    }

    /**
     * A column with no configured encryptor comes back unchanged. A null decrypted value becomes
     * null, and any other value is returned through toString.
     */
    private String decryptColumnData(String dsName, String tableName, String columnName, String encryptedData, DataEncryptConfig cfg) {
        if (tableName == null)
            return encryptedData;
        DataEncryptor dataEncryptor = cfg.getColumnEncryptor(tableName, columnName);
        if (dataEncryptor != null) {
            DataEncryptColumnMeta meta = new DataEncryptColumnMeta(dsName, null, tableName, columnName);
            Object decryptedValue = dataEncryptor.decrypt(encryptedData, meta);
            if (decryptedValue == null)
                return null;
            return decryptedValue.toString();
        }
        return encryptedData;
    }

    /**
     * Carries the statement, the SQL to send and the context for one execute. buildStatement is a
     * hook that the execute lambda calls immediately before the next filter call, so rebinding
     * happens inside that call and nowhere else.
     */
    abstract class StatementProxyWrapper {

        protected StatementProxy statementProxy;
        private String sql;
        private DataEncryptContext context;
        private Map<Integer, Object> params;

        StatementProxyWrapper(StatementProxy statementProxy, String sql, DataEncryptContext context) {
            this.statementProxy = statementProxy;
            this.sql = sql;
            this.context = context;
        }

        public Map<Integer, Object> getParams() {
            return params;
        }

        public DataEncryptContext getContext() {
            return context;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }

        /**
         * Both implementations in executeParseExecuteStatement return the statement they were
         * built with, which is why callers can cast the result back to PreparedStatementProxy.
         */
        public abstract StatementProxy buildStatement() throws SQLException;
    }

}
