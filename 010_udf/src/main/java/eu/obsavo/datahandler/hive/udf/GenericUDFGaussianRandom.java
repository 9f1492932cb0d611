/*
 * Draws one standard normal value per row. initialize accepts no arguments and builds the
 * generator. evaluate needs initialize to have run first; it writes each draw into the same reused
 * DoubleWritable and returns it.
 */
package eu.obsavo.datahandler.hive.udf;

import java.util.Random;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

/**
 * The normally distributed counterpart of rand(): gaussian_random() returns a random number of
 * the standard normal distribution (mean 0, standard deviation 1) on every call, for example to
 * add noise of a given strength: x + strength * gaussian_random().
 */
@UDFType(deterministic = false)
@Description(name = "gaussian_random", value = "_FUNC_() - Returns a random number of the standard normal distribution.")
public class GenericUDFGaussianRandom extends GenericUDF implements ObsavoUDF {
    /**
     * Transient and set only by initialize, so it is null until initialize has run.
     */
    private transient Random random;
    /**
     * One holder shared by all calls: every evaluate returns this same object, so a returned value
     * is overwritten by the next row.
     */
    private final DoubleWritable result = new DoubleWritable();

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 0) {
            throw new UDFArgumentLengthException("The function gaussian_random() takes no arguments.");
        }
        // Unseeded, so each initialized instance gives a different sequence, which matches the
        // deterministic = false marking of the class.
        random = new Random();
        return PrimitiveObjectInspectorFactory.writableDoubleObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        result.set(random.nextGaussian());
        return result;
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFGaussianRandom.class);
    }
}
