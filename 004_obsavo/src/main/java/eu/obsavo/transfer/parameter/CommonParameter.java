/*
 * Parameter keys, each bound at construction to the Java type that ParameterTransferObject checks
 * and parses its value against; array-valued keys use wrapper element types such as Boolean[].
 */
package eu.obsavo.transfer.parameter;

public enum CommonParameter implements ParameterTransferObject.ParameterKey {
    // Common parameters
    SPARK_VERSION(String.class),
    INPUT_DIR(String.class),
    MODEL_OUTPUT_DIR(String.class),
    EXAMPLE_SET_OUTPUT_DIR(String.class),
    INPUT_FORMAT(String.class),
    FIELD_SEPARATOR(String.class),
    NULL_STRING(String.class),
    COLUMN_NAMES(String[].class),
    IS_NOMINAL(Boolean[].class),
    IS_FEATURE(Boolean[].class),
    LABEL_INDEX(Integer.class),
    NEGATIVE_VALUES(String[].class),
    POSITIVE_VALUES(String[].class),
    ;

    public enum FileFormat {
        TEXTFILE, PARQUET;

        /**
         * Matches the exact, case-sensitive constant name: null gives null, "PARQUET" gives
         * PARQUET, and "parquet" or any other text throws IllegalArgumentException.
         */
        public static FileFormat getByName(String name) {
            if (name == null) return null;
            for (FileFormat ff : values()) {
                if (ff.name().equals(name)) {
                    return ff;
                }
            }
            throw new IllegalArgumentException("Unknown file format: " + name);
        }
    }

    private final Class<?> type;

    CommonParameter(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return this.type;
    }
}
