/*
 * Parses MySQL SQL text with Druid and turns each parsed statement into a DataEncryptStat,
 * returned together in one SqlParserResult. Each stat takes its db type and datasource name from
 * DataEncryptContext.getContext(). It also records the number of "?" placeholders in the
 * statement, then is handed to a MysqlDataEncryptVisitor that walks the same statement. The stats
 * are added in the order the statements appear in the SQL.
 */
package plus.application.plugins.druid.parser.executor;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;
import com.alibaba.druid.sql.parser.SQLParserFeature;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import plus.application.plugins.druid.DataEncryptContext;
import plus.application.plugins.druid.core.DataEncryptStat;
import plus.application.plugins.druid.parser.SqlParserExecutor;
import plus.application.plugins.druid.parser.SqlParserResult;

public class MysqlParserExecutor implements SqlParserExecutor {
    final static Logger log = LoggerFactory.getLogger(MysqlParserExecutor.class);

    /**
     * Chooses whether the parser is built with KeepComments.
     */
    private final boolean isParseComment;

    public MysqlParserExecutor(boolean isParseComment) {
        this.isParseComment = isParseComment;
    }

    @Override
    public SqlParserResult execute(final String sql) {

        // Comments are kept only when asked for; the SKIP_SQL_REWRITE hint is read from them.
        MySqlStatementParser statementParser = isParseComment
                ? new MySqlStatementParser(sql, SQLParserFeature.EnableSQLBinaryOpExprGroup, SQLParserFeature.KeepComments)
                : new MySqlStatementParser(sql, SQLParserFeature.EnableSQLBinaryOpExprGroup);
        DataEncryptContext context = DataEncryptContext.getContext();
        SqlParserResult result = new SqlParserResult();

        // A text such as "select ?; update t set a = ?" yields two statements, so the result holds
        // two stats.
        List<SQLStatement> statementList = statementParser.parseStatementList();
        for (SQLStatement st : statementList) {
            DataEncryptStat state = parseStatement(st, context);
            result.getStats().add(state);
        }
        return result;
    }

    /**
     * Counting comes first and the stat visitor second; the counting visitor only reads the tree.
     */
    DataEncryptStat parseStatement(SQLStatement statement, DataEncryptContext context) {
        DataEncryptStat ds = new DataEncryptStat();
        ds.setDbType(context.getDbType());
        ds.setDsName(context.getDsName());
        // Druid numbers the placeholders across the whole statement list; each statement's share
        // is counted before the visitor adds any.
        int[] parameterCount = {0};
        statement.accept(new MySqlASTVisitorAdapter() {
            @Override
            public boolean visit(SQLVariantRefExpr x) {
                // Only bare "?" placeholders are counted. Named references such as @var reach this
                // method but leave the count unchanged.
                if ("?".equals(x.getName())) {
                    parameterCount[0]++;
                }
                // Returning true lets the walk continue into child nodes, so placeholders inside
                // subqueries are counted too.
                return true;
            }
        });
        ds.setParameterCount(parameterCount[0]);

        MysqlDataEncryptVisitor statVisitor = new MysqlDataEncryptVisitor(ds);
        statement.accept(statVisitor);

        // Stores the same statement object that both visitors walked.
        ds.setFinalStatement(statement);
        return ds;
    }
}
