/*
 * Rewrites @ENC and @DEC markers in SQL text into calls of encrypt and decrypt SQL functions
 * before Druid prepares or executes a statement. Each overridden prepareStatement, execute,
 * executeQuery and executeUpdate hook passes its SQL through replacePlaceholder. The hook then
 * hands the result down the filter chain with the other arguments unchanged. replacePlaceholder
 * makes two passes: a marker followed by whitespace and an operand becomes a call followed by an
 * alias, and a marker directly followed by parentheses becomes a bare call. Function templates and
 * the keyword set come from overridable getters, and markers match in any letter case.
 */
package plus.application.plugins.druid.filter;

import com.alibaba.druid.filter.FilterAdapter;
import com.alibaba.druid.filter.FilterChain;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.alibaba.druid.proxy.jdbc.PreparedStatementProxy;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataEncryptSqlPlaceholderFilter extends FilterAdapter {
	// 加解密 占位符
	static Pattern encryptPatternForBracket = Pattern.compile("(@ENC|@DEC)\\('?(\\s{0,}(\\w+\\.)?\\w+\\s{0,})'?\\)",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Group 2 is the whitespace after the marker, cut off together with it. Group 3 is either a
	 * quoted literal without inner quotes, or an optionally backticked [table.]column followed by
	 * at most one more word.
	 */
	static Pattern encryptPatternForNoBracket = Pattern
			.compile("(@ENC|@DEC)(\\s{1,})('[^']*'|'?(`?\\w+\\`?\\.)?`?\\w+`?(\\s{0,}\\w+)?'?)", Pattern.CASE_INSENSITIVE);

	/**
	 * Entries are compared against the uppercased trailing word, so they must be uppercase to
	 * match. The set belongs to each instance and can be changed through its getter.
	 */
	Set<String> noAliasDefaultKeywords = new HashSet<>(Arrays.asList("AS", "WHEN", "THEN", "END"));

	public Set<String> getNoAliasKeywords() {
		return this.noAliasDefaultKeywords;
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.connection_prepareStatement(chain, connection, sql);
	}

	/**
	 * Each match is replaced where it was found, so a shorter match never rewrites the start of a
	 * longer one elsewhere in the text.
	 */
	protected String replacePlaceholderNoBrackect(String str) {
		Matcher m = encryptPatternForNoBracket.matcher(str);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String segment = m.group();
			// Group 1 keeps the input's letter case; uppercasing lets "@dec" compare equal to
			// "@DEC" later.
			String dot = m.group(1).toUpperCase();
			// Drops the marker and its whitespace: "@DEC  `trs`.studentPhone as stuPhone1" matches
			// up to "as", giving "`trs`.studentPhone as", which ends up as
			// "decryptText(`trs`.studentPhone) AS stuPhone1".
			String plainTxt = segment.substring(dot.length() + m.group(2).length());
			// originStr is the segment itself, so the replace yields just the new text;
			// quoteReplacement keeps any $ or \ in it from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replaceDotNoBracket(dot, plainTxt, segment, segment)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	protected String replacePlaceholderBrackect(String str) {
		Matcher m = encryptPatternForBracket.matcher(str);
		// The matcher keeps scanning the original text while str is rebuilt. String.replace swaps
		// every copy of a segment, so a repeated marker is fully rewritten on its first find and
		// later finds of it change nothing.
		while (m.find()) {
			String segment = m.group();
			String dot = m.group(1).toUpperCase();
			// Strips the marker, "(" and ")": "@ENC('abc')" gives "'abc'", with quotes and inner
			// spaces kept, so the result is "encryptText('abc')".
			String content = segment.substring(dot.length() + 1, segment.length() - 1);
			str = replaceDotBracket(dot, content, segment, str);
		}

		return str;
	}

	protected String replaceDotNoBracket(String dot, String plainTxt, String matchSegment, String originStr) {
		// The trailing word is always written back after the call. With no trailing word, the last
		// name part becomes the alias: "trs.fsName" gives "decryptText(trs.fsName) fsName". A quoted
		// literal is one value, spaces and all.
		String[] tmp = plainTxt.startsWith("'") && plainTxt.endsWith("'") ? new String[] {plainTxt} : plainTxt.split("\\s{1,}");
		String valueExpr = tmp[0]; // 要加解密的字段
		String alias = "";
		if (tmp.length > 1) {
			alias = tmp[tmp.length - 1];
		} else {
			// With no dot, lastIndexOf gives -1 and the whole name is the alias: "@DEC a" becomes
			// "decryptText(a) a".
			alias = valueExpr.substring(valueExpr.lastIndexOf(".") + 1);
		}
		String aliasUpperCase = alias.toUpperCase();
		// A keyword here is the next SQL word rather than an alias, and it is written back
		// uppercased: "@DEC trs.x WHEN" becomes "decryptText(trs.x) WHEN", and "@DEC c.x as S"
		// becomes "decryptText(c.x) AS S".
		if (getNoAliasKeywords().contains(aliasUpperCase)) {
			alias = aliasUpperCase;
		}

		String newSegment = getNewSegmentWithAlias(dot, valueExpr, alias);
		// null comes only for a marker other than "@DEC" or "@ENC"; the input is then returned
		// unchanged.
		if (newSegment == null) {
			return originStr;
		}
		return originStr.replace(matchSegment, newSegment);
	}

	protected String replaceDotBracket(String dot, String plainTxt, String matchSegment, String originStr) {
		String newSegment = getNewSegmentWithNoAlias(dot, plainTxt); // plainTxt: 要加解密的字段
		if (newSegment == null) {
			return originStr;
		}
		return originStr.replace(matchSegment, newSegment);
	}

	/**
	 * The bracket form yields a bare call with no alias, e.g. "trs.name" becomes
	 * "decryptText(trs.name)".
	 */
	private String getNewSegmentWithNoAlias(String dot, String valueExpr) {
		if ("@DEC".equals(dot)) {
			return String.format(getDecryptSqlFunction(), valueExpr);
		} else if ("@ENC".equals(dot)) {
			return String.format(getEncryptSqlFunction(), valueExpr);
		} else {
			return null;
		}
	}

	protected String getNewSegmentWithAlias(String dot, String valueExpr, String alias) {
		// A quoted literal gets an empty alias, so the result keeps a trailing space: "@ENC 'a b'"
		// becomes "encryptText('a b') ".
		if (valueExpr.startsWith("'") && valueExpr.endsWith("'")) {
			alias = "";
		}

		if ("@DEC".equals(dot)) {
			return String.format(getDecryptSqlFunction() + " %s", valueExpr, alias);
		} else if ("@ENC".equals(dot)) {
			return String.format(getEncryptSqlFunction() + " %s", valueExpr, alias);
		} else {
			return null;
		}
	}

	/**
	 * Each template takes the value expression as its only %s, and the alias form appends " %s"
	 * after it. Subclasses can override both getters to call other SQL functions.
	 */
	public String getDecryptSqlFunction() {
		return "decryptText(%s)";
	}

	public String getEncryptSqlFunction() {
		return "encryptText(%s)";
	}

	/**
	 * 占位符替换
	 * 
	 * @param str 原始SQL
	 * @return 替换后的SQL
	 */
	protected String replacePlaceholder(String str) {
		// The whitespace form runs first, then the bracket form. Neither pattern matches the
		// other's form, and the first pass adds no markers for the second to see. A null SQL fails
		// in Pattern.matcher with NullPointerException.
		str = replacePlaceholderNoBrackect(str);
		str = replacePlaceholderBrackect(str);

		return str;
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql,
			int autoGeneratedKeys) throws SQLException {
		sql = replacePlaceholder(sql);
		return super.connection_prepareStatement(chain, connection, sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql,
			int resultSetType, int resultSetConcurrency) throws SQLException {
		sql = replacePlaceholder(sql);
		return super.connection_prepareStatement(chain, connection, sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql,
			int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		sql = replacePlaceholder(sql);
		return super.connection_prepareStatement(chain, connection, sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql,
			int[] columnIndexes) throws SQLException {
		sql = replacePlaceholder(sql);
		return super.connection_prepareStatement(chain, connection, sql, columnIndexes);
	}

	@Override
	public PreparedStatementProxy connection_prepareStatement(FilterChain chain, ConnectionProxy connection, String sql,
			String[] columnNames) throws SQLException {
		sql = replacePlaceholder(sql);
		return super.connection_prepareStatement(chain, connection, sql, columnNames);
	}

	@Override
	public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_execute(chain, statement, sql);
	}

	@Override
	public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, int autoGeneratedKeys)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_execute(chain, statement, sql, autoGeneratedKeys);
	}

	@Override
	public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, int[] columnIndexes)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_execute(chain, statement, sql, columnIndexes);
	}

	@Override
	public boolean statement_execute(FilterChain chain, StatementProxy statement, String sql, String[] columnNames)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_execute(chain, statement, sql, columnNames);
	}

	@Override
	public ResultSetProxy statement_executeQuery(FilterChain chain, StatementProxy statement, String sql)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_executeQuery(chain, statement, sql);
	}

	@Override
	public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql) throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_executeUpdate(chain, statement, sql);
	}

	@Override
	public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, int autoGeneratedKeys)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_executeUpdate(chain, statement, sql, autoGeneratedKeys);
	}

	@Override
	public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, int[] columnIndexes)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_executeUpdate(chain, statement, sql, columnIndexes);
	}

	@Override
	public int statement_executeUpdate(FilterChain chain, StatementProxy statement, String sql, String[] columnNames)
			throws SQLException {
		sql = replacePlaceholder(sql);
		return super.statement_executeUpdate(chain, statement, sql, columnNames);
	}

	/**
	 * Prints the rewrite of a sample SELECT with plain, aliased, keyword-followed and CASE-nested
	 * markers, for checking by eye.
	 */
	public static void main(String[] args) {
		DataEncryptSqlPlaceholderFilter f = new DataEncryptSqlPlaceholderFilter();
		StringBuffer sql = new StringBuffer();
		sql.append(
				" select @DEC a,b,@DEC studentPhone,stuSex,aaaa ,@DEC c.studentPhone as SchoolName, MAX(@DEC trs.studentPhone),@DEC trs.studentPhone AS SchoolName ,@DEC  `trs`.studentPhone as stuPhone1,@DEC  `studentPhone`,@DEC  trs.studentPhone as stuPhone,trs.stuId,trs.stuName,trs.stuNumber,trs.stuSex,trs.stuBirthDay,trs.tbgName,@DEC trs.fsName,@DEC trs.stuStudentPhone,@DEC trs.stuStudentPhone as studentPhone");
		sql.append(
				" ,(CASE WHEN trs.stuSMSNumber=1 THEN @DEC trs.stuStudentPhone WHEN trs.stuSMSNumber=2 THEN @DEC trs.stuFatherPhone WHEN trs.stuSMSNumber=3 THEN @DEC trs.stuMotherPhone END) stuStudentPhone");
		sql.append(
				" ,@DEC trs.stuFatherPhone,@DEC trs.stuMotherPhone,@DEC trs.stuSMSNumber,group_concat(distinct  IFNULL(tz.claSeniorName,'')) SeniorName");
		sql.append(" ,td.cityName cityName,td.masName masName from tb_res_student trs");
		sql.append(" LEFT join tb_department td on td.deptId = trs.deptId");
		sql.append(" LEFT join tb_regist tr on trs.stuId=tr.regStudentId ");
		sql.append(" LEFT join tb_zyclass tz on tz.claId=tr.regClassId and tr.regBusinessType = 0 ");
		sql.append(" where trs.stuIsDelete = 0  ");
		System.out.println(f.replacePlaceholder(sql.toString()));
	}

}
