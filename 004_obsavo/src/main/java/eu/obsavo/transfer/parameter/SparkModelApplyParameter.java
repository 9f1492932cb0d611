package eu.obsavo.transfer.parameter;

public enum SparkModelApplyParameter implements ParameterTransferObject.ParameterKey {
    // Model apply in Spark SQL
    DEFAULT_DB(String.class), // Hive database the tables are in
    INPUT_TABLE(String.class), // table with the examples to score
    OUTPUT_TABLE(String.class), // table the scored examples are written to
    OUTPUT_TABLE_FORMAT(String.class), // Spark data source name of the output table's format (e.g. parquet, text)
    EXCEPTION_DIRECTORY(String.class), // where a failed job leaves its exception for the client
    QUERY(String.class) // the apply query, reading the input as spark_apply_model_input
    ;

    private final Class<?> type;

    SparkModelApplyParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }
}
