package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;

/**
 * Names of the Obsavo functions and the text of their calls.
 */
public final class UDFUtils {

    private UDFUtils() {
    }

    /**
     * The name the function is registered under in Hive (before the prefix and postfix the
     * client adds): the name of its {@link Description}, or its local name when it has none.
     * For example GenericUDAFPivotSum gives "pivot_collect_sum".
     */
    public static String getPublicName(Class<?> clazz) {
        Description description = clazz.getAnnotation(Description.class);
        return description != null ? description.name() : getLocalName(clazz);
    }

    /**
     * The name taken from the class itself: the simple name without its GenericUDF, GenericUDAF or
     * GenericUDTF prefix, in lower case with an underscore before each inner capital. For example
     * GenericUDFWhich gives "which" and GenericUDTFCreatePivotTable gives "create_pivot_table".
     */
    public static String getLocalName(Class<?> clazz) {
        String name = clazz.getSimpleName().replaceFirst("^GenericUD(A|T)?F", "");
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /**
     * The call of a function: its name and the arguments separated by commas in parentheses, for
     * example ("nth", "1", "a") gives "nth(1,a)".
     */
    public static String getFuctionString(String functionName, String... arguments) {
        return functionName + "(" + String.join(",", arguments) + ")";
    }
}
