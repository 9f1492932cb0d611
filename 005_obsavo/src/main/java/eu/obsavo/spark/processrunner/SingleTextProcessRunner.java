/*
 * Runs a process over a Hive text table on one partition. run loads the lines and column metadata,
 * then passes them to the helper together with this runner. The helper calls back into this
 * runner's createDataRow and workOnPartition on the executor.
 */
package eu.obsavo.spark.processrunner;

import com.solrevex.example.Example;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;

import eu.obsavo.spark.ExampleSetMetaData;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.Tuple2;

import java.util.logging.LogRecord;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.CollectionAccumulator;

/**
 * Runs the text-backed process through SinglePartitionHelper, which collects metadata, IO objects
 * and log records into the given accumulators.
 */
public class SingleTextProcessRunner extends TextProcessRunner {

	private static final long serialVersionUID = 5218839601773418213L;

	final SinglePartitionHelper<String> helper;

	public SingleTextProcessRunner(InputParams inputParams, boolean hasEmptyInput,
			CollectionAccumulator<PushdownRunner.Meta> metaAccum,
			CollectionAccumulator<IOObject> ioObjectAccum,
			CollectionAccumulator<LogRecord> logRecordsAccum) {
		super(inputParams, hasEmptyInput);
		// Built once here from the given accumulators and the input's log limit; run reuses it on
		// each call.
		helper = new SinglePartitionHelper<>(metaAccum, ioObjectAccum, logRecordsAccum, inputParams.logLimit);
	}

	@Override
	public JavaRDD<Example> run(JavaSparkContext sc) throws SparkException, UserError {
		Tuple2<JavaRDD<String>, ExampleSetMetaData> dataWithMeta = loadInput(inputParams, sc, hasEmptyInput);
		// _1 holds the lines, an empty single-partition RDD on empty input, and _2 holds the
		// metadata; the result is lazy.
		return helper.runOnSinglePartition(sc, dataWithMeta._1, dataWithMeta._2, inputParams, hasEmptyInput, this);
	}
}
