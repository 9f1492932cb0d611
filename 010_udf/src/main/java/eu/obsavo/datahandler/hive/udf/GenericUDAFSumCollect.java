/*
 * Builds, for each group, a map from every distinct non-null key to the sum of its values. The
 * resolver checks the two arguments and picks an evaluator that sums into longs for integer values
 * or into doubles for float, double and decimal values. In the evaluator, iterate and merge both
 * go through add, so raw rows and incoming partial maps accumulate into the same HashMap, and
 * terminatePartial hands on the same map shape that terminate returns. init has to run first,
 * because it sets the key and value inspectors that add reads.
 */
package eu.obsavo.datahandler.hive.udf;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.LongWritable;

/**
 * Resolver for sum_collect. Rows with a NULL key or a NULL value are skipped (the callers count
 * the weight of NULL keys separately).
 */
@Description(name = "sum_collect", value = "_FUNC_(key, value) - Returns a map with {key;sum of values} pairs, one per distinct key.",
        extended = "The sums are BIGINT for integer values and DOUBLE for other numeric values.")
public class GenericUDAFSumCollect extends AbstractGenericUDAFResolver implements ObsavoUDF {

    @Override
    public GenericUDAFEvaluator getEvaluator(TypeInfo[] parameters) throws SemanticException {
        if (parameters.length != 2) {
            throw new UDFArgumentLengthException("Exactly two arguments are expected: key and value.");
        }
        if (parameters[0].getCategory() != ObjectInspector.Category.PRIMITIVE) {
            throw new UDFArgumentTypeException(0, "Only primitive type arguments are accepted as key but "
                    + parameters[0].getTypeName() + " was passed.");
        }
        // Only numeric primitives are accepted; any other primitive breaks out of the switch and a
        // non-primitive skips it, so both end at the exception below.
        if (parameters[1].getCategory() == ObjectInspector.Category.PRIMITIVE) {
            switch (((PrimitiveTypeInfo) parameters[1]).getPrimitiveCategory()) {
                case BYTE:
                case SHORT:
                case INT:
                case LONG:
                    // For example an INT value column gives BIGINT sums, while a DECIMAL column
                    // gives DOUBLE sums.
                    return new GenericUDAFSumCollectEvaluator(true);
                case FLOAT:
                case DOUBLE:
                case DECIMAL:
                    return new GenericUDAFSumCollectEvaluator(false);
                default:
                    break;
            }
        }
        throw new UDFArgumentTypeException(1, "Only numeric type arguments are accepted as value but "
                + parameters[1].getTypeName() + " was passed.");
    }

    /**
     * The partial result is the same key → sum map as the final one.
     */
    public static class GenericUDAFSumCollectEvaluator extends GenericUDAFEvaluator {
        /** Whether the sums are longs (integer values) or doubles. */
        private boolean integral;
        private transient PrimitiveObjectInspector keyOI;
        private transient PrimitiveObjectInspector valueOI;
        private transient MapObjectInspector partialOI;

        /**
         * Leaves integral false, so an evaluator built this way sums doubles.
         */
        public GenericUDAFSumCollectEvaluator() {
        }

        public GenericUDAFSumCollectEvaluator(boolean integral) {
            this.integral = integral;
        }

        @Override
        public ObjectInspector init(Mode m, ObjectInspector[] parameters) throws HiveException {
            super.init(m, parameters);
            // PARTIAL1 and COMPLETE get the raw (key, value) columns; PARTIAL2 and FINAL get one
            // argument, the partial map, whose key and value inspectors let add read merged
            // entries the same way it reads rows.
            if (m == Mode.PARTIAL1 || m == Mode.COMPLETE) {
                keyOI = (PrimitiveObjectInspector) parameters[0];
                valueOI = (PrimitiveObjectInspector) parameters[1];
            } else {
                partialOI = (MapObjectInspector) parameters[0];
                keyOI = (PrimitiveObjectInspector) partialOI.getMapKeyObjectInspector();
                valueOI = (PrimitiveObjectInspector) partialOI.getMapValueObjectInspector();
            }
            // The key inspector is the standard one because add stores standard copies of keys;
            // the value inspector matches the LongWritable or DoubleWritable objects that add puts
            // in the map.
            return ObjectInspectorFactory.getStandardMapObjectInspector(ObjectInspectorUtils.getStandardObjectInspector(keyOI),
                    integral ? PrimitiveObjectInspectorFactory.writableLongObjectInspector
                            : PrimitiveObjectInspectorFactory.writableDoubleObjectInspector);
        }

        static class SumCollectBuffer extends AbstractAggregationBuffer {
            /**
             * Keys are standard copies; values are all LongWritable when integral is set and all
             * DoubleWritable otherwise.
             */
            final Map<Object, Object> sums = new HashMap<>();
        }

        @Override
        public AggregationBuffer getNewAggregationBuffer() throws HiveException {
            return new SumCollectBuffer();
        }

        @Override
        public void reset(AggregationBuffer agg) throws HiveException {
            ((SumCollectBuffer) agg).sums.clear();
        }

        @Override
        public void iterate(AggregationBuffer agg, Object[] parameters) throws HiveException {
            add((SumCollectBuffer) agg, parameters[0], parameters[1]);
        }

        @Override
        public Object terminatePartial(AggregationBuffer agg) throws HiveException {
            return terminate(agg);
        }

        @Override
        public void merge(AggregationBuffer agg, Object partial) throws HiveException {
            // A null partial adds nothing.
            if (partial != null) {
                for (Map.Entry<?, ?> entry : partialOI.getMap(partial).entrySet()) {
                    add((SumCollectBuffer) agg, entry.getKey(), entry.getValue());
                }
            }
        }

        @Override
        public Object terminate(AggregationBuffer agg) throws HiveException {
            // Returns a new map, so the object handed back stays apart from the buffer map that
            // reset clears.
            return new HashMap<>(((SumCollectBuffer) agg).sums);
        }

        private void add(SumCollectBuffer buffer, Object key, Object value) {
            // Skipped rows add nothing, so a group whose rows all have a NULL key or value ends as
            // an empty map, not NULL.
            if (key == null || value == null) {
                return;
            }
            // the key is copied, Hive may reuse the object for the next row
            Object standardKey = ObjectInspectorUtils.copyToStandardObject(key, keyOI);
            Object sum = buffer.sums.get(standardKey);
            if (integral) {
                // In merge modes valueOI is the writable long inspector of the partial map, so
                // partial sums are read back the same way as row values.
                long v = PrimitiveObjectInspectorUtils.getLong(value, valueOI);
                // A new writable is stored each time instead of changing the old one. For key "a"
                // with values 2 then 3: the first call stores 2, the second reads 2 and stores 5.
                // Long addition wraps silently on overflow.
                buffer.sums.put(standardKey, new LongWritable(sum == null ? v : ((LongWritable) sum).get() + v));
            } else {
                double v = PrimitiveObjectInspectorUtils.getDouble(value, valueOI);
                buffer.sums.put(standardKey, new DoubleWritable(sum == null ? v : ((DoubleWritable) sum).get() + v));
            }
        }
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDAFSumCollect.class);
    }
}
