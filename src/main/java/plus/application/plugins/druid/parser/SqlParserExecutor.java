package plus.application.plugins.druid.parser;

/**
 * SQL解析器
 */
public interface SqlParserExecutor {

	/**
	 * 执行sql解析
	 */
	SqlParserResult execute(String sql);
}
