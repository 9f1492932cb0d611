/*
 * Runs one serialized process against a single HDFS input path inside a Spark task and packages
 * what it produces. runOnPartition sets the task macros and a per-partition log handler, then
 * calls runProcess. runProcess first calls initSolreVex, which sets up the engine once per JVM
 * under a static lock. It then restores the process from XML, feeds it a local copy of the file
 * plus any extra objects, executes it, and collects the outputs and final macros. On failure,
 * handleErrorType decides whether the error becomes a PartitionError result or an executor
 * exception that carries the partition's logs.
 */
package eu.obsavo.spark.hdfs.loop;

import com.solrevex.MacroHandler;
import com.solrevex.SolreVex;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.internal.DefaultLicenseManager;
import com.solrevex.license.location.LicenseLoadingException;
import com.solrevex.license.location.LicenseLocation;
import com.solrevex.license.location.LicenseStoringException;
import com.solrevex.license.product.Constraint;
import com.solrevex.license.product.DefaultProduct;
import com.solrevex.license.product.Product;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import eu.obsavo.spark.DebugLogger;
import eu.obsavo.spark.HandleErrorType;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.LogRetrievalType;
import eu.obsavo.spark.PartitionLogHandler;
import eu.obsavo.spark.PushdownTools;
import eu.obsavo.spark.SerializableOperator;
import eu.obsavo.spark.SerializationConverter;
import eu.obsavo.spark.Tuple2;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.TaskContext;

public class LoopHdfsExecutor implements Serializable {



    // license

    private static final String LICENSE = "H4sIAAAAAAAAAF2RXXOiMBSG/0qHW2pVRIHOdGYMU4WFUzXwhzsNCSHVKXnS8I7/zDg7v4N4+5te4Q2B9NNMoMjqiTe4NTUK9QdYv/QRF8508U3r92RMQYB6heaFV7KS5gpmd8QBI8nwDf+RhvEw3PTZuxAQVey9SjtT+/IsUiaJfzp8kfIREqwb097KBRWk3gPkiGzViF+oQUkA5TXPQcQoyWKpSEjnuSfVClz50F2+M76ISK3hO6OOOU9eX/ILSNmpLw7s1owEe4zX2CCptEiIByAe9qBWikyBm1gfa6a/n6jLB2OUaBW3GQ692IbzNjGgW6gg1qd0D8QI7Q4tuP78XIFNZlDt+DS96WGP4+gK7FR4ssmRHRP7NTq82iiFlguf4+JfkgZqhTGUURRnA43koGZDUT/rDEd8tkSdu3rMC2AJw8bQ9FFaEJdI0KgvB6UgQRKr0mDqdw/2KO5VspkJ93bIeRXVD5a9U1FZ1A145o98KQkALwTKZnVkXyV9U0+a+jvv8T5vsuJdsNaxzVMxk4HwhP8YHHtFj/CqAgr67bugBlaJSFu6DRK5h9gJf1lC9OPMAzuw8WGooirNky3cq3qyLxYjxuaBdTkL5mfclqX0ZGFGO9yKlWkDze9Iu4tlNy5LkIlCP9jpuaIKNr5pYZtuNdP89HgAT64khmyvbcgvyzlHZI6ZWYvPd9hkdSQb2OJ38xRAathEc2Q91H9EeWdTntf1aU/lLMB+XlLFBU8CX77I5j8KQwBKC9u4QS7TaWNtGlFQ";
    private static final String PRODUCT_SIGNATURE = "xShcKqhWGDdeTdmNc89hwaSi9aALtF2CPl09GKR4KsMSeIpqu6k+Ng5qptZzPIwZf2gq85PFtnZqDCst2RwoaOO7KL06t3514gMM63fb8C4u4TgT/X5iIDLb4IxpmI7k8oknf++T2W4uQELPL5G0gX0I+YpRe99sTQ/wfgo3KO8bIMPuF6RoI41ps8F4De90bzrKMTLHXG1LzfBDFHbiBtCTOZLAOIxnhBV2QH8zxY+mVnMJGtIgsdNK0GLCazsWGbryNohlAz3FPJq+QArRSGljiDqtzCG+1H9FLMa5Duz2/at14TWmD4UawdbEQK6dRru+fVYbJsJ5HxXPC8Rq7Q==";
    private static final Product PRODUCT = new DefaultProduct("solrevex-sparkpushdown", "7.2+", false,
            PRODUCT_SIGNATURE,
            new Constraint[]{LicenseConstants.DATA_ROW_CONSTRAINT,
                    LicenseConstants.LOGICAL_PROCESSOR_CONSTRAINT,
                    LicenseConstants.MEMORY_LIMIT_CONSTRAINT,
                    LicenseConstants.WEB_SERVICE_LIMIT_CONSTRAINT});

    /**
     * Guards the one-time SolreVex initialization shared by all tasks running in this JVM.
     */
    private final static Object initLock = new Object();
    /**
     * Being inheritable, any thread started by the task thread after runProcess sets it also sees
     * the current path; the log handler's supplier reads it to tag records with their partition.
     */
    public static final ThreadLocal<String> partitionID = new InheritableThreadLocal<>();


    private final DebugLogger debugLogger;
    private final SerializationConverter serializationConverter;

    public LoopHdfsExecutor(DebugLogger debugLogger, SerializationConverter serializationConverter) {
        this.debugLogger = debugLogger;
        this.serializationConverter = serializationConverter;
    }


    public PartitionResult runOnPartition(
            String inputPath,
            InputParams inputParams,
            int fileCount,
            final HandleErrorType handleErrorType)
    {
        debug("executor start: " + inputPath);

        // The partition macro receives the full input path; this and the "task" entry below change
        // the caller's macros map, overwriting any existing entries with the same names.
        if (inputParams.setPartitionMacro) {
            inputParams.macros.put(inputParams.partitionMacroName, inputPath);
        }

        // Stage and attempt ids come from the Spark task running this call, so this must run on an
        // executor thread where TaskContext.get() is set.
        inputParams.macros.put("task", String.format("stage: %s attempt: %s",
                TaskContext.get().stageId(),
                TaskContext.get().taskAttemptId()));

        // each partition has a fixed amount of logs
        final int partitionLogLimit = inputParams.logLimit / fileCount;

        // The supplier is evaluated lazily, so it reports whatever partitionID holds on the
        // logging thread at the time it is called.
        final PartitionLogHandler partitionLogHandler = new PartitionLogHandler(inputPath, partitionLogLimit, () -> partitionID.get());

        try {
            debug("workOnPartition start");

            final PartitionResult result = runProcess(
                    inputParams.processXML,
                    inputParams.ioObjectList,
                    partitionLogHandler,
                    inputParams.processConfiguration,
                    inputParams.macros,
                    inputParams.extensionsUsed,
                    inputPath);

            // On success, logs are attached only for ALL; the error path below attaches them for
            // every mode except NONE.
            if (LogRetrievalType.ALL == inputParams.logRetrieveType) {
                result.addLogs(partitionLogHandler.getLogRecords());
            }

            return result;

        } catch (Throwable t) {
            debug("partition error " + inputPath + ": " + t);

            // Only IGNORE_ERROR turns the failure into a result; every other type rethrows, with
            // the collected records keyed by the input path so the driver can show them.
            switch (handleErrorType) {

                case IGNORE_ERROR:
                    debug("partition error " + inputPath + " ignored");

                    final PartitionError result = new PartitionError(inputPath, t.toString());
                    if (LogRetrievalType.NONE != inputParams.logRetrieveType) {
                        result.addLogs(partitionLogHandler.getLogRecords());
                        // The warning uses getMessage, while the PartitionError above stores
                        // toString, which also includes the exception class.
                        result.addLog(new LogRecord(Level.WARNING, "Ignored error: " + t.getMessage()));
                    }
                    return result;

                default:

                    final Map<String, List<LogRecord>> logs = new HashMap<>();
                    logs.put(inputPath, partitionLogHandler.getLogRecords());
                    throw PushdownTools.createExecutorException(t, logs);
            }
        } finally {
            // Runs on every exit path, including the early return for a disabled process and any
            // exception, so handlers never pile up on the shared root logger. If runProcess
            // already removed the handler, java.util.logging ignores the second removal.
            LogService.getRoot().removeHandler(partitionLogHandler);
        }
    }

    private PartitionResult runProcess(
            String xmlString,
            List<IOObject> ioObjectList,
            PartitionLogHandler partitionLogHandler,
            ArrayList<Tuple2<String, String>> processConfigParameters,
            Map<String, String> macros,
            List<String> extensionsUsed,
            String path)
            throws Exception
    {

        debug("runProcess start " + path);


        // Set before initSolreVex, so it is already in place when the engine is initialized.
        Settings.setSetting("solrevex.logging.resource-file-jar-path", "com.solrevex.resources.i18n.LogMessages");
        final Logger logger = LogService.getRoot();
        final Level defaultLevel = Level.INFO;

        // Set before the handler is attached so that the first records it receives are already
        // tagged with this path.
        partitionID.set(path);


        logger.addHandler(partitionLogHandler);
        // INFO applies only until initSolreVex replaces it with the configured level.
        partitionLogHandler.setLevel(defaultLevel);

        initSolreVex(partitionLogHandler, processConfigParameters, extensionsUsed, path, logger, defaultLevel);

        ProcessRootOperator op = (ProcessRootOperator) new SerializableOperator(xmlString).restore();
        ExecutionUnit subproc = op.getSubprocess(0);

        // A disabled process is not run: the result holds the path with no outputs and no macros.
        if (!isOperatorEnabled(subproc)) {
            return new PartitionResult(path);

        } else {

            // remove all breakpoints
            for (Operator o : op.getAllInnerOperators()) {
                // Both breakpoint positions, 0 and 1, are cleared on every inner operator so the
                // run cannot pause waiting for interaction.
                o.setBreakpoint(0, false);
                o.setBreakpoint(1, false);
            }

            // Ports keep their declared order, which decides which one receives the file and which
            // receive the extra objects.
            List<OutputPort> connectedInputPorts = op.getSubprocess(0)
                    .getInnerSources()
                    .getAllPorts()
                    .stream()
                    .filter(Port::isConnected)
                    .collect(Collectors.toList());

            // first input port get the file as an input object
            if (!connectedInputPorts.isEmpty()) {
                // The process reads a local copy of the file, never the HDFS path itself.
                connectedInputPorts.get(0).deliver(new SimpleFileObject(copyToLocalPath(path)));
            }

            // rest of the input ports takes other input objects
            Iterator<IOObject> ioObjectIterator = ioObjectList.iterator();

            // Pairs the second and later connected ports with ioObjectList in order and stops when
            // either side runs out. With 3 connected ports and 1 object, port 2 gets the object,
            // port 3 gets nothing; surplus objects are ignored.
            connectedInputPorts.stream()
                    .skip(1)
                    .takeWhile(t -> ioObjectIterator.hasNext())
                    .forEach(it -> it.deliver(ioObjectIterator.next()));

            // Macros are added after the inputs are delivered and before execution, so the process
            // sees the partition and task macros when it runs.
            final MacroHandler mh = op.getProcess().getMacroHandler();
            for (final Map.Entry<String, String> macro : macros.entrySet()) {
                debug("Setting macro: " + macro.getKey() + ", " + macro.getValue());
                mh.addMacro(macro.getKey(), macro.getValue());
            }

            debug("SolreVex process start");
            long start = System.currentTimeMillis();

            subproc.execute();
            debug("SolreVex process finished in " + (System.currentTimeMillis() - start) + "ms");

            PartitionResult res = new PartitionResult(path);

            debug("subproc output");

            // Each sink output is converted for Spark serialization and then tagged with a
            // "partition" annotation holding the input path, so the caller can tell which
            // partition produced it.
            final IOContainer subprocOutputObjects = subproc.getInnerSinks().createIOContainer(true);
            final List<IOObject> resultObjects = subprocOutputObjects
                    .asList()
                    .stream()
                    .peek(o -> debug(()-> "resultObject: " + o.getClass().getCanonicalName()))
                    .map(serializationConverter::convertForSparkSerialization)
                    // annotate the result with the partition id
                    .peek(ioo -> ioo.getAnnotations().put("partition", path))
                    .collect(Collectors.toList());
            res.getOutputs().addAll(resultObjects);

            // Copies every macro defined after execution, including those the process set itself,
            // into the result.
            final MacroHandler mhAfterExec = op.getProcess().getMacroHandler();
            final Iterator<String> it = mhAfterExec.getDefinedMacroNames();
            while (it.hasNext()) {
                final String macroName = it.next();
                final String macroValues = mhAfterExec.getMacro(macroName);
                res.getMacros().put(macroName, macroValues);
            }

            // Detached here so later records from this thread stop reaching this partition;
            // runOnPartition removes it again in its finally block.
            logger.removeHandler(partitionLogHandler);

            debug(String.format("runprocess end '%s' with %d outputs", path, res.getOutputs().size()));

            return res;
        }
    }

    private void initSolreVex(
            PartitionLogHandler partitionLogHandler,
            ArrayList<Tuple2<String, String>> processConfigParameters,
            List<String> extensionsUsed,
            String partitionId,
            Logger logger,
            Level defaultLevel)
            throws IOException
    {
        debug("SolreVex init called " + partitionId);

        // Every task in the JVM takes this lock. Only the first one performs initialization; the
        // others wait and then only set their own handler level.
        synchronized (initLock) {

            if (!SolreVex.isInitialized()) {
                debug("SolreVex init SYNCHRONIZED " + partitionId);

                long startTimestamp = System.currentTimeMillis();

                // Execution mode, extension directory and plugin flag are all set before
                // SolreVex.init is called.
                SolreVex.setExecutionMode(SolreVex.ExecutionMode.COMMAND_LINE);

                String extensionDirName = setupExtensionDir(extensionsUsed);
                Plugin.addAdditionalExtensionDir(extensionDirName);
                Plugin.setInitPlugins(true);

                try {
                    // Registration can only happen once, so an IllegalStateException here means a
                    // manager is already registered and is kept.
                    LicenseManagerRegistry.INSTANCE.set(new DefaultLicenseManager());

                } catch (IllegalStateException e) {
                    // a license manager is already registered
                }

                ParameterService.setParameterValue("solrevex.proxy.mode", "Direct (no proxy)");

                // The location passed to init stores nothing, and every product id receives the
                // same single embedded key.
                SolreVex.init(PRODUCT, new LicenseLocation() {
                    @Override
                    public void storeLicense(
                            String productId,
                            String productVersion,
                            String edition,
                            LocalDate startLicenseDate,
                            LocalDate endLicenseDate,
                            String licenseKey)
                            throws LicenseStoringException
                    {
                        // licenses are not stored
                    }

                    @Override
                    public List<String> loadLicenses(String productId)
                            throws LicenseLoadingException
                    {
                        return Collections.singletonList(LICENSE);
                    }
                });

                // fill parameters
                for (Tuple2<String, String> confItem : processConfigParameters) {
                    ParameterService.setParameterValue(confItem._1, confItem._2);
                }

                // The configured level applies to the root logger; a missing or unparseable value
                // falls back to INFO.
                logger.setLevel(parseCustomLogLevel(ParameterService.getParameterValue("solrevex.gui.log_level"), defaultLevel));

                // keep only the partition log handlers
                logger.setUseParentHandlers(false);

                // With parent handlers disabled and every other handler removed, root log output
                // goes only to PartitionLogHandler instances.
                for (Handler toRemove : logger.getHandlers()) {
                    if (!(toRemove instanceof PartitionLogHandler)) {
                        logger.removeHandler(toRemove);
                    }
                }

                debug("SolreVex init end " + partitionId);
                debug("SolreVex init took " + (System.currentTimeMillis() - startTimestamp) + "ms");

            } else {
                debug("SolreVex already initialized " + partitionId);
            }

            // Outside the if, so every task's handler gets the configured level, whether or not
            // this call did the initialization.
            partitionLogHandler.setLevel(parseCustomLogLevel(ParameterService.getParameterValue("solrevex.gui.log_level"), defaultLevel));
        }
    }

    /**
     * Returns defaultLevel for null, Level.parse otherwise. "FINE" gives Level.FINE, and "800"
     * gives INFO. An unknown name such as "verbose" logs a warning and keeps defaultLevel.
     */
    private static Level parseCustomLogLevel(String levelName, Level defaultLevel) {

        Level logLevel = defaultLevel;

        try {
            if (levelName != null) {
                logLevel = Level.parse(levelName);
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            LogService.getRoot().warning("Could not set log level to: " + levelName);
        }

        return logLevel;
    }

    private static String setupExtensionDir(List<String> extensionsUsed)
            throws IOException
    {
        File cd = new File(".");
        // Resolved under the working directory, so all tasks in a JVM share one extensions folder.
        String extensionDirName = System.getProperty("user.dir") + "/tmp/extensions";

        File extensionDir = new File(extensionDirName);
        // Files are copied only when the directory does not yet exist; an existing directory is
        // reused as it is, even if extensionsUsed has changed.
        if (!extensionDir.exists()) {

            // The extra exists check covers the case where mkdirs fails because the directory
            // appeared in the meantime.
            if (!extensionDir.mkdirs() && !extensionDir.exists()) {
                throw new IOException("Could not setup extensions, could not create directory: " + extensionDirName);
            }

            final Set<String> extensions = new HashSet<>(extensionsUsed);
            // Selects files in the current directory whose exact names appear in extensionsUsed;
            // names with no matching file are skipped without error.
            File[] files = cd.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return extensions.contains(name);
                }
            });

            if (files == null) {
                throw new IOException("Could not setup extensions, failed to list directory: " + extensionDirName);
            }

            for (File f : files) {
                String dstFile = extensionDirName + "/" + f.getName();
                FileUtils.copyFile(f, new File(dstFile));
            }
        }

        return extensionDirName;
    }

    private static File copyToLocalPath(String hdfsPathString) throws IOException {

        Path hdfsPath = new Path(hdfsPathString);

        String localDir = System.getProperty("java.io.tmpdir");
        // The name joins stage id, partition id, a random UUID and the source name, for example
        // "3-17-<uuid>-part-00017.csv", so concurrent tasks and repeated reads never collide in
        // the temp directory.
        Path localPath = new Path("file://" +
                localDir + File.separator +
                TaskContext.get().stageId() + "-" +
                TaskContext.get().partitionId() + "-" +
                UUID.randomUUID().toString() + "-" +
                hdfsPath.getName());

        // The filesystem is the default one from a fresh Hadoop Configuration.
        FileSystem fs = FileSystem.get(new Configuration());

        fs.copyToLocalFile(hdfsPath, localPath);
        File localFile = new File(localPath.toUri());
        // A process may hand the file on as its result, so the copy is deleted when the executor ends.
        localFile.deleteOnExit();
        return localFile;
    }

    private static boolean isOperatorEnabled(ExecutionUnit executionUnit) {
        // Reports the enabled flag of the operator that encloses the subprocess, which here is the
        // restored root operator.
        return executionUnit.getEnclosingOperator().isEnabled();
    }

    private void debug(Object o) {
        debugLogger.debug(o);
    }

    /**
     * Takes a supplier so the message is built only when the debug logger evaluates it.
     */
    private void debug(Supplier<String> supplier) {
        debugLogger.debug(supplier);
    }

}
