/*
 * Parses SQL into a SqlParserResult through a MySQL parser executor, optionally behind a Caffeine
 * loading cache keyed by the exact SQL text. With a cache, parse loads through it and stores the
 * result in DataEncryptContext. Without one, it calls the executor directly and returns its result
 * as is.
 */
package plus.application.plugins.druid.parser;

import com.alibaba.druid.DbType;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import plus.application.plugins.druid.DataEncryptCacheOption;
import plus.application.plugins.druid.DataEncryptContext;
import plus.application.plugins.druid.parser.executor.MysqlParserExecutor;

/**
 * 支持Sql解析器
 * <p>
 * 目前支持MYSQL
 * </p>
 */
public final class SqlParserEngine {
	/**
	 * Caffeine calls load on a miss, so each distinct SQL string is parsed once and its result
	 * object is shared by later callers until it is evicted or collected.
	 */
	static class SqlParserCacheRunner implements CacheLoader<String, SqlParserResult> {
		private SqlParserExecutor executor;

		public SqlParserCacheRunner(SqlParserExecutor executor) {
			this.executor = executor;
		}

		@Override
		public SqlParserResult load(String sql) throws Exception {
			return executor.execute(sql);
		}
	}

	private DbType dbType;

	private LoadingCache<String, SqlParserResult> loadingCache = null;

	private SqlParserExecutor executor;

	public SqlParserEngine(String databaseType, DataEncryptCacheOption cacheOption, boolean isParseComment) {
		dbType = DbType.of(databaseType.toLowerCase());
		// The executor is MySQL whatever dbType says. It must be set before buildCache, whose
		// loader captures it.
		executor = new MysqlParserExecutor(isParseComment);
		// A null option or a maximum size of zero or less leaves loadingCache null, so every parse
		// call runs the parser.
		if (cacheOption == null || cacheOption.getMaximumSize() <= 0) {
			return;
		}

		this.loadingCache = buildCache(databaseType, cacheOption.getInitialCapacity(), cacheOption.getMaximumSize(),
				isParseComment);
	}

	public SqlParserResult parse(String sql) {
		if (loadingCache != null) {
			SqlParserResult result = loadingCache.get(sql);
			// 在上下文中设置解析结果
			DataEncryptContext.getContext().setParseResult(result);
			return result;
		}

		return executor.execute(sql);
	}

	public DbType getDbType() {
		return dbType;
	}

	public LoadingCache<String, SqlParserResult> buildCache(String databaseType, int initialCapacity, long maximumSize,
			boolean isParseComment) {
		// Soft values let the garbage collector drop results under memory pressure, maximumSize
		// bounds the entry count, and recordStats turns on hit and miss counters.
		return Caffeine.newBuilder().softValues().initialCapacity(initialCapacity).maximumSize(maximumSize).recordStats()
				.build(new SqlParserCacheRunner(executor));
	}
}
