/*
 * Drives the pivot, sum-collect and correlation-matrix UDAFs and the pivot-table UDTF through
 * Hive's generic API, using plain Java rows. Helpers build type infos and standard Java
 * inspectors. They then either mimic map-side aggregation, where one PARTIAL1 evaluator runs per
 * split and one FINAL evaluator merges the copied partials, or feed all rows to a single COMPLETE
 * evaluator. Both paths keep Hive's call order: getEvaluator, init with a mode,
 * getNewAggregationBuffer, iterate or merge, then terminatePartial or terminate. Results come back
 * as standard Java objects so they compare equal to the HashMaps built by map.
 */
package eu.obsavo.datahandler.hive.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.Mode;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.Test;

/**
 * The UDAFs through Hive's resolver and evaluator API, as a query with map side aggregation runs
 * them (PARTIAL1 per split, FINAL merging the partials) and without it (COMPLETE); and the UDTF of
 * the pivot table with a collector.
 */
@SuppressWarnings("deprecation")
class GenericUDAFTest {

    /**
     * Resolves Hive primitive type names such as "string" or "bigint" into type infos.
     */
    static TypeInfo[] types(String... names) {
        TypeInfo[] result = new TypeInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = TypeInfoFactory.getPrimitiveTypeInfo(names[i]);
        }
        return result;
    }

    /**
     * Standard Java inspectors let rows be plain String, Long and Double values instead of
     * writables.
     */
    static ObjectInspector[] javaOIs(TypeInfo[] types) {
        ObjectInspector[] result = new ObjectInspector[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(types[i]);
        }
        return result;
    }

    /**
     * Each split aggregated in PARTIAL1, the partials (copied, as if sent to the reducer) merged
     * in FINAL; the result as Java objects read through the final inspector.
     */
    static Object partialThenFinal(AbstractGenericUDAFResolver resolver, TypeInfo[] types, Object[][]... splits) throws Exception {
        // The merger is initialized only after the loop, because its FINAL init needs the
        // inspector that a PARTIAL1 init returns.
        GenericUDAFEvaluator merger = resolver.getEvaluator(types);
        // Stays null if no split is passed. All splits share the same types, so the last split's
        // inspector describes every partial.
        ObjectInspector partialOI = null;
        List<Object> partials = new ArrayList<>();
        for (Object[][] split : splits) {
            // Each split gets a fresh evaluator and buffer, as each map task would.
            GenericUDAFEvaluator evaluator = resolver.getEvaluator(types);
            partialOI = evaluator.init(Mode.PARTIAL1, javaOIs(types));
            GenericUDAFEvaluator.AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
            for (Object[] row : split) {
                evaluator.iterate(buffer, row);
            }
            // Copying the partial into standard objects detaches it from the evaluator that
            // produced it, standing in for the transfer to the reducer.
            partials.add(ObjectInspectorUtils.copyToStandardObject(evaluator.terminatePartial(buffer), partialOI));
        }
        // In FINAL mode the only input is the partial's inspector.
        ObjectInspector finalOI = merger.init(Mode.FINAL, new ObjectInspector[] {partialOI});
        GenericUDAFEvaluator.AggregationBuffer buffer = merger.getNewAggregationBuffer();
        for (Object partial : partials) {
            merger.merge(buffer, partial);
        }
        // Converts the result, writables included, into Java values that compare with map(...).
        return ObjectInspectorUtils.copyToStandardJavaObject(merger.terminate(buffer), finalOI);
    }

    /** All rows in one COMPLETE evaluator. */
    static Object complete(AbstractGenericUDAFResolver resolver, TypeInfo[] types, Object[][] rows) throws Exception {
        GenericUDAFEvaluator evaluator = resolver.getEvaluator(types);
        ObjectInspector finalOI = evaluator.init(Mode.COMPLETE, javaOIs(types));
        GenericUDAFEvaluator.AggregationBuffer buffer = evaluator.getNewAggregationBuffer();
        for (Object[] row : rows) {
            evaluator.iterate(buffer, row);
        }
        return ObjectInspectorUtils.copyToStandardJavaObject(evaluator.terminate(buffer), finalOI);
    }

    /**
     * Takes alternating keys and values. An odd count throws at the missing value, and a repeated
     * key keeps its last value.
     */
    static Map<Object, Object> map(Object... keysAndValues) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * SPLIT1 holds one row with a NULL value and one with a NULL key. Over both splits the sums
     * are a 4+1 = 5, b 1+5 = 6 and c 3.
     */
    static final Object[][] SPLIT1 = {{"a", 4L}, {"b", 1L}, {"a", null}, {null, 7L}};
    static final Object[][] SPLIT2 = {{"a", 1L}, {"b", 5L}, {"c", 3L}};

    @Test
    void pivotCollectOverPartialsAndFinal() throws Exception {
        TypeInfo[] bigint = types("string", "bigint");
        // rows with a NULL index or value count nowhere
        assertEquals(map("a", 5L, "b", 6L, "c", 3L), partialThenFinal(new GenericUDAFPivotSum(), bigint, SPLIT1, SPLIT2));
        // Averages come out as doubles: a 5/2 = 2.5, b 6/2 = 3.0, c 3.0.
        assertEquals(map("a", 2.5, "b", 3.0, "c", 3.0), partialThenFinal(new GenericUDAFPivotAvg(), bigint, SPLIT1, SPLIT2));
        // Counts skip the NULL rows too: a has 4 and 1, b has 1 and 5, and c has 3.
        assertEquals(map("a", 2L, "b", 2L, "c", 1L), partialThenFinal(new GenericUDAFPivotCount(), bigint, SPLIT1, SPLIT2));
        assertEquals(map("a", 1.0, "b", 1.0, "c", 3.0), partialThenFinal(new GenericUDAFPivotMin(), types("string", "double"),
                new Object[][] {{"a", 4.0}, {"b", 1.0}}, new Object[][] {{"a", 1.0}, {"c", 3.0}}));
        // Keys may be bigint and values strings; for key 1, the maximum of "x" and "y" is "y".
        assertEquals(map(1L, "y", 2L, "x"), partialThenFinal(new GenericUDAFPivotMax(), types("bigint", "string"),
                new Object[][] {{1L, "x"}, {2L, "x"}}, new Object[][] {{1L, "y"}}));
    }

    @Test
    void pivotCollectWithoutMapSideAggregation() throws Exception {
        // The same aggregates without partials: a sums to 4+1 = 5 with average 2.5, and b is 1.
        Object[][] rows = {{"a", 4L}, {"b", 1L}, {"a", 1L}};
        assertEquals(map("a", 5L, "b", 1L), complete(new GenericUDAFPivotSum(), types("string", "bigint"), rows));
        assertEquals(map("a", 2.5, "b", 1.0), complete(new GenericUDAFPivotAvg(), types("string", "bigint"), rows));
        // Count also works on double values and still yields a BIGINT count.
        assertEquals(map("a", 2L), complete(new GenericUDAFPivotCount(), types("string", "double"), new Object[][] {{"a", 1.0}, {"a", 2.0}}));
        // Min compares strings, and "p" precedes "q".
        assertEquals(map("a", "p"), complete(new GenericUDAFPivotMin(), types("string", "string"), new Object[][] {{"a", "q"}, {"a", "p"}}));
    }

    @Test
    void pivotCreateTableSpreadsTheMapOverColumns() throws HiveException {
        GenericUDTFCreatePivotTable udtf = new GenericUDTFCreatePivotTable();
        // The UDTF takes four arguments: the aggregated map, a constant list naming the output
        // columns, a constant function name and a group value.
        ObjectInspector mapOI = ObjectInspectorFactory.getStandardMapObjectInspector(
                PrimitiveObjectInspectorFactory.writableStringObjectInspector, PrimitiveObjectInspectorFactory.writableLongObjectInspector);
        ObjectInspector columns = ObjectInspectorFactory.getStandardConstantListObjectInspector(
                PrimitiveObjectInspectorFactory.writableStringObjectInspector, Arrays.asList(new Text("a"), new Text("b"), new Text("c")));
        ObjectInspector function = PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(
                TypeInfoFactory.stringTypeInfo, new Text("count"));
        udtf.initialize(new ObjectInspector[] {mapOI, columns, function, PrimitiveObjectInspectorFactory.javaStringObjectInspector});
        List<Object[]> rows = new ArrayList<>();
        udtf.setCollector(row -> rows.add((Object[]) row));
        // Only the map and the group value are passed here; the columns and the function come from
        // the constant inspectors given at initialize.
        udtf.process(new Object[] {map(new Text("c"), new LongWritable(1), new Text("a"), new LongWritable(2)), null, null, "g"});
        // a missing index counts 0
        assertEquals(Arrays.asList("g", new LongWritable(2), new LongWritable(0), new LongWritable(1)), Arrays.asList(rows.get(0)));
    }

    @Test
    void sumCollectSumsPerKey() throws Exception {
        // as HiveHandler.runUDAFIntegrationTest: label → summed weight; NULL keys and values are skipped
        Object[][] split1 = {{"Iris-versicolor", 1.5}, {"Iris-virginica", 2.0}, {null, 9.0}};
        Object[][] split2 = {{"Iris-versicolor", 0.25}, {"Iris-virginica", null}};
        assertEquals(map("Iris-versicolor", 1.75, "Iris-virginica", 2.0),
                partialThenFinal(new GenericUDAFSumCollect(), types("string", "double"), split1, split2));
        // integer weights are summed as BIGINT
        assertEquals(map("x", 3L), complete(new GenericUDAFSumCollect(), types("string", "int"), new Object[][] {{"x", 1}, {"x", 2}}));
    }

    @SuppressWarnings("unchecked")
    @Test
    void correlationMatrixOverPartials() throws Exception {
        TypeInfo[] two = types("double", "double");
        // The rows are split two and one, so the merge must combine the partial sums into the
        // correlation of all three rows.
        Map<Object, Object> r = (Map<Object, Object>) partialThenFinal(new GenericUDAFCorrelationMatrix(), two,
                new Object[][] {{1.0, 2.0}, {2.0, 4.5}}, new Object[][] {{3.0, 6.0}});
        // The result maps each column index to its matrix row as a list.
        double r01 = (Double) ((List<Object>) r.get(0)).get(1);
        // The matrix is symmetric, so row 1, column 0 equals row 0, column 1.
        assertEquals(r01, (Double) ((List<Object>) r.get(1)).get(0));
        // deviations (-1, 0, 1) and (-13/6, 2/6, 11/6): r = 4 / sqrt(2 * 49/6)
        assertEquals(4 * Math.sqrt(3) / 7, r01, 1e-12);
        // The diagonal holds each attribute's correlation with itself.
        assertEquals(1.0, (Double) ((List<Object>) r.get(0)).get(0), 1e-12);
        // an attribute with a NULL gives NaN in its row and column
        r = (Map<Object, Object>) complete(new GenericUDAFCorrelationMatrix(), two, new Object[][] {{1.0, 2.0}, {2.0, null}, {3.0, 5.0}});
        assertTrue(Double.isNaN((Double) ((List<Object>) r.get(0)).get(1)));
        // Column 0 has no NULL, so its own diagonal entry is still 1.
        assertEquals(1.0, (Double) ((List<Object>) r.get(0)).get(0), 1e-12);
    }

    @Test
    void argumentsAreChecked() {
        // A string value is refused for sum and for average.
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDAFPivotSum().getEvaluator(types("string", "string")));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDAFPivotAvg().getEvaluator(types("string", "string")));
        // Count refuses a boolean value.
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDAFPivotCount().getEvaluator(types("string", "boolean")));
        // A single argument is refused by length.
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDAFPivotMax().getEvaluator(types("string")));
        // A list-typed key is refused by type.
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDAFPivotMin().getEvaluator(
                new TypeInfo[] {TypeInfoFactory.getListTypeInfo(TypeInfoFactory.stringTypeInfo), TypeInfoFactory.longTypeInfo}));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDAFSumCollect().getEvaluator(types("string", "string")));
        // Sum-collect also refuses a single argument by length.
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDAFSumCollect().getEvaluator(types("string")));
        // Correlation refuses a string column.
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDAFCorrelationMatrix().getEvaluator(types("double", "string")));
        // Two string arguments fail the UDTF's type check.
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDTFCreatePivotTable().initialize(new ObjectInspector[] {
                PrimitiveObjectInspectorFactory.javaStringObjectInspector, PrimitiveObjectInspectorFactory.javaStringObjectInspector}));
    }
}
