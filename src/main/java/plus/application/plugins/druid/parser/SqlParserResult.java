/*
 * Collects the DataEncryptStat entries of one parse. The SQL counts as rewritable if any entry is,
 * and it is false for an empty list. getRewriteSql joins each entry's final statement as printed
 * by SQLUtils, with no separator.
 */
package plus.application.plugins.druid.parser;

import com.alibaba.druid.sql.SQLUtils;

import java.util.ArrayList;
import java.util.List;

import plus.application.plugins.druid.core.DataEncryptStat;

/**
 * SQL解析结果
 */
public class SqlParserResult {

	private List<DataEncryptStat> stats = new ArrayList<>(3);

	/**
	 * 是否有需要改写的SQL
	 */
	public boolean isRewritable() {
		for (DataEncryptStat stat : stats) {
			if (stat.isRewritable()) {
				return true;
			}
		}

		return false;
	}

	public List<DataEncryptStat> getStats() {
		return stats;
	}

	public void setStats(List<DataEncryptStat> stats) {
		this.stats = stats;
	}

	/**
	 * 获取改写后的SQL
	 */
	public String getRewriteSql() {
		StringBuilder sb = new StringBuilder();
		for (DataEncryptStat stat : stats) {
			sb.append(SQLUtils.toSQLString(stat.getFinalStatement()));
		}

		return sb.toString();
	}
}
