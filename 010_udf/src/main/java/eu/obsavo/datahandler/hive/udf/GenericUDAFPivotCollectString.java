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
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;

/**
 * This UDAF is designed to calculate a given aggregation function on the input data. The input data is an {index;value} pair
 * where the key is used to identify which row the given value belongs to.
 * The result of this function is a Map object with {index; value} pairs.
 * @see eu.obsavo.datahandler.hive.udf.PivotingData
 *
 */

public class GenericUDAFPivotCollectString extends GenericUDAFEvaluator implements Serializable {

	private static final long serialVersionUID = -6803830161144055724L;
	/**
	 * Inspectors and struct fields are rebuilt by init on each instance, and only aggFunc survives
	 * serialization.
	 */
	private transient PrimitiveObjectInspector inputIndexOI, inputAggregationAttributeOI;
	private transient LongObjectInspector aggCountOI;
	private transient MapObjectInspector valuesMapOI;
	/**
	 * aggFunc must be set before init and before any buffer is created, since the switches and the
	 * buffer constructor read it.
	 */
	private PivotingData.AggregationFunction aggFunc;
	private transient PrimitiveObjectInspector outputAggregationAttributeOI;
	private transient StructObjectInspector inputInnerStructOI;
	private transient StructField aggValueField;
	private transient StructField countField;


	/**
	 * This constructor leaves aggFunc null, so setAggFunc must be called before init.
	 */
	public GenericUDAFPivotCollectString() {
		super();
	}

	public GenericUDAFPivotCollectString(PivotingData.AggregationFunction aggregationFunction) {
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
		// PARTIAL1 and COMPLETE receive raw (index, value) arguments. The other modes receive the
		// partial map from terminatePartial.
		if(m == Mode.PARTIAL1 || m == Mode.COMPLETE){
			//iterate
			inputIndexOI = (PrimitiveObjectInspector) parameters[0];
			inputAggregationAttributeOI = (PrimitiveObjectInspector) parameters[1];
			switch(aggFunc){
				// Only MIN, MAX and COUNT have cases here. SUM on string input is rejected by its
				// resolver before an evaluator is made.
				case MIN:
				case MAX:
					//The result of the MIN and MAX value calculation is always of String type.
					outputAggregationAttributeOI = PrimitiveObjectInspectorFactory.writableStringObjectInspector;
					break;
				case COUNT:
					//In this case the result shall be long type.
					outputAggregationAttributeOI = PrimitiveObjectInspectorFactory.writableLongObjectInspector;
					break;
			}
		}else{
			//merge
			valuesMapOI = (MapObjectInspector) parameters[0];
			inputIndexOI = (PrimitiveObjectInspector) valuesMapOI.getMapKeyObjectInspector();
			inputInnerStructOI = (StructObjectInspector) valuesMapOI.getMapValueObjectInspector();

			// This name must match the partial struct field name set below.
			aggValueField = inputInnerStructOI.getStructFieldRef("aggregated_value");
			// The partial value is a string for MIN and MAX but a long for COUNT, so the inspector
			// type follows aggFunc.
			switch(aggFunc){
				case MIN:
				case MAX:
					outputAggregationAttributeOI = (StringObjectInspector) ObjectInspectorUtils.getStandardObjectInspector(aggValueField.getFieldObjectInspector());
					break;
				case COUNT:
					outputAggregationAttributeOI = (LongObjectInspector) ObjectInspectorUtils.getStandardObjectInspector(aggValueField.getFieldObjectInspector());
					break;
			}
			// Count is read as a long, matching the second writable long slot of the partial
			// struct.
			countField = inputInnerStructOI.getStructFieldRef("count");
			aggCountOI = (LongObjectInspector) ObjectInspectorUtils.getStandardObjectInspector(countField.getFieldObjectInspector());
		}
		//if the aggregation is not ended, the result needs to be something which can be used as input for the next step,
		//therefore the result is a map with index as a key and a struct of (aggregation result, count) as value. If the
		//aggregation is ended, the result is a simple <index;aggregated_value> map.
		if(m == Mode.PARTIAL1 || m == Mode.PARTIAL2){
			// Names and inspectors are paired by position: value first, count second.
			List<String> innerStructName = new ArrayList<String>();
			innerStructName.add("aggregated_value");
			innerStructName.add("count");
			ArrayList<ObjectInspector> innerStructOI = new ArrayList<ObjectInspector>();
			switch(aggFunc){
				case MIN:
				case MAX:
					innerStructOI.add(PrimitiveObjectInspectorFactory.writableStringObjectInspector);
					break;
				case COUNT:
					innerStructOI.add(PrimitiveObjectInspectorFactory.writableLongObjectInspector);
					break;
			}
			// This is the count slot. It is always a long, whatever the aggregated value's type
			// is.
			innerStructOI.add(PrimitiveObjectInspectorFactory.writableLongObjectInspector);
			return ObjectInspectorFactory.getStandardMapObjectInspector(ObjectInspectorUtils.getStandardObjectInspector(inputIndexOI)
					, ObjectInspectorFactory.getStandardStructObjectInspector(innerStructName, innerStructOI));
		}else{
			// The value type comes straight from outputAggregationAttributeOI: String for MIN and
			// MAX, Long for COUNT.
			StandardMapObjectInspector foi = ObjectInspectorFactory.getStandardMapObjectInspector(ObjectInspectorUtils.getStandardObjectInspector(inputIndexOI)
					, outputAggregationAttributeOI);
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
			// Each buffer owns its own PivotingData of STRING type, built with the aggFunc current
			// at construction time.
			p = new PivotingData(PivotingData.ParamType.STRING, aggFunc);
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
		// A row with a null index or a null value is skipped and counts toward nothing.
		if(parameters[0] != null && parameters[1] != null){
			PivotingData.PivotingDataI pd = myagg.p.pd;
			// The index is copied because Hive may reuse the passed object, and a stored key must
			// not change.
			Object index = ObjectInspectorUtils.copyToStandardObject(parameters[0], inputIndexOI);
			// Every input value type is read in its string form here.
			String value = PrimitiveObjectInspectorUtils.getString(parameters[1], inputAggregationAttributeOI);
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
		// A new map per call. Its entries must match the partial struct inspector from init.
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
		Map<?,?> partialTable = valuesMapOI.getMap(partial);
		for (Map.Entry<?,?> entry : partialTable.entrySet()) {
			Object index = ObjectInspectorUtils.copyToStandardObject(entry.getKey(), inputIndexOI);
			// The count travels with each partial value so that merged partials keep how many rows
			// each covered.
			long countFieldWritable = aggCountOI.get(inputInnerStructOI.getStructFieldData(entry.getValue(), countField));
			// The three-argument form takes an aggregated value with its count, unlike the raw-row
			// form in iterate.
			pd.putNewRecord(index, outputAggregationAttributeOI.getPrimitiveJavaObject(inputInnerStructOI.getStructFieldData(entry.getValue(), aggValueField)), countFieldWritable);
		}
	}

	@Override
	public Object terminate(AggregationBuffer agg) throws HiveException {
		PivotAggregationBuffer myAgg = (PivotAggregationBuffer) agg;
		return myAgg.p.pd.getFinalResult();
	}

	public PivotingData.AggregationFunction getAggFunc() {
		return aggFunc;
	}

	/**
	 * Needed with the no-argument constructor; it must run before init.
	 */
	public void setAggFunc(PivotingData.AggregationFunction aggFunc) {
		this.aggFunc = aggFunc;
	}
}
