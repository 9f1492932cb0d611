/*
 * Picks one of several values by a numeric position. initialize checks that the first argument is
 * a number and runs the inspector of every value through a ReturnObjectInspectorResolver to find
 * one common result type. evaluate reads the position and, only when it is in range, reads that
 * single value and converts it to the common type.
 */
package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFUtils;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

/**
 * The counterpart of which: nth(n, v0, v1, ..., vk) returns vn (n counted from 0), or NULL if n is
 * NULL or out of range. So nth(which(x, a, b), a, b) gives back x when it is a or b. The values
 * are converted to one common type.
 */
@UDFType(deterministic = true)
@Description(name = "nth", value = "_FUNC_(n, v0, v1, ...) - Returns the n-th value of v0, v1, ... counted from 0, "
        + "or NULL if there is no such value.")
public class GenericUDFNth extends GenericUDF implements ObsavoUDF {
    private transient PrimitiveObjectInspector indexOI;
    /**
     * Holds all arguments with the position at 0, so value n sits at n + 1.
     */
    private transient ObjectInspector[] argumentOIs;
    private transient GenericUDFUtils.ReturnObjectInspectorResolver returnOIResolver;

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length < 2) {
            throw new UDFArgumentLengthException("The function nth(n, v0, ...) needs at least two arguments.");
        }
        if (arguments[0].getCategory() != ObjectInspector.Category.PRIMITIVE
                || PrimitiveObjectInspectorUtils.getPrimitiveGrouping(((PrimitiveObjectInspector) arguments[0]).getPrimitiveCategory())
                != PrimitiveObjectInspectorUtils.PrimitiveGrouping.NUMERIC_GROUP) {
            throw new UDFArgumentTypeException(0, "The first argument of nth should be a number, got " + arguments[0].getTypeName());
        }
        indexOI = (PrimitiveObjectInspector) arguments[0];
        argumentOIs = arguments;
        // The true argument lets the resolver unify differing types by conversion instead of
        // requiring them to match exactly.
        returnOIResolver = new GenericUDFUtils.ReturnObjectInspectorResolver(true);
        for (int i = 1; i < arguments.length; i++) {
            // update returns false when the type of a value cannot be joined with the common type
            // found so far, and the error then points at that argument.
            if (!returnOIResolver.update(arguments[i])) {
                throw new UDFArgumentTypeException(i, "The values of nth should have a common type, but "
                        + arguments[i].getTypeName() + " does not fit " + returnOIResolver.get().getTypeName());
            }
        }
        return returnOIResolver.get();
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        Object index = arguments[0].get();
        if (index == null) {
            return null;
        }
        int n = PrimitiveObjectInspectorUtils.getInt(index, indexOI);
        // arguments.length - 1 is the number of values. nth(2, 'a', 'b', 'c') has four arguments,
        // 2 < 3 passes and 'c' comes from arguments[3]. With n = 3 or n = -1 the result is NULL.
        if (n < 0 || n >= arguments.length - 1) {
            return null;
        }
        // Only the chosen value is read; the other value arguments are never fetched.
        return returnOIResolver.convertIfNecessary(arguments[n + 1].get(), argumentOIs[n + 1]);
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFNth.class);
    }
}
