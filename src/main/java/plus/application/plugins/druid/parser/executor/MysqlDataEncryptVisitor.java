/*
 * Rewrites parsed MySQL statements in place so that values bound for encrypted columns are
 * encrypted, and records in a shared DataEncryptStat what the caller must still do with
 * placeholders. Each statement visit first applies the leading comment hints, lets the base Druid
 * schema visitor walk the tree, and then checks the collected tables: statements touching more
 * than one table, or with no table name, are flagged to skip rewriting. During the walk, equality
 * and IN conditions on encrypted columns get their string literals encrypted. INSERT, UPDATE and
 * ON DUPLICATE KEY UPDATE values go through visitColumn, which encrypts literals and keeps the
 * plain value. When the data source stores plain copies, a plain column with its original value is
 * placed right after each cipher column, replacing any plain column the statement already listed,
 * and placeholder indexes are recorded in the stat's encryption, addition and plain parameter
 * collections.
 */
package plus.application.plugins.druid.parser.executor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLCallStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;
import com.alibaba.druid.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import plus.application.plugins.druid.DataEncryptConfig;
import plus.application.plugins.druid.DataEncryptContext;
import plus.application.plugins.druid.core.DataEncryptColumnMeta;
import plus.application.plugins.druid.core.DataEncryptStat;
import plus.application.plugins.druid.core.DataEncryptor;

/**
 * One instance serves one traversal, since the skip and rewritable flags on stat carry over
 * between nodes; skipRewrite is only ever set to true here.
 */
public class MysqlDataEncryptVisitor extends SchemaStatVisitor {

	/**
	 * Shared result of the traversal, taken from the caller and read back through getStat: the
	 * flags and parameter collections that the visit methods fill in.
	 */
	private DataEncryptStat stat;
	/**
	 * Data-source name, copied once from stat and used as the key for every
	 * DataEncryptContext.getDsConfig lookup.
	 */
	private String dsName;

	public MysqlDataEncryptVisitor(DataEncryptStat ds) {
		// The base visitor is set up with the stat's database type.
		super(ds.getDbType());
		this.stat = ds;
		this.dsName = stat.getDsName();
	}

	public DataEncryptStat getStat() {
		return stat;
	}

	/**
	 * Normalises identifiers for config lookups by lower-casing them and dropping backticks, so
	 * `User_Info` becomes user_info; null stays null.
	 */
	private String resolveName(String name) {
		if (name == null) {
			return null;
		}
		return name.toLowerCase().replace("`", "");
	}

	@Override
	public boolean visit(SQLCallStatement x) {
		// A call statement is never rewritten. Even when the hints allow a visit, skipRewrite is
		// set before the base walk, so the condition visits below leave its expressions alone.
		var flag = canVisitStatement(x);
		if (!flag) {
			return flag;
		}
		stat.setSkipRewrite(true);
		return super.visit(x);
	}

	/**
	 * Reads the comment Druid attaches before the statement and applies its hints, matched
	 * case-insensitively because the text is upper-cased. With a comment, enableInject becomes
	 * true only if ENABLE_ENJECT appears, and false otherwise; with no comment the flag keeps its
	 * value. SKIP_SQL_REWRITE sets skipRewrite and returns false, and callers then bypass their
	 * own rewrite logic.
	 */
	private boolean canVisitStatement(SQLStatement x) {
		var obj = x.getAttribute("rowFormat.before_comment");
		if (obj == null) {
			return true;
		}
		var comment = obj.toString().toUpperCase();
		if (comment.contains("ENABLE_ENJECT")) {
			stat.setEnableInject(true);
		} else {
			stat.setEnableInject(false);
		}
		if (comment.contains("SKIP_SQL_REWRITE")) {
			stat.setSkipRewrite(true);
			return false;
		}
		return true;
	}

	@Override
	public boolean visit(SQLDeleteStatement x) {
		// With the skip hint the base walk still runs for schema statistics, but skipRewrite is
		// already set, so no literal is changed.
		if (!canVisitStatement(x)) {
			return super.visit(x);
		}
		// Without a table name nothing can be matched to config, so the statement is marked not
		// rewritable and its children are not visited.
		if (x.getTableName() == null) {
			stat.setSkipRewrite(true);
			stat.setRewritable(false);
			return false;
		}
		var flag = super.visit(x);
		// Checked after the base walk because only that walk fills getTables; a multi-table delete
		// is flagged afterwards, overriding any rewritable mark that conditions set during the
		// walk.
		if (this.getTables().size() > 1 || x.getTableName() == null) {
			stat.setSkipRewrite(true);
			stat.setRewritable(false);
		}
		return flag;
	}

	@Override
	public boolean visit(SQLInsertStatement x) {
		if (!canVisitStatement(x)) {
			return super.visit(x);
		}
		// The base walk comes first: it fills getTables and visits any SELECT or WHERE part, whose
		// conditions may already encrypt literals and set rewritable.
		var flag = super.visit(x);
		if (this.getTables().size() > 1 || x.getTableName() == null) {
			stat.setSkipRewrite(true);
			stat.setRewritable(false);
			return flag;
		}
		// The schema is normalised, but the config lookups below key on the table name alone,
		// lower-cased and without backticks.
		var schema = x.getTableSource().getSchema();
		schema = resolveName(schema);
		var tableName = x.getTableName().getSimpleName();
		tableName = resolveName(tableName);
		var cfg = DataEncryptContext.getDsConfig(dsName);
		// Tables without encryption config are left untouched; the base walk result is still
		// returned.
		if (!cfg.getTables().containsKey(tableName)) {
			return flag;
		}
		var columns = x.getColumns();
		var vcList = x.getValuesList();
		// For each values row, the metas of its encrypted columns, keyed by row index.
		var encryptMetas = new HashMap<Integer, List<DataEncryptColumnMeta>>();
		// A multi-row insert gives a values list; otherwise the single values clause is stored
		// under key 0, which processInsertEncryptMetas reads the same way.
		if(vcList != null) {
			for (int i = 0; i < vcList.size(); i++) {
				var vc = vcList.get(i);
				var tmpMetas = visitInsertColumns(schema, tableName, columns, vc, x, i, cfg);
				encryptMetas.put(i, tmpMetas);
			}
		} else {
			var tmpMetas = visitInsertColumns(schema, tableName, columns, x.getValues(), x,-1, cfg);
			encryptMetas.put(0, tmpMetas);
		}
        // ON DUPLICATE KEY UPDATE items are collected here as well; their string literals on
        // encrypted columns are encrypted while collecting, and any item found makes the statement
        // rewritable.
        var updateMetas = getUpdateColumnMetas(tableName, cfg, x);
        // A WHERE of INSERT ... SELECT may already have marked the statement rewritable.
        var rewritable = stat.isRewritable() || encryptMetas.values().stream().anyMatch(metas -> !metas.isEmpty()) || !updateMetas.isEmpty();
		stat.setRewritable(rewritable);
		processInsertEncryptMetas(tableName, encryptMetas, cfg,  x);
        if (!updateMetas.isEmpty()) {
            // The cast holds because getUpdateColumnMetas returns a non-empty list only for a
            // MySqlInsertStatement.
            processDuplicateUpdateMetas(tableName, updateMetas, cfg, (MySqlInsertStatement) x);
        }
		return flag;
	}

	/**
	 * Turns each ON DUPLICATE KEY UPDATE item of the form column = value on an encrypted column
	 * into a meta that carries the item's position. Items with another operator, or whose left
	 * side getColumn cannot resolve, are skipped; non-MySQL inserts and inserts without the clause
	 * give an empty list.
	 */
	private List<DataEncryptColumnMeta> getUpdateColumnMetas(String tableName, DataEncryptConfig cfg, SQLInsertStatement x) {
		if (!(x instanceof MySqlInsertStatement insert)) {
			return Collections.emptyList();
		}
		var updates = insert.getDuplicateKeyUpdate();
		if (updates == null || updates.isEmpty()) {
			return Collections.emptyList();
		}
		var updateMetas = new ArrayList<DataEncryptColumnMeta>(5);
		for (int i = 0; i < updates.size(); i++) {
			var updateExpr = updates.get(i);
			if (updateExpr instanceof SQLBinaryOpExpr updateItem && SQLBinaryOperator.Equality.equals(updateItem.getOperator())) {
				TableStat.Column col = this.getColumn(updateItem.getLeft());
				if (col != null) {
					DataEncryptColumnMeta meta = visitColumn(tableName, col, updateItem.getRight(), cfg);
					if (meta != null) {
						meta.setSqlItemIndex(i);
						updateMetas.add(meta);
					}
				}
			}
		}
		return updateMetas;
	}

	/**
	 * Registers the placeholders of duplicate-key items and, when plain copies are stored, inserts
	 * a plain = value item right after each cipher item. addOffset counts the items inserted so
	 * far, because each insert shifts later positions: with items [a = ?, b = ?], both having
	 * plain columns, a's copy goes to 0 + 1 = 1 and b's to 1 + 2 = 3, giving [a, a_plain, b,
	 * b_plain]. This relies on the metas being in item order, as getUpdateColumnMetas builds them.
	 */
	private void processDuplicateUpdateMetas(String tableName, List<DataEncryptColumnMeta> encryptMetas, DataEncryptConfig cfg, MySqlInsertStatement x) {
		var tableConfig = cfg.getTables().get(tableName);
		var updates = x.getDuplicateKeyUpdate();
        var addOffset = 0;
        var colIndex = 0;
		for (var meta : encryptMetas) {
			var op = (SQLBinaryOpExpr) updates.get(meta.getSqlItemIndex());
            var variantIndex = -1;
			if (meta.getSqlExpr() instanceof SQLVariantRefExpr variantRefExpr) {
				// Placeholders are recorded for encryption whether or not a plain copy is stored.
				stat.getEncryptParameters().put(variantRefExpr.getIndex(), meta);
                variantIndex = variantRefExpr.getIndex();
			}
			if (!cfg.isStorePlain()) {
				continue;
			}
			var cipherColumnName = meta.getColumnName();
			var columnCfg = tableConfig.getColumns().get(cipherColumnName);
			if (StringUtils.isEmpty(columnCfg.getPlainColumn())) {
				continue;
			}
            addOffset++;
			colIndex = meta.getSqlItemIndex() + addOffset;
			var colExpr = new SQLIdentifierExpr(columnCfg.getPlainColumn());
			// Cloning keeps the original item's operator; only its two sides are replaced.
			var plainOpExpr = op.clone();
			plainOpExpr.setLeft(colExpr);
            // Uses the pre-encryption value kept in the meta, not the encrypted literal on the
            // cipher item. A value that is not NULL, a string or a parameter sets the plain column
            // to NULL, as in UPDATE.
            plainOpExpr.setRight(meta.getSqlExpr() == null ? new SQLNullExpr() : meta.getSqlExpr());
			updates.add(colIndex, plainOpExpr);
			// A placeholder copied into the plain item now appears twice in the statement, so its
			// index is also put in the addition parameters.
			if (variantIndex > -1) {
				stat.getAdditionParameters().put(variantIndex, meta);
			}
		}
	}

	/**
	 * Applies each row's metas. The clone is taken before any row is edited, so plain-column
	 * positions are looked up in the column list as the user wrote it, even after row 0 has
	 * rewritten the shared columns.
	 */
	private void processInsertEncryptMetas(String tableName, Map<Integer, List<DataEncryptColumnMeta>> encryptMetaMap, DataEncryptConfig cfg, SQLInsertStatement insertStatement) {
		if (encryptMetaMap.isEmpty()) {
			return;
		}
		var vcList = insertStatement.getValuesList();
		var tableConfig = cfg.getTables().get(tableName);
		var cloneST = insertStatement.clone();
		for (Map.Entry<Integer, List<DataEncryptColumnMeta>> entry : encryptMetaMap.entrySet()) {
			int valueIndex = entry.getKey();
			var encryptMetas = entry.getValue();
			if (encryptMetas == null || encryptMetas.isEmpty()) {
				continue;
			}

			// For a single-row insert the one clause comes from getValues.
			var vc = insertStatement.getValues();
			if (vcList != null && !vcList.isEmpty()) {
				vc = vcList.get(valueIndex);
			}
			processInsertEncryptMetas(tableName, valueIndex, vc, encryptMetas, cfg, insertStatement, cloneST, tableConfig);
		}
	}

	/**
	 * Rewrites one values row. Any plain column the user supplied is dropped, then a plain column
	 * holding the kept original value is put right after its cipher column. Example: with columns
	 * (id, name, name_plain), values (1, 'abc', 'x') and name storing plain copies in name_plain,
	 * position 2 is removed to give (id, name) and (1, cipher). The insert at 1 + 1 then gives
	 * (id, name, name_plain) and (1, cipher, 'abc').
	 */
	private void processInsertEncryptMetas(String tableName, int valueIndex, SQLInsertStatement.ValuesClause vc, List<DataEncryptColumnMeta> encryptMetas, DataEncryptConfig cfg, SQLInsertStatement insertStatement,
										   SQLInsertStatement originSt,
										   DataEncryptConfig.TableConfig tableConfig) {
		var values = vc.getValues();
        var plainColumnIndexs = new ArrayList<Integer>();
		// In column order, so each row's values take the plain columns at the places they have in
		// the column list that row 0 extended.
		var plainMetas = new LinkedHashMap<String, DataEncryptColumnMeta>();
		for (var meta : encryptMetas) {
			var variantIndex = -1;
			if (meta.getSqlExpr() instanceof SQLVariantRefExpr variantRefExpr) {
                variantIndex = variantRefExpr.getIndex();
				stat.getEncryptParameters().put(variantRefExpr.getIndex(), meta);
			}
			if (!cfg.isStorePlain()) {
				continue;
			}
			var cipherColumnName = meta.getColumnName();
			var columnCfg = tableConfig.getColumns().get(cipherColumnName);
			var plainColumn = columnCfg.getPlainColumn();
			if (StringUtils.isEmpty(plainColumn)) {
				continue;
			}
			plainMetas.put(plainColumn, meta);
			// The position is found in the original column list, and a placeholder at that
			// position goes to the plain parameter indexes.
			var plainColumnIndex = processPlainColumn(originSt, values, plainColumn);
            if (plainColumnIndex > -1) {
                plainColumnIndexs.add(plainColumnIndex);
            }
			if (variantIndex > -1) {
				stat.getAdditionParameters().put(variantIndex, meta);
			}
		}
        // Columns are shared by all rows, so only row 0 edits them; every row removes the user's
        // plain values from its own values list.
        if (!plainColumnIndexs.isEmpty()) {
            if (valueIndex == 0) {
                var columns = removeElements(insertStatement.getColumns(), plainColumnIndexs);
                insertStatement.getColumns().clear();
                columns.stream().forEach(c -> insertStatement.getColumns().add(c));
            }
            var vals = removeElements(values, plainColumnIndexs);
            vc.getValues().clear();
            vals.forEach(c -> vc.getValues().add(c));
            values = vc.getValues();
        }
		for (Map.Entry<String, DataEncryptColumnMeta> entry : plainMetas.entrySet()) {
			var plainColumn = entry.getKey();
			var meta = entry.getValue();
			var colExpr = new SQLIdentifierExpr(meta.getColumnName());
			// The cipher column's position in the current list; for rows after 0, this list
			// already holds the plain columns that row 0 added.
			var colIndex = insertStatement.getColumns().indexOf(colExpr);
			if (valueIndex == 0) {
				var plainColExpr = new SQLIdentifierExpr(plainColumn);
				insertStatement.getColumns().add(colIndex + 1, plainColExpr);
			}
            // The value visitColumn kept before encryption, such as the plain string literal or a
            // copy of the placeholder.
            values.add(colIndex + 1, meta.getSqlExpr());
		}
	}

    /**
     * Copies the list without the given positions; the TreeSet drops duplicate positions, and
     * positions outside the list are ignored. Example: [a, b, c, d] with [2, 0] gives [b, d].
     */
    private <T> List<T> removeElements(List<T> list, List<Integer> indexesToRemove) {
        var result = new ArrayList<T>();
        var removeSet  = new TreeSet<>(indexesToRemove);
        for (int i = 0; i < list.size(); i++) {
            if (!removeSet.contains(i)) {
                result.add(list.get(i));
            }
        }
        return result;
    }

	/**
	 * Returns the plain column's position in the statement's column list, or -1 when it is not
	 * listed; a placeholder value at that position is recorded in the plain parameter indexes.
	 */
	private int processPlainColumn(SQLInsertStatement st, List<SQLExpr> values, String plainColumn) {
		var plainColExpr = new SQLIdentifierExpr(plainColumn);
		var colIndex = st.getColumns().indexOf(plainColExpr);
		if (colIndex > -1) {
			var valueExpr = values.get(colIndex);
			if (valueExpr instanceof SQLVariantRefExpr refExpr) {
				stat.getPlainParameterIndexs().add(refExpr.getIndex());
			}
		}
		return colIndex;
	}

	@Override
	public boolean visit(SQLUpdateStatement x) {
		if (!canVisitStatement(x)) {
			return super.visit(x);
		}
		// As for INSERT, the base walk runs first, so getTables is filled and WHERE conditions are
		// already handled.
		var flag = super.visit(x);
		if (this.getTables().size() > 1 || x.getTableName() == null) {
			stat.setSkipRewrite(true);
			stat.setRewritable(false);
			return flag;
		}
		var tableName = x.getTableName().getSimpleName();
		tableName = resolveName(tableName);
		var cfg = DataEncryptContext.getDsConfig(dsName);
		// Unlike the insert visit, an update of an unconfigured table returns false rather than
		// the base walk result.
		if (!cfg.getTables().containsKey(tableName)) {
			return false;
		}
		var tableConfig = cfg.getTables().get(tableName);
		var updateSetItems = x.getItems();
		var encryptMetas = new ArrayList<DataEncryptColumnMeta>(5);
		// Each meta records its set-item position; items whose column getColumn cannot resolve, or
		// that are not encrypted, give no meta.
		for (int index = 0; index < updateSetItems.size(); index++) {
			var setItem = updateSetItems.get(index);
			var meta = visitUpdateColumn(tableName, setItem, x, cfg);
			if (meta != null) {
				meta.setSqlItemIndex(index);
				encryptMetas.add(meta);
			}
		}
		// The WHERE clause, visited above, may already have marked the statement rewritable.
		stat.setRewritable(stat.isRewritable() || !encryptMetas.isEmpty());
		var plainColumnIndexs = new ArrayList<Integer>();
		// Keyed by plain column; order does not matter here because each insert looks up its
		// cipher item by name.
		var plainMetas = new HashMap<String, DataEncryptColumnMeta>();
		for (var meta : encryptMetas) {
			var variantIndex = -1;
			if (meta.getSqlExpr() instanceof SQLVariantRefExpr variantRefExpr) {
				stat.getEncryptParameters().put(variantRefExpr.getIndex(), meta);
                variantIndex = variantRefExpr.getIndex();
			}
			if (!cfg.isStorePlain()) {
				continue;
			}
			var cipherColumnName = meta.getColumnName();
			var columnCfg = tableConfig.getColumns().get(cipherColumnName);
			var plainColumn = columnCfg.getPlainColumn();
			if (StringUtils.isEmpty(plainColumn)) {
				continue;
			}
			plainMetas.put(plainColumn, meta);
			var plainColumnIndex = processPlainColumn(updateSetItems, plainColumn);
            if (plainColumnIndex > -1) {
                plainColumnIndexs.add(plainColumnIndex);
            }
			if (variantIndex > -1) {
				stat.getAdditionParameters().put(variantIndex, meta);
			}
		}
        // Set items the user wrote for plain columns are dropped, so the only plain assignment
        // left is the one added below.
        if (!plainColumnIndexs.isEmpty()) {
            var setitems = removeElements(updateSetItems, plainColumnIndexs);
			updateSetItems.clear();
			setitems.forEach(updateSetItems::add);
        }
		for (Map.Entry<String, DataEncryptColumnMeta> entry : plainMetas.entrySet()) {
			var plainColumn = entry.getKey();
			var meta = entry.getValue();
			// Looked up after the removal, because removal shifts positions.
			var colIndex = getUpdateItemColumnIndex(updateSetItems, meta.getColumnName());
			var plainColExpr = new SQLIdentifierExpr(plainColumn);
			SQLUpdateSetItem addSetItem = new SQLUpdateSetItem();
			addSetItem.setColumn(plainColExpr);
			// A value visitColumn did not keep (anything other than NULL, a string or a
			// placeholder) becomes a NULL literal in the plain item.
			addSetItem.setValue(meta.getSqlExpr() == null ? new SQLNullExpr(): meta.getSqlExpr());
			updateSetItems.add(colIndex + 1, addSetItem);
		}
		return flag;
	}

	/**
	 * Finds the set item that assigns columnName, matching only unqualified identifiers and
	 * comparing case-insensitively after resolveName. It returns -1 when none matches, and the
	 * caller then inserts at position 0.
	 */
	private int getUpdateItemColumnIndex(List<SQLUpdateSetItem> updateSetItems,  String columnName) {
		for (int i = 0; i < updateSetItems.size(); i++) {
			var oldUpdateItem = updateSetItems.get(i);
			var expr = oldUpdateItem.getColumn();
			if (expr instanceof SQLIdentifierExpr idExpr) {
				var expectName = resolveName(idExpr.getName());
				if (columnName.equalsIgnoreCase(expectName)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the position of the first set item that assigns the plain column, matched the same
	 * way as getUpdateItemColumnIndex, or -1; a placeholder value there goes to the plain
	 * parameter indexes.
	 */
	private int processPlainColumn(List<SQLUpdateSetItem> updateSetItems, String plainColumn) {
		var plainColumnIndex = 0;
		for (var oldUpdateItem : updateSetItems) {
			var expr = oldUpdateItem.getColumn();
			if (expr instanceof SQLIdentifierExpr idExpr) {
				var expectName = resolveName(idExpr.getName());
				if (plainColumn.equalsIgnoreCase(expectName)) {
					if (oldUpdateItem.getValue() instanceof SQLVariantRefExpr refExpr) {
						stat.getPlainParameterIndexs().add(refExpr.getIndex());
					}
					return plainColumnIndex;
				}
			}
			plainColumnIndex++;
		}
		return -1;
	}

	private DataEncryptColumnMeta visitUpdateColumn(String tableName, SQLUpdateSetItem setItem, SQLUpdateStatement x, DataEncryptConfig cfg) {
		// getColumn may return null for a set target it cannot resolve, and such items are
		// ignored.
		TableStat.Column col = this.getColumn(setItem.getColumn());
		if (col == null) {
			return null;
		}
		return visitColumn(tableName, col, setItem.getValue(), cfg);
	}

	/**
	 * Values are matched to columns by position, so the values list is read at the column's index.
	 */
	private DataEncryptColumnMeta visitInsertColumn(String schema, String tableName, TableStat.Column col, int i, List<SQLExpr> values, DataEncryptConfig cfg) {
		if (col == null) {
			return null;
		}
		SQLExpr valExpr = values.get(i);
		return visitColumn(tableName, col, valExpr, cfg);
	}

	/**
	 * Builds the meta for a value written to an encrypted column, or returns null when the column
	 * has no encryptor. A string literal is encrypted in place in the statement, and the meta
	 * keeps a new literal with the plain text. NULL is kept as is, and a placeholder is kept as a
	 * copy for the callers to register. Any other expression leaves the meta without a value, but
	 * the meta is still returned, so the column still counts as encrypted.
	 */
	private DataEncryptColumnMeta visitColumn(String tableName, TableStat.Column col, SQLExpr expr, DataEncryptConfig cfg) {
		var columnName = resolveName(col.getName());
		var encryptor = cfg.getColumnEncryptor(tableName, columnName);
		if (encryptor == null) {
			return null;
		}
		var meta = new DataEncryptColumnMeta(stat.getDsName(), null, tableName, columnName);
		meta.setEncryptorName(encryptor.getName());
		if (expr instanceof SQLNullExpr nullExpr) {
			meta.setSqlExpr(nullExpr);
		} else if (expr instanceof SQLCharExpr charExpr) {
			String plainValue = charExpr.getText();
			// A literal with null text is left unencrypted, and the meta keeps no value.
			if (plainValue != null) {
				charExpr.setText(encryptor.encrypt(plainValue, meta));
				meta.setSqlExpr(new SQLCharExpr(plainValue));
			}
	    } else if (expr instanceof SQLVariantRefExpr variantRefExpr) {
			meta.setSqlExpr(variantRefExpr.clone());
		}
		return meta;
	}

    /**
     * Visits each listed column of one row in order, so the returned metas follow column order,
     * with sqlItemIndex set to each column's position.
     */
    private List<DataEncryptColumnMeta> visitInsertColumns(String schema, String tableName, List<SQLExpr> columns, SQLInsertStatement.ValuesClause vc, SQLInsertStatement x, int valueIndex, DataEncryptConfig cfg) {
		var values = vc.getValues();
		var columnMetas = new ArrayList<DataEncryptColumnMeta>();
		for (int i = 0; i < columns.size(); i++) {
			var col = this.getColumn(columns.get(i));
			var meta = visitInsertColumn(schema, tableName, col, i, values, cfg);
			if (meta != null) {
                meta.setSqlItemIndex(i);
				columnMetas.add(meta);
			}
		}
		return columnMetas;
	}

	@Override
	public boolean visit(SQLSelectStatement x) {
		if (!canVisitStatement(x)) {
			return super.visit(x);
		}
		var flag = super.visit(x);
		// Checked after the base walk fills getTables: joins and other multi-table selects are
		// flagged not rewritable, overriding rewritable marks that conditions set during the walk.
		if (this.getTables().size() > 1) {
			stat.setSkipRewrite(true);
			stat.setRewritable(false);
		}
		return flag;
	}

	@Override
	public boolean visit(SQLSelectQueryBlock queryBlock) {
		// Once skipRewrite is set, later blocks are walked without their comments being read.
		if (stat.isSkipRewrite()) {
			return super.visit(queryBlock);
		}
		// A SKIP_SQL_REWRITE hint on one query block sets skipRewrite on the shared stat, so
		// conditions visited after it, in this block and in later ones, are not rewritten.
		var obj = queryBlock.getAttribute("rowFormat.before_comment");
		if (obj != null && obj.toString().toUpperCase().contains("SKIP_SQL_REWRITE")) {
			stat.setSkipRewrite(true);
			return super.visit(queryBlock);
		}
		return super.visit(queryBlock);
	}

	@Override
	public boolean visit(SQLInListExpr x) {
		if (stat.isSkipRewrite()) {
			return super.visit(x);
		}
		// Only col IN (...) on a resolvable, encrypted column is handled.
		var col = this.getColumn(x.getExpr());
		if (col == null) {
			return super.visit(x);
		}
		var tableName = resolveName(col.getTable());
		var columnName = resolveName(col.getName());
		var dataEncryptor = getColumnEncryptor(tableName, columnName);
		if (dataEncryptor == null) {
			return super.visit(x);
		}
		// Set even when the list holds no string literal or placeholder.
		stat.setRewritable(true);
		// One meta serves every item of the list, so all placeholders in the list map to it.
		var meta = new DataEncryptColumnMeta(stat.getDsName(), null, tableName, columnName);
		meta.setEncryptorName(dataEncryptor.getName());
		List<SQLExpr> list = x.getTargetList();
		for (var itemExpr : list) {
			if (itemExpr instanceof SQLCharExpr charItem) {
				// String literals in the IN list are encrypted in place. Parameters in the list
				// are recorded for encryption.
				charItem.setText(dataEncryptor.encrypt(charItem.getText(), meta));
			} else if (itemExpr instanceof SQLVariantRefExpr variantRefExpr) {
				stat.getEncryptParameters().put(variantRefExpr.getIndex(), meta);
			}
		}
		return super.visit(x);
	}

	/**
	 * Fetches the data-source config on each call and asks it for the column's encryptor; null
	 * means the column is not encrypted.
	 */
	private DataEncryptor getColumnEncryptor(String tableName, String columnName) {
		var dsConfig = DataEncryptContext.getDsConfig(dsName);
		return dsConfig.getColumnEncryptor(tableName, columnName);
	}

	@Override
	public boolean visit(SQLBinaryOpExpr x) {
		// Once skipRewrite is set by a hint or a call statement, every comparison gets only the
		// base visit.
		if (stat.isSkipRewrite()) {
			return super.visit(x);
		}
		// 统一走比较的逻辑处理，在visitCondition
		if (x.getLeft() instanceof SQLIdentifierExpr) {
			// Only a plain or qualified column on the left is considered; a comparison with the
			// column on the right goes to the base visitor unchanged.
			TableStat.Column col = this.getColumn(x.getLeft());
			if (col == null) {
				return super.visit(x);
			}
			this.visitCondition(x, col);
		} else if (x.getLeft() instanceof SQLPropertyExpr) {
			TableStat.Column col = this.getColumn(x.getLeft());
			if (col == null) {
				return super.visit(x);
			}
			this.visitCondition(x, col);
		}
		// The base visit runs in every case, so nested expressions are still walked.
		return super.visit(x);
	}

	/**
	 * Marks the statement rewritable and builds a meta for the compared value, encrypting a
	 * literal right side in place.
	 */
	private void visitCondition(SQLBinaryOpExpr x, TableStat.Column col) {
		SQLBinaryOperator oper = x.getOperator();
		// 只处理相等与不等的比较操作，其他的不处理
		if (!SQLBinaryOperator.Equality.equals(oper)
				&& !SQLBinaryOperator.NotEqual.equals(oper)
				&& !SQLBinaryOperator.LessThanOrGreater.equals(oper)) {
			return;
		}
		if (stat.isSkipRewrite()) {
			return;
		}
		String tableName = resolveName(col.getTable());
		String columnName = resolveName(col.getName());
		DataEncryptor encryptor = getColumnEncryptor(tableName, columnName);
		if (encryptor == null) {
			return;
		}
		stat.setRewritable(true);
		DataEncryptColumnMeta meta = new DataEncryptColumnMeta(stat.getDsName(), null, tableName, columnName);
		meta.setEncryptorName(encryptor.getName());
		// The clone is taken before the literal is encrypted below, so the meta keeps the plain
		// value; encrypting first would leave the ciphertext in the meta.
		meta.setSqlExpr(x.getRight().clone());
		if (x.getRight() instanceof SQLVariantRefExpr variantRefExpr) {
			stat.getEncryptParameters().put(variantRefExpr.getIndex(), meta);
		}
		// A string literal on the right is replaced by its encrypted text; other right sides, such
		// as numbers or functions, are left as written.
		if (x.getRight() instanceof SQLCharExpr charExpr) {
			var encrypted = encryptor.encrypt(charExpr.getText(), meta);
			charExpr.setText(encrypted);
		}
	}

}
