/*
 * Parameter keys, each carrying the value type ParameterTransferObject enforces on set and uses
 * when parsing JSON; the counts are Integer, while RANGE and OFFSET are Double.
 */
package eu.obsavo.transfer.parameter;

public enum GenerateDataParameter implements ParameterTransferObject.ParameterKey {
    // GenerateData
    OUTPUT_FORMAT(String.class),
    OUTPUT_DIR(String.class),
    EX_DIR(String.class),
    NR_OF_EXAMPLES(Integer.class),
    NR_OF_ATTRS(Integer.class),
    LABELGEN_FUNCTION(String.class),
    RANGE(Double.class),
    OFFSET(Double.class),
    NUMBER_OF_PARTITIONS(Integer.class)
    ;

    private final Class<?> type;

    GenerateDataParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }

}
