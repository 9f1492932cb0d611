/*
 * Runs a process runner's process once over every row of an RDD. runOnSinglePartition broadcasts
 * the metadata, merges the RDD into one partition and maps it through convertAndExecute. That
 * method turns rows into DataRows as the process reads them and calls the runner's
 * workOnPartition. On success it adds log records, output objects and meta to the accumulators; on
 * failure it rethrows with the partition's logs. Nothing runs until an action consumes the
 * returned RDD.
 */
package eu.obsavo.spark.processrunner;

import com.google.common.collect.Iterators;
import com.solrevex.example.Example;
import com.solrevex.example.table.DataRow;
import com.solrevex.operator.IOObject;

import eu.obsavo.spark.ExampleSetMetaData;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.PartitionLogHandler;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.PushdownTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.util.CollectionAccumulator;

/**
 * Runs the process once over the whole input, gathered into a single partition on one executor.
 * Its meta, output objects and log records go into the accumulators; the partition index is "0".
 * It is Serializable because the Spark lambda below captures it.
 */
public class SinglePartitionHelper<T> implements Serializable {

	private static final long serialVersionUID = 3377914372215784513L;
	/**
	 * The only partition left after coalesce(1); it keys the log handler, the process call and the
	 * failure log map alike.
	 */
	private static final String INDEX = "0";

	final CollectionAccumulator<PushdownRunner.Meta> metaAccum;
	final CollectionAccumulator<IOObject> ioObjectAccum;
	final CollectionAccumulator<LogRecord> logRecordsAccum;
	final int logLimit;

	public SinglePartitionHelper(CollectionAccumulator<PushdownRunner.Meta> metaAccum,
			CollectionAccumulator<IOObject> ioObjectAccum,
			CollectionAccumulator<LogRecord> logRecordsAccum,
			Integer logLimit) {
		this.metaAccum = metaAccum;
		this.ioObjectAccum = ioObjectAccum;
		this.logRecordsAccum = logRecordsAccum;
		// Unboxing here throws a NullPointerException when logLimit is null.
		this.logLimit = logLimit;
	}

	public JavaRDD<Example> runOnSinglePartition(JavaSparkContext sc, JavaRDD<T> rdd, ExampleSetMetaData exaMeta,
			InputParams inputParams, boolean hasEmptyInput, ProcessRunner<T> runner) {
		// The executor reads the metadata from this broadcast and copies it before use, so the
		// driver's object is never changed.
		Broadcast<ExampleSetMetaData> exaMetaBC = sc.broadcast(exaMeta);
		// coalesce(1) without a shuffle puts every input partition into one task; the intersection
		// cast makes the lambda serializable for Spark.
		return rdd.coalesce(1).mapPartitions((FlatMapFunction<Iterator<T>, Example> & Serializable) it ->
				convertAndExecute(it, exaMetaBC, hasEmptyInput, inputParams, runner));
	}

	private Iterator<Example> convertAndExecute(Iterator<T> it, Broadcast<ExampleSetMetaData> exaMetaBC, boolean hasEmptyInput,
			InputParams inputParams, ProcessRunner<T> runner) {
		// work on a copy of the broadcast metadata; rows become DataRows as the process reads them
		ExampleSetMetaData exaMetaPartition = new ExampleSetMetaData(exaMetaBC.getValue());
		// Lazy mapping: a row is converted only when the process pulls it, so conversion errors
		// are raised inside workOnPartition and reach the catch below.
		Iterator<DataRow> itDataRow = Iterators.transform(it, row -> runner.createDataRow(row, exaMetaPartition));
		ArrayList<IOObject> outputIOObjectList = new ArrayList<>();
		// Filled by workOnPartition and only added to metaAccum after it returns.
		PushdownRunner.Meta meta = new PushdownRunner.Meta();
		PartitionLogHandler partitionLogHandler = new PartitionLogHandler(INDEX, logLimit);
		try {
			Iterable<Example> returnHes = runner.workOnPartition(hasEmptyInput, meta, inputParams.processXML, inputParams.connectionsXML,
					inputParams.processConfiguration, inputParams.macros, inputParams.extensionsUsed, itDataRow, exaMetaPartition.attributes,
					exaMetaPartition.roleMap, inputParams.ioObjectList, outputIOObjectList, partitionLogHandler,
					inputParams.exaOutputConnected, inputParams.addPartitionIndex, INDEX, inputParams.unconnectedExaSource);
			// the accumulators are fed only when the process succeeds
			partitionLogHandler.getLogRecords().forEach(logRecordsAccum::add);
			outputIOObjectList.forEach(ioObjectAccum::add);
			metaAccum.add(meta);
			return returnHes.iterator();
		} catch (Throwable t) {
			Map<String, List<LogRecord>> logs = new HashMap<>();
			logs.put(INDEX, partitionLogHandler.getLogRecords());
			throw PushdownTools.createExecutorException(t, logs);
		}
	}
}
