/*
 * Builds SQL text for moving a table through an external CSV location: metadata queries against
 * INFORMATION_SCHEMA system views, a column list with an optional primary key, CREATE EXTERNAL
 * TABLE statements, and DROP TABLE. Only the schema and table values in the two metadata queries
 * pass through escapeLiteral. Identifiers, paths, delimiters and type text everywhere else are
 * inserted verbatim.
 */
package com.ixdetor.linkoopdb.jdbc.tools.util;

import com.ixdetor.linkoopdb.jdbc.tools.FieldMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * table util for create table
 */
public class TableUtil {

    /**
     * query table columns definition
     */
    public static String queryColumnTypeSql(String schema, String table) {

        // Selects name, octet length, type name, size, decimal digits, nullability and default for
        // each column of the given table.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("SELECT COLUMN_NAME,CHAR_OCTET_LENGTH, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS,IS_NULLABLE,COLUMN_DEF");
        stringBuilder.append(" FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS ");
        stringBuilder.append(" WHERE TABLE_SCHEM='");
        // Quotes are doubled, so a schema value a'b becomes the literal 'a''b'.
        stringBuilder.append(escapeLiteral(schema));
        stringBuilder.append("' AND TABLE_NAME='");
        stringBuilder.append(escapeLiteral(table));
        stringBuilder.append("'");

        return stringBuilder.toString();
    }

    /**
     * Returns one COLUMN_NAME row per key column of the table. Both values go through
     * escapeLiteral, like the column query.
     */
    public static String queryTablePrimaryKey(String schema, String table) {

        String sql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS WHERE " + "TABLE_SCHEM = '"
                + escapeLiteral(schema) + "' AND TABLE_NAME='" + escapeLiteral(table) + "'";

        return sql;
    }

    /**
     * escape a value for use inside a single-quoted SQL string literal
     */
    private static String escapeLiteral(String value) {
        // Null passes through, and the callers' builders and concatenation then append it as the
        // text null, giving TABLE_SCHEM='null'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * crate external table
     */
    public static String createExternalTableSql(String columnSql, String filePath, boolean isSkipCsvHeader, String delimiter) {
        // Output of createTableFiledSql fits columnSql. For example, columnSql s.t(a INT), path
        // /p, header true and delimiter , give CREATE EXTERNAL TABLE s.t(a INT) LOCATION ('/p')
        // FORMAT 'csv' (DELIMITER ',' header 'true');
        StringBuilder externalTableSql = new StringBuilder();

        externalTableSql.append("CREATE EXTERNAL TABLE")
                .append(" ")
                .append(columnSql)
                .append(" ")
                .append("LOCATION")
                .append(" ")
                .append("(")
                .append("'")
                .append(filePath)
                .append("'")
                .append(")")
                .append(" ")
                .append("FORMAT")
                .append(" ")
                .append("'")
                .append("csv")
                .append("'")
                .append(" ")
                .append("(")
                .append("DELIMITER")
                .append(" ")
                .append("'")
                .append(delimiter)
                .append("'")
                .append(" header '")
                .append(isSkipCsvHeader)
                .append("'")
                .append(")")
                .append(";");

        return externalTableSql.toString();

    }

    /**
     * create external table
     */
    public static String createExternalTableForLocation(String externalTableDefine, String filePath,
                                                        boolean isSkipCsvHeader, String delimiter, char escape, char quote) {
        // No separator is added after externalTableDefine, so it has to end in a space or ')'
        // before LOCATION. For example, escape \ and quote " give ESCAPE '\' QUOTE '"' inside the
        // options.
        StringBuilder externalTableSql = new StringBuilder();

        externalTableSql.append(externalTableDefine)
                .append("LOCATION")
                .append(" ")
                .append("(")
                .append("'")
                .append(filePath)
                .append("'")
                .append(")")
                .append(" ")
                .append("FORMAT")
                .append(" ")
                .append("'")
                .append("csv")
                .append("'")
                .append(" ")
                .append("(")
                .append("DELIMITER")
                .append(" ")
                .append("'")
                .append(delimiter)
                .append("'")
                .append(" ESCAPE ")
                .append("'" + escape + "'")
                .append(" QUOTE ")
                .append("'" + quote + "'")
                .append(" header '")
                .append(isSkipCsvHeader)
                .append("'")
                .append(")")
                .append(";");

        return externalTableSql.toString();

    }

    /**
     * create table defner
     */
    public static String createTableFiledSql(String schema, String tableName, String exTableName,
                                             List<FieldMeta> fieldMetaList, List<String> primaryList) {

        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder createSql = new StringBuilder();
        // The text starts as schema.exTableName( and the column definitions follow.
        createSql.append(schema).append(".").append(exTableName).append("(");

        List<String> columnList = new ArrayList<>();

        // A null or empty metadata list gives null instead of a statement, so callers have to
        // check the result before executing it.
        if (null == fieldMetaList || fieldMetaList.size() == 0) {
            return null;
        }

        for (FieldMeta fieldMeta : fieldMetaList) {
            StringBuilder columnSql = new StringBuilder();

            String columnName = fieldMeta.getColumnName();
            String columnType = fieldMeta.getDataType();

            columnSql.append(columnName).append(" ").append(columnType);

            // A positive length adds " (n)", and precision then adds its own group. Precision 10
            // and scale 2 with no length give price DECIMAL(10,2).
            if (null != fieldMeta.getLength() && fieldMeta.getLength() > 0) {
                columnSql.append(" (").append(fieldMeta.getLength()).append(")");
            }

            if (null != fieldMeta.getPrecision() && null != fieldMeta.getScale()) {
                columnSql.append("(")
                        .append(fieldMeta.getPrecision())
                        .append(",")
                        .append(fieldMeta.getScale())
                        .append(")");
            } else if (null != fieldMeta.getPrecision()) {
                // Precision without scale gives, for example, c NUMERIC(5) followed by a trailing
                // space.
                columnSql.append("(").append(fieldMeta.getPrecision()).append(") ");
            }

            columnList.add(columnSql.toString());
        }

        // Columns a INT and b VARCHAR (20) join as a INT,b VARCHAR (20).
        createSql.append(joinStr(columnList, ","));

        StringBuilder primarySql = new StringBuilder();
        // Key columns id and k add ", PRIMARY KEY (id,k)". The ")" here closes the key list, and
        // the line after closes the column list.
        if (null != primaryList && primaryList.size() > 0) {
            primarySql.append(" PRIMARY KEY ").append("(");
            primarySql.append(joinStr(primaryList, ","));
            createSql.append(",").append(primarySql).append(")");
        }

        // A single column a INT with key a gives s.t(a INT, PRIMARY KEY (a)).
        createSql.append(")");

        return createSql.toString();
    }

    /**
     * join collection string
     */
    private static String joinStr(List<String> strList, String separator) {
        // Adds the separator after every item except the last by comparing the pre-incremented i
        // with the size. An empty list gives an empty string.
        StringBuilder builder = new StringBuilder();
        int i = 0;
        int max = strList.size();

        for (String item : strList) {
            if (++i < max) {
                builder.append(item);
                builder.append(separator);
            } else {
                builder.append(item);
            }
        }

        return builder.toString();
    }

    /**
     * drop table sql
     */
    public static String dropTableSql(String schema, String table) {
        StringBuilder droptableSql = new StringBuilder();

        // Names are unquoted, so schema s and table t give drop table s.t.
        droptableSql.append("drop table").append(" ").append(schema).append(".").append(table);

        return droptableSql.toString();
    }
}
