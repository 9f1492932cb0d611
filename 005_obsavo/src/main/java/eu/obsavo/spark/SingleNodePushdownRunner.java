/*
 * Runs a process on a single node over Parquet or text input and writes the resulting examples as
 * text. runJob registers three accumulators, hands them to the format-specific process runner, and
 * saves the mapped strings. Once the save action has run, it reads the accumulators on the driver
 * to build OutputParams: IO objects, output attribute metadata, logs and macros.
 */
package eu.obsavo.spark;

import com.google.common.base.Strings;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;

import eu.obsavo.spark.processrunner.SingleParquetProcessRunner;
import eu.obsavo.spark.processrunner.SingleTextProcessRunner;
import eu.obsavo.transfer.PushdownOutputAttributeMetaData;
import eu.obsavo.transfer.parameter.CommonParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.CollectionAccumulator;

public class SingleNodePushdownRunner extends PushdownRunner {

	private static final long serialVersionUID = 1L;

    
	public static void main(String[] encodedArgs) throws Throwable {
		new SingleNodePushdownRunner().run(encodedArgs);
	}
    
    @Override
	protected OutputParams runJob(JavaSparkContext sc, InputParams inputParams) throws SparkException, OperatorException {
    	// Accumulators must be registered with the SparkContext before the runners' tasks use
    	// them, or their updates are not merged back to the driver.
    	CollectionAccumulator<Meta> metaAccum = new CollectionAccumulator<Meta>();
    	sc.sc().register(metaAccum, "metaAccum");

    	CollectionAccumulator<IOObject> ioObjectAccum = new CollectionAccumulator<IOObject>();
		sc.sc().register(ioObjectAccum, "ioObjectAccum");
		
		
		CollectionAccumulator<LogRecord> logRecordsAccum = new CollectionAccumulator<LogRecord>();
		sc.sc().register(logRecordsAccum, "logRecordsAccum");
		

		JavaRDD<Example> exampleRDD;

		// The empty-input flag is passed on so each runner can handle a process that reads no
		// files.
		final boolean hasEmptyInput = Strings.isNullOrEmpty(inputParams.inputDir);
		
		
		if (CommonParameter.FileFormat.PARQUET.equals(inputParams.fileFormat)) {
			exampleRDD = new SingleParquetProcessRunner(inputParams, hasEmptyInput, metaAccum, ioObjectAccum, logRecordsAccum).run(sc);
		} else if (CommonParameter.FileFormat.TEXTFILE.equals(inputParams.fileFormat)) {
			exampleRDD = new SingleTextProcessRunner(inputParams, hasEmptyInput, metaAccum, ioObjectAccum, logRecordsAccum).run(sc);
		} else {
			// Only PARQUET and TEXTFILE are accepted; any other format, including null, ends the
			// job here.
			throw new OperatorException("Unexpected file format: " + inputParams.fileFormat);
		}

		
		JavaRDD<String> stringRDD = exampleRDD.map(convertExampleToString(inputParams.obsavoVersion));
	
		// save file
		stringRDD.saveAsTextFile(inputParams.outputDir);

		OutputParams outputParams = new OutputParams();
		
		outputParams.ioObjects = ioObjectAccum.value();

		List<Meta> metas = metaAccum.value(); 
		// Only the first collected Meta is used. If no task added one, get(0) throws
		// IndexOutOfBoundsException.
		Meta meta = metas.get(0);
		
		if (inputParams.exaOutputConnected && meta.outputExampleSchema == null) {
			throw new SparkException("The process suggests that there is an output example set, but can't find its attributes in the accumulator. Accumulator content: " + metaAccum.toString());
		}
		
		outputParams.partitionToAMD = new HashMap<>();
		
		if (inputParams.exaOutputConnected) {
			Attributes attrs = meta.outputExampleSchema;
			Iterator<Attribute> attrIt = attrs.allAttributes();
			
			ArrayList<PushdownOutputAttributeMetaData> amdList = new ArrayList<>();
			while (attrIt.hasNext()) {
				PushdownOutputAttributeMetaData amd = new PushdownOutputAttributeMetaData();
				Attribute attribute = attrIt.next();
				amd.setAttributeName(attribute.getName());
				int valueType = attribute.getValueType();
				// value type 6: binominal
				if (valueType == 6 && (attribute.getMapping().getNegativeString() != null || attribute.getMapping().getPositiveString() != null)) {
					List<String> binominalValues = new ArrayList<String>();
					binominalValues.add(attribute.getMapping().getNegativeString());
					binominalValues.add(attribute.getMapping().getPositiveString());
					amd.setNominalMapping(binominalValues);
				}

				// The role name is looked up per attribute through the Attributes schema and
				// stored next to the value type.
				amd.setRole(attrs.getRole(attribute.getName()).getSpecialName());
				amd.setType(valueType);
				amdList.add(amd);					
			}
			
			// All attribute metadata goes under the single key "" because this runner yields one
			// output, not one per partition.
			outputParams.partitionToAMD.put("", amdList);
			
		}


		Map<String, List<LogRecord>> logs = new HashMap<String, List<LogRecord>>();
		
		// All log records are filed under one key, "0", matching the single-node execution.
		logs.put("0", logRecordsAccum.value());
		
		outputParams.logRecords = logs;
		outputParams.macros = meta.macros;
		return outputParams;
	}
	
	

}
