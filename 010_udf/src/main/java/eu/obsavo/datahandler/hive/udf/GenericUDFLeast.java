/*
 * Computes the minimum of two or more numeric columns as a double, mirroring greatest. It uses the
 * same shared argument check with a minimum of two. Its loop converts each argument through the
 * inspector at its position and folds it into a running minimum.
 */
package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

/**
 * least(x1, x2, ...) - the smallest of the numbers as a double, NULL if any of them is NULL.
 */
@UDFType(deterministic = true)
@Description(name = "least", value = "_FUNC_(x1, x2, ...) - Returns the least of the numbers, or NULL if any of them is NULL.")
public class GenericUDFLeast extends GenericUDF implements ObsavoUDF {
    private transient PrimitiveObjectInspector[] argumentOIs;
    private final DoubleWritable result = new DoubleWritable();

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        argumentOIs = GenericUDFMaxIndex.checkNumericArguments(arguments, 2, "least");
        return PrimitiveObjectInspectorFactory.writableDoubleObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        // Positive infinity is the identity of min: for least(3, 7.5, -2) the running value goes
        // +inf, 3, 3, -2 and the result is -2.0.
        double least = Double.POSITIVE_INFINITY;
        for (int i = 0; i < arguments.length; i++) {
            Object value = arguments[i].get();
            if (value == null) {
                // The first NULL ends the loop, so no later argument is read and the result is
                // NULL.
                return null;
            }
            // A NaN value makes the result NaN, as Math.min returns NaN when either operand is
            // NaN.
            least = Math.min(least, PrimitiveObjectInspectorUtils.getDouble(value, argumentOIs[i]));
        }
        result.set(least);
        return result;
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFLeast.class);
    }
}
