/*
 * Plain holder of one column's name, SQL type name and size figures, filled through its setters
 * and read through its getters; it checks nothing.
 */
package com.ixdetor.linkoopdb.jdbc.tools;

/**
 * column definition, as queryColumnTypeSql selects it, for createTableFiledSql
 */
public class FieldMeta {

    private String  columnName;

    private String  dataType;

    /**
     * Boxed, so a size that was never given stays null rather than 0.
     */
    private Integer length;

    private Integer precision;

    private Integer scale;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
