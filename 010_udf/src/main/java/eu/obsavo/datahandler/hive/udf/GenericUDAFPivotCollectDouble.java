/*
 * Hive evaluator that pivots rows into a map from an index value to an aggregate of a numeric
 * column, where aggFunc selects the aggregation and the init switches handle SUM, MIN, MAX, AVG
 * and COUNT. iterate converts each non-null (index, value) row to a standard key and a double,
 * then passes it to a PivotingData table. terminatePartial exports that table as a map of index to
 * {aggregated_value, count} structs, and merge feeds such maps back in together with their counts.
 * aggFunc must be set, through the constructor or setAggFunc, before init runs and before any
 * buffer is created, since both read it.
 */
package eu.obsavo.datahandler.hive.udf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StandardMapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DoubleObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

public class GenericUDAFPivotCollectDouble extends GenericUDAFEvaluator implements Serializable {
    /**
     * GenericUDAFPivotCollectDouble partial output: map of index to {aggregated_value, count} struct
     * partial1 parameters[0] - Index
     * partial1 parameters[1] - Aggregation attribute
     *
     * final output: map of index to aggregated value
     */
    
    private static final long serialVersionUID = -3359186418210140817L;
    /**
     * In PARTIAL1 and COMPLETE this reads raw index values; otherwise it reads the keys of the
     * partial map. Both iterate and merge use it to copy keys into standard objects.
     */
    private transient PrimitiveObjectInspector inputIndexOI;
    private transient PrimitiveObjectInspector inputAggregationAttributeOI;
    /**
     * aggCountOI, valuesMapOI, inputInnerStructOI and the two struct fields are set only in
     * PARTIAL2 and FINAL, the modes in which merge uses them.
     */
    private transient LongObjectInspector aggCountOI;
    private transient MapObjectInspector valuesMapOI;
    /**
     * Not transient, so the chosen aggregation is kept in the serialized evaluator while init
     * rebuilds the inspectors.
     */
    private PivotingData.AggregationFunction aggFunc;

    //COUNT aggregated_value output is Long, other aggregate functions are Double
    private transient PrimitiveObjectInspector outputAggregationAttributeOI;
    private transient StructObjectInspector inputInnerStructOI;
    private transient StructField aggValueField;
    private transient StructField countField;

    /**
     * Leaves aggFunc null; setAggFunc must run before init, because a switch on a null enum throws
     * NullPointerException.
     */
    public GenericUDAFPivotCollectDouble() {
    }

    public GenericUDAFPivotCollectDouble(PivotingData.AggregationFunction aggregationFunction) {
        this.aggFunc = aggregationFunction;
    }

    @Override
    public ObjectInspector init(final Mode mode, final ObjectInspector[] parameters) throws HiveException {
        super.init(mode, parameters);
        // input
        if (mode == Mode.PARTIAL1 || mode == Mode.COMPLETE) {
            // Standard INPUT
            // parameters.length will equal 2
            this.inputIndexOI = (PrimitiveObjectInspector) parameters[0];
            this.inputAggregationAttributeOI = (PrimitiveObjectInspector) parameters[1];
            // Type INFERENCE
            // COUNT aggregated_value output is Long, other aggregate functions are Double
            switch (aggFunc) {
                case SUM:
                case MIN:
                case MAX:
                case AVG:
                    // Writable inspectors, as the final map holds writables in every mode.
                    this.outputAggregationAttributeOI = PrimitiveObjectInspectorFactory.writableDoubleObjectInspector;
                    break;
                case COUNT:
                    this.outputAggregationAttributeOI = PrimitiveObjectInspectorFactory.writableLongObjectInspector;
                    break;
            }
        } else {
            // One of the intermediate results / parts
            // parameters.length will equal one
            this.valuesMapOI = (MapObjectInspector) parameters[0];
            // In PARTIAL2 and FINAL the only parameter is the map produced by terminatePartial;
            // its key inspector becomes inputIndexOI and its value is the {aggregated_value,
            // count} struct.
            this.inputIndexOI = (PrimitiveObjectInspector) valuesMapOI.getMapKeyObjectInspector();

            this.inputInnerStructOI = (StructObjectInspector) valuesMapOI.getMapValueObjectInspector();

            // These field names must match the names declared in the partial output branch further
            // down.
            this.aggValueField = inputInnerStructOI.getStructFieldRef("aggregated_value");
            switch (aggFunc) {
                case SUM:
                case MIN:
                case MAX:
                case AVG:
                    // The aggregated_value inspector is turned into a standard one and cast to the
                    // double or long inspector that fits aggFunc, matching the types the partial
                    // output declares; merge reads values through it.
                    this.outputAggregationAttributeOI = (DoubleObjectInspector) ObjectInspectorUtils.
                            getStandardObjectInspector(aggValueField.getFieldObjectInspector());
                    break;
                case COUNT:
                    this.outputAggregationAttributeOI = (LongObjectInspector) ObjectInspectorUtils.
                            getStandardObjectInspector(aggValueField.getFieldObjectInspector());
                    break;
                default:
                    break;
            }

            this.countField = inputInnerStructOI.getStructFieldRef("count");
            // count is declared as a long in the partial output whatever aggFunc is, so it is
            // always read as a long.
            this.aggCountOI = (LongObjectInspector) ObjectInspectorUtils.getStandardObjectInspector(countField.getFieldObjectInspector());
        }
        // output
        if (mode == Mode.PARTIAL1 || mode == Mode.PARTIAL2) {
            // Inter result class, partial output class will be a Map
            List<String> innerStructName = new ArrayList<>();
            // The struct field order, aggregated_value then count, must match the order of the
            // Object[] values that terminatePartial places in its map.
            innerStructName.add("aggregated_value");
            innerStructName.add("count");
            ArrayList<ObjectInspector> innerStructOI = new ArrayList<>();
            switch (aggFunc) {
                case SUM:
                case MIN:
                case MAX:
                case AVG:
                    innerStructOI.add(PrimitiveObjectInspectorFactory.writableDoubleObjectInspector);
                    break;
                case COUNT:
                    innerStructOI.add(PrimitiveObjectInspectorFactory.writableLongObjectInspector);
            }
            //Add second element to struct -- count: Long
            innerStructOI.add(PrimitiveObjectInspectorFactory.writableLongObjectInspector);

            // Keys use a standard copy of the index inspector, which matches the standard objects
            // that iterate and merge store as keys.
            return ObjectInspectorFactory.getStandardMapObjectInspector(
                    ObjectInspectorUtils.getStandardObjectInspector(this.inputIndexOI),
                    ObjectInspectorFactory.getStandardStructObjectInspector(innerStructName, innerStructOI));
        } else {
            // Final output maps the index to the aggregated value
            StandardMapObjectInspector foi = ObjectInspectorFactory.
                    getStandardMapObjectInspector(ObjectInspectorUtils.
                            getStandardObjectInspector(this.inputIndexOI), this.outputAggregationAttributeOI);
            return foi;
        }
    }

    /**
     * UDF Buffer class
     */
    class PivotAggregationBuffer implements AggregationBuffer {

        PivotingData p;

        /**
         * Each buffer owns its PivotingData, created with ParamType.DOUBLE and the aggFunc current
         * at that moment, so a later change to aggFunc does not reach buffers that already exist.
         */
        public PivotAggregationBuffer() {
            p = new PivotingData(PivotingData.ParamType.DOUBLE, aggFunc);
        }
    }

    /* Create new aggregation buffer */
    @Override
    public AggregationBuffer getNewAggregationBuffer() throws HiveException {
        PivotAggregationBuffer result = new PivotAggregationBuffer();

        // Runs the same pd.reset that Hive calls when it reuses a buffer, so new and reused
        // buffers start through one path.
        reset(result);
        return result;
    }

    @Override
    public void reset(final AggregationBuffer agg) throws HiveException {
        PivotAggregationBuffer myagg = (PivotAggregationBuffer) agg;
        myagg.p.pd.reset();
    }

    @Override
    public void iterate(final AggregationBuffer agg, final Object[] parameters) throws HiveException {
        PivotAggregationBuffer myagg = (PivotAggregationBuffer) agg;
        // Rows with a null index or a null value never reach pd, so they add nothing to any
        // index's aggregate or count.
        if (parameters[0] != null && parameters[1] != null) {
            PivotingData.PivotingDataI pd = myagg.p.pd;
            // The index is copied to a standard object so the stored key does not share the input
            // object.
            Object index = ObjectInspectorUtils.copyToStandardObject(parameters[0], this.inputIndexOI);
            // Every value type is read as double, even under COUNT, which matches the
            // ParamType.DOUBLE the buffer was created with.
            Double value = PrimitiveObjectInspectorUtils.getDouble(parameters[1], inputAggregationAttributeOI);
            pd.putNewRecord(index, value);
        }

    }

    @Override
    public Object terminatePartial(final AggregationBuffer agg) throws HiveException {
        PivotAggregationBuffer myagg = (PivotAggregationBuffer) agg;
        PivotingData.PivotingDataI pd = myagg.p.pd;
        // A new HashMap is built for each call; its Object[] values must follow the struct order
        // aggregated_value, count declared in init.
        Map<Object, Object[]> partialMap = new HashMap<>();
        pd.putTableIntoMap(partialMap);
        return partialMap;
    }

    @Override
    public void merge(final AggregationBuffer agg, final Object partial) throws HiveException {
        PivotAggregationBuffer pAgg = (PivotAggregationBuffer) agg;
        PivotingData.PivotingDataI pd = pAgg.p.pd;

        // Each entry of the partial map is one index's partial result. Its count goes with the
        // value through the three-argument putNewRecord, whereas iterate uses the two-argument
        // form for a single raw value.
        for (Map.Entry<?, ?> entry : valuesMapOI.getMap(partial).entrySet()) {
            // Collect merged elements into final output buffer
            Object index = ObjectInspectorUtils.copyToStandardObject(entry.getKey(), this.inputIndexOI);
            long countFieldWritable = aggCountOI.get(inputInnerStructOI.getStructFieldData(entry.getValue(), countField));
            // The value is read through outputAggregationAttributeOI as a Java Double or Long,
            // depending on aggFunc.
            pd.putNewRecord(index, this.outputAggregationAttributeOI.getPrimitiveJavaObject(inputInnerStructOI.
                    getStructFieldData(entry.getValue(), aggValueField)), countFieldWritable);
        }
    }

    @Override
    public Object terminate(final AggregationBuffer agg) throws HiveException {
        PivotAggregationBuffer myAgg = (PivotAggregationBuffer) agg;
        // The returned map must fit the final inspector from init: standard index keys mapped to a
        // double, or to a long for COUNT.
        return myAgg.p.pd.getFinalResult();
    }

    public PivotingData.AggregationFunction getAggFunc() {
        return aggFunc;
    }

    /**
     * Changing aggFunc after init leaves the inspectors built for the old function in place, while
     * buffers created afterwards use the new one.
     */
    public void setAggFunc(PivotingData.AggregationFunction aggFunc) {
        this.aggFunc = aggFunc;
    }
}
