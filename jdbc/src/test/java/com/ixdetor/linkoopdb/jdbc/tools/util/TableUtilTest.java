/*
 * Compares the SQL that TableUtil builds from schema names, table names and FieldMeta lists with
 * exact expected text, spacing included, so any change in the builders' formatting fails here.
 */
package com.ixdetor.linkoopdb.jdbc.tools.util;

import com.ixdetor.linkoopdb.jdbc.tools.FieldMeta;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * SQL that TableUtil builds
 */
public class TableUtilTest {

    private static FieldMeta field(String name, String type, Integer length, Integer precision, Integer scale) {
        FieldMeta fieldMeta = new FieldMeta();
        fieldMeta.setColumnName(name);
        fieldMeta.setDataType(type);
        fieldMeta.setLength(length);
        fieldMeta.setPrecision(precision);
        fieldMeta.setScale(scale);
        return fieldMeta;
    }

    @Test
    public void metadataQueriesEscapeQuotes() {
        // A single quote in a name must be doubled inside the SQL literal: o't becomes 'o''t'.
        assertEquals("SELECT COLUMN_NAME,CHAR_OCTET_LENGTH, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS,IS_NULLABLE,"
                + "COLUMN_DEF FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS  WHERE TABLE_SCHEM='s' AND TABLE_NAME='o''t'",
                TableUtil.queryColumnTypeSql("s", "o't"));
        assertEquals("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS WHERE TABLE_SCHEM = 's' "
                + "AND TABLE_NAME='o''t'", TableUtil.queryTablePrimaryKey("s", "o't"));
    }

    @Test
    public void createTableAndExternalTableSql() {
        // One column per sizing case: VARCHAR with a length, DECIMAL with precision and scale,
        // TIMESTAMP with precision only, and INTEGER, whose length of 0 adds no size.
        List<FieldMeta> fields = Arrays.asList(field("c1", "VARCHAR", 10, null, null),
                field("c2", "DECIMAL", null, 10, 2), field("c3", "TIMESTAMP", null, 6, null),
                field("c4", "INTEGER", 0, null, null));
        // The expected text starts with the third argument, ex, not the table name t, and keeps
        // the builder's uneven spaces, such as VARCHAR (10) and TIMESTAMP(6) followed by a space.
        String columns = "s.ex(c1 VARCHAR (10),c2 DECIMAL(10,2),c3 TIMESTAMP(6) ,c4 INTEGER";

        assertEquals(columns + ")", TableUtil.createTableFiledSql("s", "t", "ex", fields, null));
        String withKeys = TableUtil.createTableFiledSql("s", "t", "ex", fields, Arrays.asList("c1", "c2"));
        assertEquals(columns + ", PRIMARY KEY (c1,c2))", withKeys);
        // An empty field list gives null rather than a statement.
        assertNull(TableUtil.createTableFiledSql("s", "t", "ex", Collections.<FieldMeta>emptyList(), null));

        // The boolean becomes header 'true' or 'false'; createExternalTableForLocation also adds
        // ESCAPE and QUOTE from its two chars.
        assertEquals("CREATE EXTERNAL TABLE " + withKeys + " LOCATION ('ldbdist://h:1/f.csv') FORMAT 'csv' "
                + "(DELIMITER ',' header 'true');",
                TableUtil.createExternalTableSql(withKeys, "ldbdist://h:1/f.csv", true, ","));
        assertEquals("CREATE EXTERNAL TABLE " + withKeys + " LOCATION ('ldbdist://h:1/f.csv') FORMAT 'csv' "
                + "(DELIMITER '|' ESCAPE '\\' QUOTE '\"' header 'false');",
                TableUtil.createExternalTableForLocation("CREATE EXTERNAL TABLE " + withKeys + " ",
                        "ldbdist://h:1/f.csv", false, "|", '\\', '"'));
        assertEquals("drop table s.t", TableUtil.dropTableSql("s", "t"));
    }
}
