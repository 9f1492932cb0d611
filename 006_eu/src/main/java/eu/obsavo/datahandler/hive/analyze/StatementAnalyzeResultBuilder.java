/*
 * Gathers the findings of CreateTableStatementInterceptor.analyzeStatement one step at a time and
 * turns them into a StatementAnalyzeResult. The analyzer starts from createTable(), then sets the
 * external and location flags. It sets the offsets and property flags only when the matching part
 * is found, and anything never set stays false or 0.
 */
package eu.obsavo.datahandler.hive.analyze;

/**
 * Builder for {@link StatementAnalyzeResult}.
 */
class StatementAnalyzeResultBuilder {

    /**
     * With these defaults, a builder made by the plain constructor yields a result whose
     * createTable is false.
     */
    private boolean createTable = false, external = false, location = false, tableProperties = false,
            transactionalProperty = false, externalPurgeProperty = false;

    private int locationPathEndPosition, tablePropertiesPosition;

    public StatementAnalyzeResultBuilder setExternal(boolean external) {
        this.external = external;
        return this;
    }

    public StatementAnalyzeResultBuilder setLocation(boolean location) {
        this.location = location;
        return this;
    }

    public StatementAnalyzeResultBuilder setTableProperties(boolean tableProperties) {
        this.tableProperties = tableProperties;
        return this;
    }

    public StatementAnalyzeResultBuilder setTransactionalProperty(boolean transactionalProperty) {
        this.transactionalProperty = transactionalProperty;
        return this;
    }

    public StatementAnalyzeResultBuilder setExternalPurgeProperty(boolean externalPurgeProperty) {
        this.externalPurgeProperty = externalPurgeProperty;
        return this;
    }

    public StatementAnalyzeResultBuilder setLocationPathEndPosition(int position) {
        locationPathEndPosition = position;
        return this;
    }

    public StatementAnalyzeResultBuilder setTablePropertiesPosition(int position) {
        tablePropertiesPosition = position;
        return this;
    }

    /**
     * The only way to set createTable to true.
     */
    public static StatementAnalyzeResultBuilder createTable() {
        StatementAnalyzeResultBuilder builder = new StatementAnalyzeResultBuilder();
        builder.createTable = true;
        return builder;
    }

    /**
     * Copies the current values without checks; later setters do not change results already built.
     */
    public StatementAnalyzeResult build() {
        return new StatementAnalyzeResult(createTable, external, location, tableProperties, transactionalProperty,
                externalPurgeProperty, locationPathEndPosition, tablePropertiesPosition);
    }
}
