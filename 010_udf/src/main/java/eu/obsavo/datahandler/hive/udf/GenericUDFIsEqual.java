/*
 * Compares two values as doubles, with a tolerance that grows with their size. initialize takes
 * exactly two arguments of any primitive type, not only numbers, and each value is converted
 * through getDouble with its own inspector. evaluate settles the NULL cases before any conversion
 * and always returns the one reused BooleanWritable.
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
import org.apache.hadoop.io.BooleanWritable;

/**
 * Numeric equality for real values, where "=" fails on rounding: is_equal(a, b) is true when a
 * and b differ by less than a relative {@link #EPSILON} (absolute below 1). It never returns
 * NULL: two NULLs are equal, a NULL and a value are not, so NOT is_equal(label, prediction)
 * keeps the rows where exactly one side is missing.
 */
@UDFType(deterministic = true)
@Description(name = "is_equal", value = "_FUNC_(a, b) - Returns true if the numbers a and b are equal up to a small rounding error, "
        + "or both are NULL.")
public class GenericUDFIsEqual extends GenericUDF implements ObsavoUDF {

    /**
     * Relative tolerance: it is multiplied by the larger magnitude of the two values, and that
     * magnitude is never taken below 1.
     */
    public static final double EPSILON = 1e-10;

    private transient PrimitiveObjectInspector[] argumentOIs;
    private final BooleanWritable result = new BooleanWritable();

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 2) {
            throw new UDFArgumentLengthException("The function is_equal(a, b) needs exactly two arguments.");
        }
        argumentOIs = new PrimitiveObjectInspector[2];
        for (int i = 0; i < 2; i++) {
            if (arguments[i].getCategory() != ObjectInspector.Category.PRIMITIVE) {
                throw new UDFArgumentTypeException(i, "is_equal only takes primitive types, got " + arguments[i].getTypeName());
            }
            argumentOIs[i] = (PrimitiveObjectInspector) arguments[i];
        }
        return PrimitiveObjectInspectorFactory.writableBooleanObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        Object a = arguments[0].get();
        Object b = arguments[1].get();
        if (a == null || b == null) {
            result.set(a == null && b == null);
            return result;
        }
        double x = PrimitiveObjectInspectorUtils.getDouble(a, argumentOIs[0]);
        double y = PrimitiveObjectInspectorUtils.getDouble(b, argumentOIs[1]);
        // The exact Double.compare test comes first because two equal infinities subtract to NaN
        // and would fail the tolerance test; it also counts NaN as equal to NaN. The tolerance
        // test in turn makes 0.0 and -0.0 equal, which Double.compare does not. Examples: 0.1 +
        // 0.2 against 0.3 differ by about 5.6e-17, under 1e-10, so true; 1e12 against 1e12 + 50
        // differ by 50, under 1e-10 * 1e12 = 100, so also true.
        result.set(Double.compare(x, y) == 0 || Math.abs(x - y) < EPSILON * Math.max(1.0, Math.max(Math.abs(x), Math.abs(y))));
        return result;
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFIsEqual.class);
    }
}
