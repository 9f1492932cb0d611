package eu.obsavo.datahandler.hive.analyze;

/**
 * Modifies the HiveQL statement before execution.
 *
 */
public interface StatementInterceptor {

    /**
     * Modifies the statement passed in parameters specifically.
     *
     * @param statement original HiveQL statement
     * @return modified HiveQL statement
     */
    String modifyStatement(String statement);

    /**
     * Returns the same statement as it was passed in.
     */
    static String originalStatement(String statement) {
        // Identity; usable where an interceptor that changes nothing is needed.
        return statement;
    }

}
