/*
 * Spreads one process run over Spark partitions. The input is grouped by distinct attribute value,
 * by bootstrap sample, or by a random or linear layout, and the process then runs once per group
 * on an executor. run builds the grouped RDD and gives each group to convertAndExecute. That
 * method converts rows to DataRows against a copy of the broadcast metadata and then calls
 * runOnMultiplePartitions, which calls the runner's workOnPartition. Per-partition logs, output
 * objects and metadata go into three map accumulators keyed by the partition label, and
 * driver-side warnings go into driverLogs.
 */
package eu.obsavo.spark.processrunner;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.solrevex.example.Example;
import com.solrevex.example.table.DataRow;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;

import eu.obsavo.spark.AttributePartitioner;
import eu.obsavo.spark.ExampleSetMetaData;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.PartitionLogHandler;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.PushdownTools;
import eu.obsavo.spark.Tuple2;
import eu.obsavo.spark.accumulator.MapAccumulator;
import eu.obsavo.transfer.parameter.BootstrapingMode;
import eu.obsavo.transfer.parameter.PartitionSizing;
import eu.obsavo.transfer.parameter.PartitioningMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.IntStream;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;

/**
 * Serializable because the lambdas in run call this object's instance methods, so Spark ships the
 * helper to executors along with them.
 */
public class MultiPartitionHelper<T> implements Serializable {
    private static final long serialVersionUID = -6348330344695566867L;
    /**
     * The three accumulators share one key, the partition label passed to workOnPartition, so a
     * partition's metadata, output objects and logs can be matched up on the driver.
     */
    final MapAccumulator<String, PushdownRunner.Meta> metaAccum;
    final MapAccumulator<String, Serializable> ioObjectAccum;
    final MapAccumulator<String, ArrayList<LogRecord>> logRecordsAccum;
    /**
     * Total log record budget for the whole run, divided evenly among partitions in
     * runOnMultiplePartitions.
     */
    final int logLimit;
    /**
     * Filled on the driver only, by checkForTooManyPartitionsWarning.
     */
    final List<LogRecord> driverLogs;

    public MultiPartitionHelper(MapAccumulator<String, PushdownRunner.Meta> metaAccum,
                      MapAccumulator<String, Serializable> ioObjectAccum,
                      MapAccumulator<String, ArrayList<LogRecord>> logRecordsAccum,
                      int logLimit,
                      List<LogRecord> driverLogs) {
        this.metaAccum = metaAccum;
        this.ioObjectAccum = ioObjectAccum;
        this.logRecordsAccum = logRecordsAccum;
        this.logLimit = logLimit;
        this.driverLogs = driverLogs;
    }

    /**
     * Applies only when outputs are kept per partition. With maxCollectionSize 50 and 60
     * partitions it throws, while with mergeOutput set any count passes.
     */
    public void checkForTooManyPartitionsError(InputParams inputParams, int numPartitions) throws UserError {
        if (!inputParams.mergeOutput && numPartitions > inputParams.maxCollectionSize) {
            throw new UserError(null, "spark.pushdown.too_many_partitions", new Object[]{numPartitions, inputParams.maxCollectionSize});
        }
    }

    /**
     * Advisory only: nothing is stopped. With spark.executor.instances unset the executor count
     * defaults to 2, so the warning fires above 200 distinct values.
     */
    public void checkForTooManyPartitionsWarning(JavaSparkContext sc, int attributeDistinctCount) {
        int executorInstances = Integer.parseInt(sc.getConf().get("spark.executor.instances", String.valueOf(2)));
        if (attributeDistinctCount > 100 * executorInstances) {
            driverLogs.add(new LogRecord(Level.WARNING, "Too many distinct partitioning values: " + attributeDistinctCount + ". If the execution failed, consider changing the partitioning attribute or use more executors."));
        }
    }

    /**
     * Builds the lazy result RDD: no process runs until an action is called on it. distinctList
     * and partitioningAttributeIndex matter only in attribute mode, where the index is -1 if
     * bootstrapping or empty input skipped the lookup.
     */
    public JavaRDD<Tuple2<Example, String>> run(JavaSparkContext sc,
                                                JavaRDD<T> rdd,
                                                ExampleSetMetaData exaMeta,
                                                InputParams inputParams,
                                                boolean hasEmptyInput,
                                                ProcessRunner<T> runner,
                                                List<String> distinctList,
                                                int partitioningAttributeIndex) throws UserError {

        // Broadcast once so every task reads the same metadata instead of carrying its own copy in
        // each closure.
        Broadcast<ExampleSetMetaData> exaMetaBC = sc.broadcast(exaMeta);

        JavaRDD<Tuple2<Example, String>> exampleRDD;

        // Needs at least two distinct values. With exactly one, the else branch puts all rows in
        // one partition and labels it with that value.
        if (!inputParams.bootstrap && PartitioningMode.ATTRIBUTE.equals(inputParams.partitioningMode) && distinctList.size() > 1) {
            // map each distinct value to a partition index
            Map<String, Integer> valueMapping = new HashMap<>();
            // Indices follow list order, so the first value maps to 0, the second to 1, and so on.
            for (String value : distinctList) {
                valueMapping.put(value, valueMapping.size());
            }
            // partition based on attribute value
            int partitioningAttributeIdFinal = partitioningAttributeIndex;
            int numerOfPartitions = valueMapping.size();
            // Keys each row by its attribute value so groupByKey gathers every row sharing a value
            // into one group, placed by AttributePartitioner.
            exampleRDD = rdd.mapToPair((PairFunction<T, String, T> & Serializable) row ->
                    new scala.Tuple2<>(runner.extractPartitioningAttributeValue(row, partitioningAttributeIdFinal), row))
                    .groupByKey(new AttributePartitioner(valueMapping))
                    .flatMap((FlatMapFunction & Serializable) tuple -> {
                        // The cast is needed because the FlatMapFunction is raw. Here the
                        // partition label is the attribute value itself, not a number.
                        scala.Tuple2<String, Iterable<T>> pair = (scala.Tuple2<String, Iterable<T>>) tuple;
                        return convertAndExecute(pair._2.iterator(), pair._1, exaMetaBC, hasEmptyInput, inputParams, runner, numerOfPartitions);
                    });
        } else {
            String singleAttributeValue;
            if (!inputParams.bootstrap) {
                if (PartitioningMode.ATTRIBUTE.equals(inputParams.partitioningMode) && distinctList.size() > 0) {
                    singleAttributeValue = distinctList.get(0);
                } else {
                    singleAttributeValue = null;
                }
                // In attribute mode this branch is reached only with at most one distinct value,
                // and repartitionInputRDD then coalesces to one partition.
                rdd = repartitionInputRDD(rdd, inputParams, hasEmptyInput);
            } else {
                // bootstrapping
                singleAttributeValue = null;
                // Bootstrapping builds numberOfBootstraps samples, each drawn with replacement
                // from the full input.
                if (!hasEmptyInput) {
                    double bootstrapProbability;
                    // In absolute mode the sampling fraction is derived from the row count. For
                    // example, bootstrapSize 1000 over 4000 rows gives 0.25, and zero rows give 0.
                    // Because sampling is random, each sample's size only averages the target.
                    if (BootstrapingMode.RELATIVE.equals(inputParams.bootstrapMode)) {
                        bootstrapProbability = inputParams.bootstrapProbability;
                    } else {
                        long count = inputParams.inputStatisticsCountAll != null ? inputParams.inputStatisticsCountAll : rdd.count();
                        bootstrapProbability = count > 0 ? (double) inputParams.bootstrapSize / count : 0d;
                    }
                    JavaRDD<T> rowRDDFinal = rdd;
                    // A seeded generator makes the per-sample seeds, and so the samples, repeat
                    // for the same seed.
                    final Random random = new Random(inputParams.seed);
                    // Each sample is coalesced to one partition and union keeps their order, so
                    // partition i holds bootstrap i.
                    rdd = sc.union(IntStream.range(0, inputParams.numberOfBootstraps)
                            .mapToObj(i -> rowRDDFinal
                                    .sample(true, bootstrapProbability, random.nextLong())
                                    .coalesce(1)
                            ).<JavaRDD<T>>toArray(size -> (JavaRDD<T>[]) new JavaRDD[size])
                    );
                } else {
                    // With empty input there is nothing to sample, but each bootstrap still gets
                    // its own, empty, partition run.
                    if (inputParams.numberOfBootstraps > 1) {
                        // one partition per bootstrap
                        rdd = rdd.repartition(inputParams.numberOfBootstraps);
                    }
                }
            }
            // Passed down so the log budget can be split by the real partition count.
            int numerOfPartitions = rdd.partitions().size();
            // Labels each partition with its index, unless a single attribute value was found, in
            // which case that value is used.
            exampleRDD = rdd.mapPartitionsWithIndex((Function2 & Serializable) (partitionIndex, partition) ->
                            convertAndExecute((Iterator<T>) partition,
                                    singleAttributeValue != null ? singleAttributeValue : String.valueOf((Integer) partitionIndex),
                                    exaMetaBC,
                                    hasEmptyInput,
                                    inputParams, runner, numerOfPartitions)
                    , true);
        }
        return exampleRDD;
    }

    /**
     * In RANDOM mode the partition count is either fixed or derived from the row count, for
     * example 2500 rows with partitionSize 1000 gives ceil(2.5) = 3. A count of 1 or less
     * coalesces without the limit check. LINEAR keeps the existing partitions and only checks
     * their count. Any other mode returns the RDD unchanged.
     */
    public JavaRDD<T> repartitionInputRDD(JavaRDD<T> rdd, InputParams inputParams, boolean hasEmptyInput) throws UserError {
        if (PartitioningMode.RANDOM.equals(inputParams.partitioningMode)) {
            final int p;
            if (PartitionSizing.FIXED.equals(inputParams.partitionSizing)) {
                p = inputParams.numberOfPartitions;
            } else if (hasEmptyInput) {
                // empty input is kept in a single partition
                p = 1;
            } else {
                long count = inputParams.inputStatisticsCountAll != null ? inputParams.inputStatisticsCountAll : rdd.count();
                p = (int) Math.ceil((double) count / inputParams.partitionSize);
            }
            if (p <= 1) {
                rdd = rdd.coalesce(1);
            } else {
                checkForTooManyPartitionsError(inputParams, p);
                rdd = rdd.repartition(p);
            }
        } else if (PartitioningMode.ATTRIBUTE.equals(inputParams.partitioningMode)) {
            // Reached only with at most one distinct value, so the whole input forms one group.
            rdd = rdd.coalesce(1);
        } else if (PartitioningMode.LINEAR.equals(inputParams.partitioningMode)) {
            // check if too many partitions are present
            int numPartitions = rdd.partitions().size();
            checkForTooManyPartitionsError(inputParams, numPartitions);
        }
        return rdd;
    }

    public Iterator<Tuple2<Example, String>> convertAndExecute(Iterator<T> it,
                                                               String index,
                                                               Broadcast<ExampleSetMetaData> exaMetaBC,
                                                               boolean hasEmptyInput,
                                                               InputParams inputParams,
                                                               ProcessRunner<T> runner, int numerOfPartitions) throws Exception {
        // Written to the executor's standard output, not to the partition log.
        System.out.println("Current partition: " + index);
        // work on a copy of the broadcast metadata
        ExampleSetMetaData exaMetaPartition = new ExampleSetMetaData(exaMetaBC.getValue());
        // Iterators.transform is lazy, so each row is converted only when workOnPartition pulls
        // it.
        Iterator<DataRow> itDataRow = Iterators.transform(it, row -> runner.createDataRow(row, exaMetaPartition));
        return runOnMultiplePartitions(itDataRow, index, inputParams, hasEmptyInput, exaMetaPartition, runner, numerOfPartitions);
    }

    private Iterator<Tuple2<Example, String>> runOnMultiplePartitions(Iterator<DataRow> it, String index, InputParams inputParams, boolean hasEmptyInput, ExampleSetMetaData exaMetaPartition, ProcessRunner<T> runner, int numberOfPartitions) throws Exception {
        if (inputParams.setPartitionMacro) {
            // Attribute mode uses the value itself. Otherwise the label is a partition index
            // shifted by the start value, so start 1 with index "2" gives "3". A non-numeric label
            // here would make parseInt throw.
            String macroValue = !inputParams.bootstrap && PartitioningMode.ATTRIBUTE.equals(inputParams.partitioningMode) ? index : String.valueOf(inputParams.partitionMacroStartValue + Integer.parseInt(index));
            inputParams.macros.put(inputParams.partitionMacroName, macroValue);
        }
        ArrayList<IOObject> outputIOObjectList = new ArrayList<>();
        PushdownRunner.Meta meta = new PushdownRunner.Meta();
        // Integer division: a budget of 1000 over 3 partitions gives 333 each, and more partitions
        // than the budget gives 0.
        int partitionLogLimit = logLimit / numberOfPartitions;
        PartitionLogHandler partitionLogHandler = new PartitionLogHandler(index, partitionLogLimit);
        try {

            Iterable<Example> returnHes = runner.workOnPartition(hasEmptyInput, meta, inputParams.processXML, inputParams.connectionsXML, inputParams.processConfiguration, inputParams.macros,
                    inputParams.extensionsUsed, it, exaMetaPartition.attributes, exaMetaPartition.roleMap, inputParams.ioObjectList, outputIOObjectList, partitionLogHandler,
                    inputParams.exaOutputConnected, inputParams.addPartitionIndex, index, inputParams.unconnectedExaSource);
            // Accumulators are filled only when workOnPartition returns normally. A failing
            // partition reports its logs through the exception instead.
            logRecordsAccum.addElement(index, partitionLogHandler.getLogRecords());
            ioObjectAccum.addElement(index, outputIOObjectList);
            metaAccum.addElement(index, meta);

            // The label is attached only when schema conflicts are to be resolved, otherwise it is
            // null. The transform is lazy, so examples are wrapped as Spark consumes them.
            Iterable<Tuple2<Example, String>> returnHesAndIndex = Iterables.transform(returnHes, example -> new Tuple2<>(example, inputParams.resolveSchemaConflicts ? index : null));
            return returnHesAndIndex.iterator();
        } catch (Throwable t) {
            // Carries this partition's collected logs inside the exception so they reach the
            // driver even though the accumulators were skipped.
            Map<String, List<LogRecord>> logs = new HashMap<>();
            logs.put(index, partitionLogHandler.getLogRecords());
            throw PushdownTools.createExecutorException(t, logs);
        }
    }

}
