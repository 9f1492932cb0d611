/*
 * Hive aggregate that computes a correlation matrix over any number of numeric columns. The
 * resolver checks that every argument is a numeric primitive and builds an evaluator sized to the
 * argument count. Each aggregation buffer keeps a row count, a per-column sum in l and a
 * SquareMatrix q that receives every input row. Partial results travel as a struct {count, l, q},
 * and merge adds them into the buffer position by position. terminate turns these totals into a
 * symmetric matrix, returned as a map from int to list of doubles, and writes NaN for every pair
 * that touches a column flagged as having seen a NULL.
 */
package eu.obsavo.datahandler.hive.udf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableLongObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;

@Description(name = "correlation_matrix", value = "_FUNC_(num1, num2, ..., numN) "
        + "- Return the correlation matrix of the given attributes.",
        extended = "The function takes as arguments an undefined number of numeric types and returns a 2D-list containing Doubles.\n"
                + "Any attribute with a NULL value is ignored, the matrix will contain Double.NaN in the corresponding rows and columns.")
public class GenericUDAFCorrelationMatrix extends AbstractGenericUDAFResolver implements ObsavoUDF {
    static final Log LOG = LogFactory.getLog(GenericUDAFCorrelationMatrix.class.getName());

    @Override
    public GenericUDAFEvaluator getEvaluator(final TypeInfo[] parameters) throws SemanticException {
        // Errors for single arguments below report the 1-based position i + 1, so position 0 here
        // stands for the call as a whole.
        if (parameters.length == 0) {
            throw new UDFArgumentTypeException(0, "At least one argument is expected.");
        }

        for (int i = 0; i < parameters.length; ++i) {
            if (parameters[i].getCategory() != ObjectInspector.Category.PRIMITIVE) {
                throw new UDFArgumentTypeException(i + 1, "Only primitive type arguments are accepted but "
                        + parameters[i].getTypeName() + " was passed as parameter " + (i + 1));
            }
            // TIMESTAMP is let through because iterate reads every value through
            // PrimitiveObjectInspectorUtils.getDouble; every other primitive category, such as
            // STRING or BOOLEAN, falls to default and is rejected.
            switch (((PrimitiveTypeInfo) parameters[i]).getPrimitiveCategory()) {
                case BYTE:
                case DECIMAL:
                case DOUBLE:
                case FLOAT:
                case INT:
                case LONG:
                case SHORT:
                case TIMESTAMP:
                    break;
                default:
                    throw new UDFArgumentTypeException(i + 1, "Only numeric type arguments are accepted but "
                            + parameters[i].getTypeName() + " is passed.");
            }
        }
        // The argument count fixes size, which sets the length of row, of the sums in l, of q and
        // of the NULL flags; iterate relies on every call passing exactly this many values.
        return new GenericUDAFCorrelationMatrixEvaluator(parameters.length);
    }

    /**
     * Serializable with non-transient size, row and attributeContainsNull, so these are part of
     * the serialized form, while the transient inspectors and partialResult are rebuilt by init.
     */
    public static class GenericUDAFCorrelationMatrixEvaluator extends GenericUDAFEvaluator implements Serializable {

        private static final long serialVersionUID = 4297797964852105983L;
        private int size; // Data dimension
        private Double[] row; // The current input row (vector)
        /**
         * Lives on the evaluator and is taken from the buffer's flags in terminate. It is not
         * part of the partial struct.
         */
        private Boolean[] attributeContainsNull; // Flags showing the attributes that contain NULL value
        // Input OI on the raw data    
        private transient PrimitiveObjectInspector[] inputOIs;
        // For PARTIAL2 and FINAL
        private transient StructObjectInspector soi;
        /**
         * Struct field handles for PARTIAL2 and FINAL, resolved by name in init, so the names must
         * match count, l and q as declared in the partial output.
         */
        private transient StructField rowCountField;
        private transient StructField listField;
        private transient StructField matrixField;
        private transient WritableLongObjectInspector rowCountFieldOI;
        private transient ListObjectInspector listFieldOI;
        private transient ListObjectInspector matrixFieldOI;
        private transient ListObjectInspector matrixRowOI;

        // For PARTIAL1 and PARTIAL2
        private transient Object[] partialResult;

        @Override
        public ObjectInspector init(final Mode m, final ObjectInspector[] parameters) throws HiveException {
            super.init(m, parameters);

            // input
            if (m == Mode.PARTIAL1 || m == Mode.COMPLETE) {
                // row is a scratch vector shared by all iterate calls; each call overwrites every
                // slot it loops over, so no value carries over from the previous row.
                row = new Double[size];
                this.inputOIs = new PrimitiveObjectInspector[size];
                for (int i = 0; i < size; ++i) {
                    this.inputOIs[i] = (PrimitiveObjectInspector) parameters[i];
                }
            } else { // incremental map aggregates
                // In PARTIAL2 and FINAL the single parameter is the struct produced by
                // terminatePartial, so its three fields are looked up by the names declared
                // further down.
                soi = (StructObjectInspector) parameters[0];

                rowCountField = soi.getStructFieldRef("count");
                listField = soi.getStructFieldRef("l");
                matrixField = soi.getStructFieldRef("q");

                // The casts follow the partial layout: count as a writable long, l as a list of
                // doubles, and q as a list of lists, which is why matrixRowOI is needed to read a
                // single row of q.
                rowCountFieldOI = (WritableLongObjectInspector) rowCountField.getFieldObjectInspector();
                listFieldOI = (ListObjectInspector) listField.getFieldObjectInspector();
                matrixFieldOI = (ListObjectInspector) matrixField.getFieldObjectInspector();
                matrixRowOI = (ListObjectInspector) matrixFieldOI.getListElementObjectInspector();
            }

            // output
            if (m == Mode.PARTIAL1 || m == Mode.PARTIAL2) { //return the partial matrix
                // The order in foi and fname must stay aligned with the slots of partialResult: 0
                // is count, 1 is l and 2 is q.
                final ArrayList<ObjectInspector> foi = new ArrayList<>();
                foi.add(PrimitiveObjectInspectorFactory.writableLongObjectInspector);
                foi.add(ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.writableDoubleObjectInspector));
                foi.add(ObjectInspectorFactory.getStandardListObjectInspector(ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.writableDoubleObjectInspector)));

                final ArrayList<String> fname = new ArrayList<>();
                fname.add("count");
                fname.add("l");
                fname.add("q");

                // Allocated once per init and reused by every terminatePartial call, which
                // overwrites all three slots.
                partialResult = new Object[3];
                partialResult[0] = new LongWritable(0l);
                partialResult[1] = new ArrayList<DoubleWritable>();
                partialResult[2] = new ArrayList<List<DoubleWritable>>();

                return ObjectInspectorFactory.getStandardStructObjectInspector(fname, foi);
            } else { // return final correlation matrix if terminate
                // FINAL and COMPLETE emit map<int, array<double>>, the shape that getMxAsMap has
                // to produce in terminate.
                return ObjectInspectorFactory.getStandardMapObjectInspector(PrimitiveObjectInspectorFactory.writableIntObjectInspector,
                        ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.writableDoubleObjectInspector));
            }
        }

        /**
         * Leaves size at 0 and attributeContainsNull null; setSize alone does not allocate the
         * flags, but terminate replaces that field with the buffer's array before reading it.
         */
        public GenericUDAFCorrelationMatrixEvaluator() {
        }

        public GenericUDAFCorrelationMatrixEvaluator(int s) {
            this.size = s;
            // Filled with false so that no entry is null; terminate later replaces the whole array
            // with the buffer's containsNull.
            this.attributeContainsNull = new Boolean[size];
            for (int i = 0; i < size; i++) {
                attributeContainsNull[i] = false;
            }
        }

        /**
         * An inner, non-static class, so it reads the evaluator's current size when constructed; l
         * starts as size zeros and containsNull stays null until reset allocates it.
         */
        class CorrAggregationBuffer implements AggregationBuffer {

            List<DoubleWritable> l;
            SquareMatrix q;
            Long rows;
            Boolean[] containsNull;

            public CorrAggregationBuffer() {
                this.l = new ArrayList<>();
                for (int j = 0; j < size; j++) {
                    l.add(new DoubleWritable(0.0));
                }
                this.q = new SquareMatrix();
                this.q.initMatrix(size);
                this.rows = 0l;
            }
        }

        @Override
        public AggregationBuffer getNewAggregationBuffer() throws HiveException {
            CorrAggregationBuffer result = new CorrAggregationBuffer();
            // reset is required here because the constructor never allocates containsNull, and
            // iterate would fail on the first NULL value without it.
            reset(result);
            return result;
        }

        @Override
        public void reset(final AggregationBuffer agg) throws HiveException {
            CorrAggregationBuffer myagg = (CorrAggregationBuffer) agg;
            // The zeros are fresh DoubleWritable objects because iterate and merge change them in
            // place with set, and terminatePartial hands l out by reference.
            myagg.l.clear();
            for (int j = 0; j < size; j++) {
                myagg.l.add(new DoubleWritable(0.0));
            }
            myagg.q = new SquareMatrix();
            myagg.q.initMatrix(size);
            myagg.rows = 0l;
            myagg.containsNull = new Boolean[size];
            Arrays.fill(myagg.containsNull, Boolean.FALSE);
        }

        @Override
        public void iterate(final AggregationBuffer agg, final Object[] parameters) throws HiveException {
            CorrAggregationBuffer myagg = (CorrAggregationBuffer) agg;
            // A non-null value is converted to double, stored in row and added to its column sum
            // in l. A NULL sets the column's flag and puts NaN in row instead, so the column sum
            // skips that value.
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] != null) {
                    row[i] = PrimitiveObjectInspectorUtils.getDouble(parameters[i], inputOIs[i]);
                    DoubleWritable value = myagg.l.get(i);
                    value.set(value.get() + row[i]);
                } else { // re-set if null value encountered
                    myagg.containsNull[i] = true;
                    row[i] = Double.NaN;
                }
            }

            // The whole row goes to q even when it holds NaN entries, and rows counts every input
            // row; results for flagged columns are replaced with NaN later in
            // calculateCorrelationMatrix.
            myagg.q.addPartial(row);
            myagg.rows++;
        }

        @Override
        public Object terminatePartial(final AggregationBuffer agg) throws HiveException {
            CorrAggregationBuffer myagg = (CorrAggregationBuffer) agg;
            // Returns the reused partialResult array; slot 1 is the buffer's own list l rather
            // than a copy, and q is exported through getMxAsList.
            partialResult[0] = new LongWritable(myagg.rows);
            partialResult[1] = myagg.l;
            partialResult[2] = myagg.q.getMxAsList();
            return partialResult;
        }

        @Override
        public void merge(final AggregationBuffer agg, final Object partial) throws HiveException {
            CorrAggregationBuffer myagg = (CorrAggregationBuffer) agg;
            // A null partial is skipped and leaves the buffer unchanged.
            if (partial != null) {
                final Long partialRowCount = rowCountFieldOI.get(soi.getStructFieldData(partial, rowCountField));
                final List<DoubleWritable> partialList = (List<DoubleWritable>) listFieldOI.getList(soi.getStructFieldData(partial, listField));
                final List<List<DoubleWritable>> partialMatrix = new ArrayList<>();

                // Each element of q is read through matrixRowOI into a List<DoubleWritable>, so
                // addMatrix receives plain nested lists.
                for (Object o : matrixFieldOI.getList(soi.getStructFieldData(partial, matrixField))) {
                    List<DoubleWritable> row = (List<DoubleWritable>) matrixRowOI.getList(o);
                    partialMatrix.add(row);
                }
                myagg.q.addMatrix(partialMatrix);
                // Column sums are added by position, so partialList must have no more entries than
                // l, which means it must come from an evaluator of the same size.
                int i = 0;
                for (DoubleWritable x : partialList) {
                    DoubleWritable value = myagg.l.get(i);
                    value.set(value.get() + x.get());
                    i++;
                }
                myagg.rows += partialRowCount;
            }
        }

        @Override
        public Object terminate(final AggregationBuffer agg) throws HiveException {
            CorrAggregationBuffer myagg = (CorrAggregationBuffer) agg;
            // calculateCorrelationMatrix reads the flags through the field, so this assignment has
            // to happen before the call.
            attributeContainsNull = myagg.containsNull;
            return calculateCorrelationMatrix(myagg.l, myagg.q, myagg.rows);
        }

        // Actually compute the correlation matrix
        public Map<IntWritable, List<DoubleWritable>> calculateCorrelationMatrix(final List<DoubleWritable> l,
                final SquareMatrix q, final long n) {
            double d;
            SquareMatrix corr = new SquareMatrix();
            corr.initMatrix(q.getSize());
            // Both halves of the matrix are written for every (i, j), including i == j, so each
            // pair is computed twice and the result is symmetric; any pair involving a flagged
            // column stays NaN.
            for (int i = 0; i < q.getSize(); ++i) {
                for (int j = 0; j < q.getSize(); ++j) {
                    d = Double.NaN;
                    // if there is no null value in both of the attributes compute the correlation 
                    if (!attributeContainsNull[i] && !attributeContainsNull[j]) {
                        d = calculateCorrElement(i, j, l, q, n);
                    }
                    corr.set(i, j, d);
                    corr.set(j, i, d);
                }
            }

            return corr.getMxAsMap();
        }

        private double calculateCorrElement(final int i, final int j, final List<DoubleWritable> l,
                final SquareMatrix q, final long n) {
            // With Sx = l(i), Sy = l(j), and q(i, j) read as the sum of products, this computes
            // (n*Sxy - Sx*Sy) / (sqrt(n*Sxx - Sx^2) * sqrt(n*Syy - Sy^2)). For x = 1,2,3 and y =
            // 2,4,6 with n = 3, the result is (84 - 72) / (sqrt(6) * sqrt(24)) = 12 / 12 = 1.0.
            double top = n * q.get(i, j) - l.get(i).get() * l.get(j).get();
            double bottom = Math.sqrt(n * q.get(i, i) - l.get(i).get() * l.get(i).get())
                    * Math.sqrt(n * q.get(j, j) - l.get(j).get() * l.get(j).get());
            // A column with zero variance makes its root 0, or NaN if rounding turns the
            // difference negative, so the double division yields NaN or an infinity instead of
            // throwing; with n = 0 every term is 0 and the result is NaN.
            return top / bottom;
        }

        public int getSize() {
            return size;
        }

        /**
         * Changes only size; row, inputOIs and existing buffers keep their old length until init
         * and reset run again.
         */
        public void setSize(int size) {
            this.size = size;
        }

    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDAFCorrelationMatrix.class);
    }
}
