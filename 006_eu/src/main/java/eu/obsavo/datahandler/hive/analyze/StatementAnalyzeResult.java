/*
 * Holds what CreateTableStatementInterceptor.analyzeStatement found in one HiveQL statement:
 * whether it is a CREATE TABLE, which of EXTERNAL, a location and table properties appear, whether
 * the transactional and external.table.purge keys are set, and two absolute character offsets for
 * splicing text. No setters exist, so a result does not change once built. modifyStatement reads
 * the flags to choose between returning the text as is, inserting a whole TBLPROPERTIES clause
 * after the location path, or inserting only the missing keys.
 */
package eu.obsavo.datahandler.hive.analyze;

import java.util.Objects;

class StatementAnalyzeResult {

    /**
     * Returned when parsing fails or no TOK_CREATETABLE node is found; with createTable false,
     * modifyStatement returns the statement untouched and the zero offsets are never read.
     */
    static final StatementAnalyzeResult NOT_CREATE_TABLE = new StatementAnalyzeResult(false, false, false, false,
            false, false, 0, 0);

    private boolean createTable, external, location, tableProperties, transactionalProperty, externalPurgeProperty;
    /**
     * Offset just past the location path literal, where a full TBLPROPERTIES clause goes when none
     * exists; 0 when no path was recorded.
     */
    private int locationPathEndPosition;
    /**
     * Offset of the first property key; missing keys are inserted before it, so each injected pair
     * ends with a comma.
     */
    private int tablePropertiesPosition;

    StatementAnalyzeResult(boolean createTable, boolean external, boolean location, boolean tableProperties, boolean transactionalProperty, boolean externalPurgeProperty, int locationKeywordPosition, int tablePropertiesPosition) {
        this.createTable = createTable;
        this.external = external;
        this.location = location;
        this.tableProperties = tableProperties;
        this.transactionalProperty = transactionalProperty;
        this.externalPurgeProperty = externalPurgeProperty;
        this.locationPathEndPosition = locationKeywordPosition;
        this.tablePropertiesPosition = tablePropertiesPosition;
    }

    public boolean isCreateTable() {
        return createTable;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isLocation() {
        return location;
    }

    public boolean isTableProperties() {
        return tableProperties;
    }

    public boolean isTransactionalProperty() {
        return transactionalProperty;
    }

    public boolean isExternalPurgeProperty() {
        return externalPurgeProperty;
    }

    public int getLocationPathEndPosition() {
        return locationPathEndPosition;
    }

    public int getTablePropertiesPosition() {
        return tablePropertiesPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StatementAnalyzeResult that = (StatementAnalyzeResult) o;
        // Objects.equals boxes the int offsets but compares them by value, so results match only
        // when every flag and both offsets agree.
        return createTable == that.createTable &&
                external == that.external &&
                location == that.location &&
                tableProperties == that.tableProperties &&
                transactionalProperty == that.transactionalProperty &&
                externalPurgeProperty == that.externalPurgeProperty &&
                Objects.equals(locationPathEndPosition, that.locationPathEndPosition) &&
                Objects.equals(tablePropertiesPosition, that.tablePropertiesPosition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(createTable, external, location, tableProperties, transactionalProperty, externalPurgeProperty, locationPathEndPosition, tablePropertiesPosition);
    }

    @Override
    public String toString() {
        return "StatementAnalyzeResult{" +
                "createTable=" + createTable +
                ", external=" + external +
                ", location=" + location +
                ", tableProperties=" + tableProperties +
                ", transactionalProperty=" + transactionalProperty +
                ", externalPurgeProperty=" + externalPurgeProperty +
                ", locationKeywordPosition=" + locationPathEndPosition +
                ", tablePropertiesPosition=" + tablePropertiesPosition +
                '}';
    }
}
