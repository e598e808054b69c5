/*
 * Describes one encrypted column by its database, schema, table and column, plus the encryptor
 * name and the SQL expression bound to it.
 */
package plus.application.plugins.druid.core;

import com.alibaba.druid.sql.ast.SQLExpr;

import lombok.Data;

@Data
public class DataEncryptColumnMeta {
    private String databaseName;
    private String schemaName;
    private String tableName;
    private String columnName;
    private String encryptorName;
    private SQLExpr sqlExpr;
    // 【仅用于插入类或更新类语句】SQL列位置：从左到右，索引的起始位置为0
    private Integer sqlItemIndex;

    /**
     * Only the location is set here; the encryptor name, expression and item index stay null until
     * set.
     */
    public DataEncryptColumnMeta(String databaseName, String schemaName, String tableName, String columnName) {
        this.databaseName = databaseName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columnName = columnName;
    }
}
