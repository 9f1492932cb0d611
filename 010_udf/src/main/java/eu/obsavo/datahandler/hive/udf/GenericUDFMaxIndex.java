/*
 * Finds the 0-based position of the largest non-NULL numeric argument, and also holds the argument
 * check that greatest and least share. initialize requires at least one numeric argument. evaluate
 * converts each non-NULL value to a double through the inspector at its position and keeps the
 * best position so far. It returns NULL when no value is present.
 */
package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.IntWritable;

/**
 * max_index(x0, x1, ...) - the position (from 0, as in which and nth) of the largest number, the
 * first one on a tie; NULL values are skipped, NULL if all are NULL. For example the index of the
 * largest confidence: nth(max_index(c0, c1), 'no', 'yes') is the predicted class.
 */
@UDFType(deterministic = true)
@Description(name = "max_index", value = "_FUNC_(x0, x1, ...) - Returns the index (from 0) of the greatest non-NULL number.")
public class GenericUDFMaxIndex extends GenericUDF implements ObsavoUDF {
    private transient PrimitiveObjectInspector[] argumentOIs;
    private final IntWritable result = new IntWritable();

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        argumentOIs = checkNumericArguments(arguments, 1, "max_index");
        return PrimitiveObjectInspectorFactory.writableIntObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        // -1 marks that no non-NULL value has been seen yet. The 0 in max is only a placeholder:
        // the maxIndex < 0 test makes the first non-NULL value always replace it, so inputs that
        // are all negative still get an index.
        int maxIndex = -1;
        double max = 0;
        for (int i = 0; i < arguments.length; i++) {
            Object value = arguments[i].get();
            if (value != null) {
                double d = PrimitiveObjectInspectorUtils.getDouble(value, argumentOIs[i]);
                // Strict > keeps the earlier position on a tie: max_index(NULL, 0.2, 0.7, 0.7)
                // skips position 0, takes 1, then 2, keeps 2 at the tie and returns 2.
                if (maxIndex < 0 || d > max) {
                    maxIndex = i;
                    max = d;
                }
            }
        }
        if (maxIndex < 0) {
            return null;
        }
        result.set(maxIndex);
        return result;
    }

    /**
     * Checks that there are at least {@code minArguments} arguments and all are numbers (also used
     * by greatest and least).
     */
    static PrimitiveObjectInspector[] checkNumericArguments(ObjectInspector[] arguments, int minArguments, String function)
            throws UDFArgumentException {
        if (arguments.length < minArguments) {
            throw new UDFArgumentLengthException("The function " + function + " needs at least " + minArguments + " arguments.");
        }
        // Index-aligned with the arguments, so callers convert arguments[i] with argumentOIs[i].
        PrimitiveObjectInspector[] argumentOIs = new PrimitiveObjectInspector[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // The category test runs first, so the cast in the grouping test only ever sees
            // primitive inspectors. Strings and booleans fall outside the numeric group and are
            // rejected, while the other number types pass.
            if (arguments[i].getCategory() != ObjectInspector.Category.PRIMITIVE
                    || PrimitiveObjectInspectorUtils.getPrimitiveGrouping(((PrimitiveObjectInspector) arguments[i]).getPrimitiveCategory())
                    != PrimitiveObjectInspectorUtils.PrimitiveGrouping.NUMERIC_GROUP) {
                throw new UDFArgumentTypeException(i, function + " only takes numbers, got " + arguments[i].getTypeName());
            }
            argumentOIs[i] = (PrimitiveObjectInspector) arguments[i];
        }
        return argumentOIs;
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFMaxIndex.class);
    }
}
