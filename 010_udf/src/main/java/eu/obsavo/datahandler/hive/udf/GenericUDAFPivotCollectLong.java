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
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

/**
 * This UDAF is designed to calculate a given aggregation function on the input data. The input data is an {index;value} pair
 * where the key is used to identify which row the given value belongs to.
 * The result of this function is a Map object with {index; value} pairs.
 * @see eu.obsavo.datahandler.hive.udf.PivotingData
 *
 */

public class GenericUDAFPivotCollectLong extends GenericUDAFEvaluator implements Serializable {

	private static final long serialVersionUID = -3521865388488101564L;
	/**
	 * Inspectors and struct fields are transient because init rebuilds them on each evaluator
	 * instance. Only aggFunc survives serialization of the evaluator.
	 */
	private transient PrimitiveObjectInspector inputIndexOI,inputAggregationAttributeOI;
	private transient LongObjectInspector aggCountOI;
	private transient MapObjectInspector valuesMapOI;
	/**
	 * Every switch in init reads aggFunc, and so does the buffer constructor. It must be set
	 * before init, because switching on a null enum throws NullPointerException.
	 */
	private PivotingData.AggregationFunction aggFunc;
	private transient PrimitiveObjectInspector outputAggregationAttributeOI;
	private transient StructObjectInspector inputInnerStructOI;
	private transient StructField aggValueField;
	private transient StructField countField;

	/**
	 * This constructor leaves aggFunc null, so setAggFunc must be called before init or
	 * getNewAggregationBuffer.
	 */
	public GenericUDAFPivotCollectLong() {
		super();
	}

	public GenericUDAFPivotCollectLong(PivotingData.AggregationFunction aggregationFunction) {
		super();
		aggFunc = aggregationFunction;
	}

	/**
	 * This is called only when the UDAF is called with given parameter types. In this function based on the parameters, we
	 * parse and save the parameter types and based on that we determine the output. In PARTIAL1 and COMPLETE mode
	 * the original parameters of the UDAF are passed in, in PARTIAL2 and FINAL mode the partial aggregation result is
	 * passed in as an input.
	 * @param m PARTIAL1: iterate and terminatePartial / PARTIAL2: merge and terminatePartial / FINAL: merge and terminate /
	 * COMPLETE: iterate and terminate
	 * @param parameters The parameters with which the UDAF is called or which are passed in case of a function call of any
	 * of the Mode specified above
	 * @return The ObjectInspector for the partial or final result. Based on the used aggregation function a suitable
	 * ObjectInspector shall be returned.
	 * @throws HiveException
	 */
    @Override
	public ObjectInspector init(Mode m, ObjectInspector[] parameters) throws HiveException {
        super.init(m, parameters);
        // PARTIAL1 and COMPLETE receive the raw (index, value) arguments. PARTIAL2 and FINAL
        // receive the map that terminatePartial returns.
        if(m == Mode.PARTIAL1 || m == Mode.COMPLETE){
        	//iterate
        	inputIndexOI = (PrimitiveObjectInspector) parameters[0];
			inputAggregationAttributeOI = (PrimitiveObjectInspector) parameters[1];
			switch(aggFunc){
				case AVG:
					//The result of the average calculation is always of double type.
					outputAggregationAttributeOI = PrimitiveObjectInspectorFactory.writableDoubleObjectInspector;
				break;
				case MIN:
				case MAX:
				case SUM:
				case COUNT:
					//In all of these cases the result shall be long type.
					outputAggregationAttributeOI = PrimitiveObjectInspectorFactory.writableLongObjectInspector;
				break;
			}
		}else{
			//merge
			valuesMapOI = (MapObjectInspector) parameters[0];
			inputIndexOI = (PrimitiveObjectInspector) valuesMapOI.getMapKeyObjectInspector();
			inputInnerStructOI = (StructObjectInspector) valuesMapOI.getMapValueObjectInspector();
			
			// This field name must match the name given to the partial struct below, otherwise the
			// lookup finds no field.
			aggValueField = inputInnerStructOI.getStructFieldRef("aggregated_value");
			switch(aggFunc){
				case MIN:
				case MAX:
				case SUM:
				case COUNT:
				case AVG:
					// This inspector is reused in merge to read each partial aggregated value as a
					// Java object.
					outputAggregationAttributeOI = (LongObjectInspector) ObjectInspectorUtils.getStandardObjectInspector(aggValueField.getFieldObjectInspector());
				break;
			}
			countField = inputInnerStructOI.getStructFieldRef("count");
			// Count is always read as a long, matching the second writable long slot of the
			// partial struct.
			aggCountOI = (LongObjectInspector) ObjectInspectorUtils.getStandardObjectInspector(countField.getFieldObjectInspector());
		}
        //if the aggregation is not ended, the result needs to be something which can be used as input for the next step,
        //therefore the result is a map with index as a key and a struct of (aggregation result, count) as value. If the
        //aggregation is ended, the result is a simple <index;aggregated_value> map.
        if(m == Mode.PARTIAL1 || m == Mode.PARTIAL2){
        	// Names and inspectors are paired by position, so aggregated_value comes first and
        	// count second in both lists.
        	List<String> innerStructName = new ArrayList<String>();
        	innerStructName.add("aggregated_value");
        	innerStructName.add("count");
        	ArrayList<ObjectInspector> innerStructOI = new ArrayList<ObjectInspector>();
        	switch(aggFunc){
				case MIN:
				case MAX:
				case SUM:
				case COUNT:
				case AVG:
					//in these cases the aggregated_value is of type long
					innerStructOI.add(PrimitiveObjectInspectorFactory.writableLongObjectInspector);
					break;
			}
        	// This is the count slot. It must stay after the value slot so it lines up with
        	// "count" in innerStructName.
        	innerStructOI.add(PrimitiveObjectInspectorFactory.writableLongObjectInspector);
        	// The key uses the standard inspector of inputIndexOI because iterate and merge store
        	// keys as standard copies.
        	return ObjectInspectorFactory.getStandardMapObjectInspector(ObjectInspectorUtils.getStandardObjectInspector(inputIndexOI)
        			, ObjectInspectorFactory.getStandardStructObjectInspector(innerStructName, innerStructOI));
        }else{
        	StandardMapObjectInspector foi = null;
			//The resulting output is a map with <index;aggregate_value> pairs. It depends on the input key what type the field "index" is.
			//This input can be a Double, String or Long value, which are recognized with getStandardObjectInspector.
			//The field "aggregated_value" can be Long or Double value depending on the aggregation function used
			switch(aggFunc){
				case AVG:
					foi = ObjectInspectorFactory.getStandardMapObjectInspector(ObjectInspectorUtils.getStandardObjectInspector(inputIndexOI),
							PrimitiveObjectInspectorFactory.writableDoubleObjectInspector);
				break;
				case MIN:
				case MAX:
				case SUM:
				case COUNT:
					// In COMPLETE mode this inspector is the Long one from the iterate branch. In
					// FINAL mode it is the one derived from the partial struct.
					foi = ObjectInspectorFactory.getStandardMapObjectInspector(ObjectInspectorUtils.getStandardObjectInspector(inputIndexOI),outputAggregationAttributeOI);
				break;
			}
			return foi;
        }
    }
	
	/**
	 * This class is used when a new UDAF is called. It will create a PivotingData object in which all the calculated values
	 * are saved and then the aggregation buffer is reset using the reset method of the evaluator.
	 *
	 */
	@SuppressWarnings("RedundantThrows")
	class PivotAggregationBuffer implements AggregationBuffer {
		PivotingData p;

		public PivotAggregationBuffer(){
			// Each buffer owns its own PivotingData of LONG type, built with the aggFunc current
			// at construction time.
			p = new PivotingData(PivotingData.ParamType.LONG, aggFunc);
		}
	}

	@Override
	public AggregationBuffer getNewAggregationBuffer() throws HiveException {
		PivotAggregationBuffer result = new PivotAggregationBuffer();
		// A new buffer is reset before use, so it starts in the same state as a reused one.
		reset(result);
		return result;
	}

	@Override
	public void reset(AggregationBuffer agg) throws HiveException {
		PivotAggregationBuffer myagg = (PivotAggregationBuffer) agg;
		myagg.p.pd.reset();
	}
	/**
	 * This is called every time when a new input is given for the UDAF.
	 * @param agg See description above
	 * @param parameters The parameters of the UDAF (in iterate mode)
	 * @throws HiveException
	 */
	@Override
	public void iterate(AggregationBuffer agg, Object[] parameters) throws HiveException {
		PivotAggregationBuffer myagg = (PivotAggregationBuffer) agg;
		// A row with a null index or a null value is skipped and contributes to no entry, not even
		// to COUNT.
		if(parameters[0] != null && parameters[1] != null){
			PivotingData.PivotingDataI pd = myagg.p.pd;
			// The index is copied to a standard object because Hive may reuse the passed object
			// for the next row, and a stored key must not change afterwards.
			Object index = ObjectInspectorUtils.copyToStandardObject(parameters[0], inputIndexOI);
			// Whatever its numeric input type, the value is converted to long by the input
			// inspector.
			Long value = PrimitiveObjectInspectorUtils.getLong(parameters[1], inputAggregationAttributeOI);
			pd.putNewRecord(index, value);
		}
	}

	/**
	 * This method is called when a partial result is returned. The collected data is put into a Map object
	 * (key-value pairs) which is returned.
	 * @param agg See description above
	 * @return The Map object with the partial aggregation result and the vector of elements counted
	 * @throws HiveException
	 */
	@Override
	public Object terminatePartial(AggregationBuffer agg) throws HiveException {
        PivotAggregationBuffer myagg = (PivotAggregationBuffer) agg;
        PivotingData.PivotingDataI pd = myagg.p.pd;
        // A new map is built on every call. Its entries must match the partial struct inspector
        // returned by init for PARTIAL modes.
        Map<Object, Object[]> partialMap =  new HashMap<Object, Object[]>();
        pd.putTableIntoMap(partialMap);
		return partialMap;
    }

	/**
	 * After a partial result was returned by terminatePartial, this method is used to continue the calculation. The
	 * partially calculated aggregated values are given with the count of elements that were used to calculate them
	 * and these are considered when merging the partial results.
	 *
	 * @param agg The method gets the values on which this new calculation shall be applied
	 * @param partial The partially calculated aggregate and count values (a map with {index;partial_aggregation} pairs
	 * @throws HiveException
	 */
    @Override
	public void merge(AggregationBuffer agg, Object partial) throws HiveException {
		PivotAggregationBuffer pAgg = (PivotAggregationBuffer) agg;
		PivotingData.PivotingDataI pd = pAgg.p.pd;
		// Each entry maps an index to a struct of (aggregated_value, count) produced by
		// terminatePartial.
		Map<?,?> partialTable = valuesMapOI.getMap(partial);
		for (Map.Entry<?,?> entry : partialTable.entrySet()) {
			Object index = ObjectInspectorUtils.copyToStandardObject(entry.getKey(), inputIndexOI);
			// The count travels with each partial value so that combining partials can account for
			// how many rows each one covers.
			long countFieldWritable = aggCountOI.get(inputInnerStructOI.getStructFieldData(entry.getValue(), countField));
			// The three-argument putNewRecord takes an already aggregated value with its count.
			// iterate uses the two-argument form for raw rows.
			pd.putNewRecord(index, outputAggregationAttributeOI.getPrimitiveJavaObject(inputInnerStructOI.getStructFieldData(entry.getValue(), aggValueField)), countFieldWritable);
		}
	}

	@Override
	public Object terminate(AggregationBuffer agg) throws HiveException {
		PivotAggregationBuffer myAgg = (PivotAggregationBuffer) agg;
		// The returned map must match the final map inspector that init returns for FINAL and
		// COMPLETE.
		return myAgg.p.pd.getFinalResult();
	}

	public PivotingData.AggregationFunction getAggFunc() {
		return aggFunc;
	}

	/**
	 * Used with the no-argument constructor; it must run before init and before any buffer is
	 * created.
	 */
	public void setAggFunc(PivotingData.AggregationFunction aggFunc) {
		this.aggFunc = aggFunc;
	}

}
