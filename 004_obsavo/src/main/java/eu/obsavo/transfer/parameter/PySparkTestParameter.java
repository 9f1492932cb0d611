/*
 * Key set whose single constant has its value type fixed to String[] by getType.
 */
package eu.obsavo.transfer.parameter;

public enum PySparkTestParameter implements ParameterTransferObject.ParameterKey {
    SEARCH_PATH,
    ;

    @Override
    public Class<?> getType() {
        return String[].class;
    }
}
