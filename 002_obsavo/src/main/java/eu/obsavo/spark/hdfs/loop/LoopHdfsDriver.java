/*
 * Runs a loop over HDFS files as a Spark job and records the outcome as one JSON document in
 * potoDir. run first stops if an earlier attempt left a user error, clears old output and
 * optionally starts executor GC monitoring. It then calls runJob, which lists the target files and
 * runs LoopHdfsExecutor once per file on the executors. runJob merges the collected results into
 * per-port outputs, partition errors, logs, macros and job statistics. On any failure, run writes
 * an error document instead, creates a flag file for user errors and rethrows.
 */
package eu.obsavo.spark.hdfs.loop;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;

import eu.obsavo.spark.DebugLogger;
import eu.obsavo.spark.ExecutorGCMonitor;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.JobStats;
import eu.obsavo.spark.LogRetrievalType;
import eu.obsavo.spark.ProcessExceptionWithLogs;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.PushdownTools;
import eu.obsavo.spark.RunnerTools;
import eu.obsavo.spark.SerializationConverter;
import eu.obsavo.spark.Tuple2;
import eu.obsavo.spark.hdfs.HdfsFileSystemProvider;
import eu.obsavo.transfer.ProcessExceptionTO;
import eu.obsavo.transfer.ProcessOutputTO;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.logging.LogRecord;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

public class LoopHdfsDriver implements Serializable {

    private final LoopHdfsExecutor loopHdfsExecutor;
    private final DebugLogger debugLogger;

    /**
     * The transient collaborators are used only on the driver. The map lambda in runJob captures
     * this object, and these fields are left out when it is serialized, unlike loopHdfsExecutor,
     * which the executors call.
     */
    private final transient HdfsTargetFilesProvider hdfsTargetFilesProvider;
    private final transient HdfsFileSystemProvider hdfsFileSystemProvider;
    private final transient PartitionsCalculator calculator;
    private final transient SerializationConverter serializationConverter;

    public LoopHdfsDriver(LoopHdfsExecutor loopHdfsExecutor,
                          HdfsTargetFilesProvider hdfsTargetFilesProvider,
                          HdfsFileSystemProvider hdfsFileSystemProvider,
                          PartitionsCalculator partitionsCalculator,
                          SerializationConverter serializationConverter,
                          DebugLogger debugLogger) {
        this.loopHdfsExecutor = loopHdfsExecutor;
        this.hdfsTargetFilesProvider = hdfsTargetFilesProvider;
        this.hdfsFileSystemProvider = hdfsFileSystemProvider;
        this.calculator = partitionsCalculator;
        this.serializationConverter = serializationConverter;
        this.debugLogger = debugLogger;
    }

    public void run(final InputParams inputParams, JavaSparkContext sc) throws Throwable {
        FileSystem fs = hdfsFileSystemProvider.getFs(sc.hadoopConfiguration());

        inputParams.inputDir = RunnerTools.resolveInputDir(sc, inputParams.inputDir);

        // The catch block below creates this flag file next to potoDir for user errors, so a
        // retried attempt stops here instead of running the process again.
        boolean exists = fs.exists(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
        if(exists) {
            throw new SparkException("UserError occured. Please check the logs in SolreVex Studio or the the logs of the first Application attempt.");
        }
        // Output left by an earlier attempt is removed so this attempt can write its own result.
        fs.delete(new Path(inputParams.potoDir), true);


        //Start GC monitor
        ExecutorGCMonitor monitor = new ExecutorGCMonitor();

        // The monitor is created before the try so that the catch block can ask isJobKilled even
        // when monitoring was never started.
        try {
            if (inputParams.monitorExecutorGC) {
                System.out.println("Starting Executor Health Monitoring");

                Integer lookbackSeconds = inputParams.gcMonitorLookbackSeconds;
                Double gcThreshold = inputParams.gcMonitorGcTreshold;

                // Process configuration entries override the input parameter values, and the last
                // matching entry wins. A value that does not parse throws inside the try and is
                // reported like any other failure.
                for (Tuple2<String, String> setting : inputParams.processConfiguration) {
                    if ("solrevex.obsavo.spark.lookbacksecs".equals(setting._1)) {
                        lookbackSeconds = Integer.parseInt(setting._2);
                    }
                    if ("solrevex.obsavo.spark.gctreshold".equals(setting._1)) {
                        gcThreshold = Double.parseDouble(setting._2);
                    }
                }

                monitor.setLookbackSecs(lookbackSeconds);
                monitor.setGcTreshold(gcThreshold);
                monitor.listen(sc.sc());

            } else {
                System.out.println("Executor Health Monitoring disabled");
            }

            PushdownRunner.OutputParams outputParams = runJob(inputParams, sc, fs);

            ProcessOutputTO poto = new ProcessOutputTO(outputParams.partitionToAMD, outputParams.ioObjects,
                    outputParams.logRecords, outputParams.macros);
            poto.setPartitionErrors(outputParams.partitionErrors);
            poto.setJobStats(outputParams.jobStats);

            // A one-element list in one partition makes saveAsTextFile write a single part file
            // holding the JSON line.
            List<String> potoList = List.of(poto.toJson());
            sc.parallelize(potoList, 1).saveAsTextFile(inputParams.potoDir);

        } catch (Throwable e) {
            Throwable throwable = e;
            Map<String, List<LogRecord>> logRecords = null;
            ProcessExceptionTO processExceptionTO;
            // The branches are tried in this order: a process exception carried with logs from the
            // executors, a GC-monitor kill, an executor loss, a user error thrown directly, and
            // finally any other throwable wrapped as a plain Exception.
            ProcessExceptionWithLogs processExceptionWithLogs = PushdownTools.extractOriginalProcessExceptionWithLogs(e);

            boolean addUserErrorFlag = false;

            if (processExceptionWithLogs != null) {
                logRecords = processExceptionWithLogs.logRecords;
                processExceptionTO = processExceptionWithLogs.processExceptionTO;
                // From here on, the unwrapped process exception replaces the Spark failure, so it
                // is the exception rethrown at the end.
                throwable = processExceptionTO.getProcessException();
                if (throwable instanceof UserError) {
                    addUserErrorFlag = true;
                }
            } else if (monitor.isJobKilled()) {
                System.out.println("GC Monitor killed the application or OOM. Returning with exception.");
                sc.sc().requestExecutors(1);
                processExceptionTO = new ProcessExceptionTO(new UserError(null, "spark.pushdown.oom"));
            } else if (throwable.getMessage() != null && throwable.getMessage().contains("ExecutorLostFailure")) {
                // Only the message text is matched, and the original stack trace is kept on the
                // replacement exception.
                processExceptionTO = new ProcessExceptionTO(new Exception("Process Pushdown possibly ran out of memory on the cluster."), throwable.getStackTrace());
            } else if (throwable instanceof UserError) {
                processExceptionTO = new ProcessExceptionTO(throwable);
                addUserErrorFlag = true;
            } else {
                processExceptionTO = new ProcessExceptionTO(new Exception(throwable.toString()), throwable.getStackTrace());
            }

            // Log records are present only when the failure carried them; the other branches leave
            // them null.
            ProcessOutputTO poto = new ProcessOutputTO(logRecords, processExceptionTO);

            List<String> mtoList = new ArrayList<>(1);
            mtoList.add(poto.toJson());

            if (sc != null) {
                sc.parallelize(mtoList, 1).saveAsTextFile(inputParams.potoDir);
            }

            // The flag is written after the error document, and the stream is closed at once, so
            // only the file's existence matters.
            if(addUserErrorFlag) {
                FSDataOutputStream fin = null;
                try {
                    fin = fs.create(new Path(inputParams.potoDir + "_PROCESS_ERROR_FLAG"));
                } finally {
                    if (fin != null) {
                        fin.close();
                    }
                }
            }

            throw throwable;

        }
    }

    private PushdownRunner.OutputParams runJob(InputParams inputParams, JavaSparkContext sc, FileSystem fs) throws IOException {
        debug("runJob start");
        PushdownRunner.OutputParams outputParams = new PushdownRunner.OutputParams();
        JobStats jobStats = new JobStats();

        // Each element is a full path string, or an entry of the caller's input file list when no
        // HDFS path is set.
        String[] fileStatusList = hdfsTargetFilesProvider.getTargetHdfsFiles(inputParams, fs);

        int fileCount = fileStatusList.length;
        debug("files: " + fileCount);

        jobStats.setInputSize(fileCount);
        // estimate number of partitions
        int numberOfPartitions = calculator.estimateNumberOfPartitions(fileCount, inputParams.numberOfPartitions);

        debug("Executing job using " + numberOfPartitions + " partitions");

        JavaRDD<String> filesRDD = sc.parallelize(Arrays.asList(fileStatusList), numberOfPartitions);

        debug("filesRDD " + filesRDD);
        // count runs a separate Spark job over the path list before the map below is executed.
        debug("filesRDD count " + filesRDD.count());
        // The intersection cast makes the lambda serializable so it can be shipped to executors.
        // Each path is processed with the shared inputParams and the total file count, and null
        // results are dropped.
        JavaRDD<PartitionResult> resultRDD = filesRDD.map((Function & Serializable) fileStatus ->
                loopHdfsExecutor.runOnPartition((String) fileStatus,
                        inputParams,
                        fileCount,
                        inputParams.handleErrorType)
        ).filter(Objects::nonNull);


        debug("collect start");
        // collect brings every partition result, with its outputs and logs, into driver memory.
        List<PartitionResult> resultList = resultRDD.collect();
        debug("collect result: " + resultRDD);

        debug("result count: " + resultList.size());
        jobStats.setResultSize(resultList.size());

        // The port count is the length of the longest output list among the collected results, or
        // 0 when none were collected, and it bounds the loop below.
        int outputPortCount = resultList.stream()
                .map(PartitionResult::getOutputs)
                .mapToInt(List::size)
                .max()
                .orElse(0);
        debug("port count: " + outputPortCount);
        // A TreeMap keeps partition errors sorted by partition id.
        Map<String, String> partitionErrors = new TreeMap<>();
        Map<String, String> macros = new HashMap<>();
        Set<String> duplicatedMacros = new HashSet<>();

        List<IOObjectCollection<IOObject>> outputsList = new ArrayList<>();

        for (PartitionResult partitionResult : resultList) {
            if (!(partitionResult instanceof PartitionError)) {
                for (int portIndex = 0; portIndex < outputPortCount; portIndex++) {
                    IOObject ioo = partitionResult.getOutputs().get(portIndex);
                    debug("result " + portIndex + ": " + ioo.getClass().getCanonicalName());

                    // Collections are created lazily, so an index in outputsList equals an output
                    // port index. Each collection holds one converted object per successful
                    // result, in collect order.
                    if (outputsList.size() <= portIndex) {
                        outputsList.add(new IOObjectCollection<>());
                    }
                    outputsList.get(portIndex).add(serializationConverter.convertForTOSerialization(ioo));

                }
                // Logs of successful partitions are kept only for ALL; failed partitions keep
                // their logs for every type except NONE.
                if (LogRetrievalType.ALL == inputParams.logRetrieveType) {
                    outputParams.logRecords.put(partitionResult.getPartitionId(), partitionResult.getLogs());
                }
            } else {
                debug("error " + partitionResult.getPartitionId());
                partitionErrors.put(partitionResult.getPartitionId(),
                        ((PartitionError) partitionResult).getErrorMessage());
                if (LogRetrievalType.NONE != inputParams.logRetrieveType) {
                    outputParams.logRecords.put(partitionResult.getPartitionId(), partitionResult.getLogs());
                }
            }
            // The first value of a macro is kept, and a later different value marks the key as
            // duplicated for removal below. For example, m=1 and m=2 from two files drops m, while
            // m=1 twice keeps it.
            partitionResult.getMacros().forEach((key, value) -> {
                if (macros.containsKey(key) && !Objects.equals(macros.get(key), value)) {
                    duplicatedMacros.add(key);
                } else {
                    macros.put(key, value);
                }
            });
        }

        jobStats.setErrorCount(partitionErrors.size());
        Set<String> distinctErrors = new HashSet<>(partitionErrors.values());
        // For example, three files whose three collected results are all errors with the same
        // message set that message as the common error. With only one file, no common error is
        // set.
        if (fileCount > 1 && partitionErrors.size() == resultList.size() && distinctErrors.size() == 1) {
            String message = distinctErrors.iterator().next();
            jobStats.setCommonError(message);
            debug("All executors failed with the same error: " + message);
        }

        outputParams.jobStats = jobStats;
        outputParams.partitionErrors = partitionErrors;
        // Write TOs
        outputParams.ioObjects = new ArrayList<>();
        outputParams.ioObjects.addAll(outputsList);

        // Removal happens after merging, so a conflicting macro is dropped even if later
        // partitions agreed with its first value.
        duplicatedMacros.forEach(m -> {
            debug("macro removed because it contains multiple values across different partitions: " + m);
            macros.remove(m);
        });

        // When setPartitionMacro is set, the partition macro name is never returned, whatever
        // values the partitions reported.
        if (inputParams.setPartitionMacro) {
            macros.remove(inputParams.partitionMacroName);
        }

        outputParams.macros = macros;

        return outputParams;
    }

    private void debug(String message) {
        this.debugLogger.debug(message);
    }

    private void debug(Supplier<String> supplier) {
        this.debugLogger.debug(supplier);
    }
}
