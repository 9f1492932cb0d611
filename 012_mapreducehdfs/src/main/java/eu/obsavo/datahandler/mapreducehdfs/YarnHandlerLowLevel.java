package eu.obsavo.datahandler.mapreducehdfs;

import eu.obsavo.exception.LowLevelExceptionWrapper;
import eu.obsavo.tools.LogCollectionMethod;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HarFs;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.file.tfile.TFile;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationResourceUsageReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.NodeState;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.api.records.YarnClusterMetrics;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.logaggregation.AggregatedLogFormat;
import org.apache.hadoop.yarn.logaggregation.LogAggregationUtils;
import org.apache.hadoop.yarn.util.Times;

/**
 * A class for MapReduce/Yarn plug-in for Obsavo.
 */
public class YarnHandlerLowLevel {
    private final MRHDFSHandlerLowLevel mrhdfsHandlerLowLevel;
    private final Configuration configuration;
    private final String hadoopClasspath;
    private ExecutorService executor = Executors.newCachedThreadPool();

    private abstract static class NamedCallable<T> implements Callable<T> {
        private String name;
        NamedCallable(String name) {
            this.name = name;
        }
        @Override
        public String toString() {
            return name;
        }
    }
    private NamedCallable<Integer> getNumberOfNodesTask;
    private NamedCallable<Map<String, Object>> getNodeResourcesTask;
    private NamedCallable<ClusterResources> getClusterResourcesTask;

    /**
     * name of the key in the map returned by getNodeResources to get the minimal memory available on a node
     */
    public static final String NODE_RESOURCES_MIN_MEMORY = "minMemory";

    /**
     * name of the key in the map returned by getNodeResources to get the minimal number of cores available on a node
     */
    public static final String NODE_RESOURCES_MIN_VIRTUAL_CORES = "minVirtualCores";

    /**
     * name of the key in the map returned by getNodeResources to get the maximal memory available on a node
     */
    public static final String NODE_RESOURCES_MAX_MEMORY = "maxMemory";

    /**
     * name of the key in the map returned by getNodeResources to get the number of cores available on a node with maximal memory
     */
    public static final String NODE_RESOURCES_VIRTUAL_CORES_MAX_MEM_NODE = "maxVirtualCores";

    /**
     * name of the key in the map returned by getNodeResources to get whether a node has maximal memory and this memory
     * is unique, i.e. there isn't any other node with the same memory size
     */
    public static final String NODE_RESOURCES_SINGLE_GIANT_NODE = "singleGiantNode";


    // Spark monitoring
    private static final int SPARK_REPORT_INTERVAL = 5000; // millisec
    /**
     * The counter is decremented once per poll, so 12 polls of 5000 ms give roughly one resource
     * check per 60 seconds.
     */
    private static final int SPARK_RESOURCE_CHECK_INTERVALS = 12; // report once in an every minute



    //------------------------------------
    /**
     * Integer code for minimum information.
     */
    public static final int LOGSERVICE_MINIMUM = 0;

    /**
     * Integer code for status messages to be shown by Obsavo.
     */
    public static final int LOGSERVICE_STATUS = 2;

    /**
     * Integer code for notability messages to be shown by Obsavo.
     */
    public static final int LOGSERVICE_NOTE = 4;

    /**
     * Integer code for potential error messages to be shown by Obsavo.
     */
    public static final int LOGSERVICE_WARNING = 5;

    /**
     * Integer code for error messages to be shown by Obsavo.
     */
    public static final int LOGSERVICE_ERROR = 6;

    /**
     * The number of the first container, whose log is collected by getJobLogs_invoke
     */
    private static final int DEFAULT_CONTAINER_TO_LOG = 1;

    /**
     * Starting of the container id given by Hadoop
     */
    private static final String CONTAINER_REGEXP_START = "^container(_e[0-9]{2,})?_[0-9]{13}_[0-9]{4,}_";
    // Format: container[_e{epoch}]_{ClusterTimeStamp}_{ApplicationId}_{attemptId}_{containerId}
    // ApplicationId = 4 digits (there can be more)
    // attemptId = 2 digits
    // containerId = 6 digits

    private static final int LOG_LENGTH_LIMIT = 3; // read this many log message chunks from each task log

    /**
     * ctor
     */
    public YarnHandlerLowLevel(Object mrhdfsHandlerLowLevel) {
        // The argument must be an MRHDFSHandlerLowLevel; any other type fails here with
        // ClassCastException. Configuration and classpath are read once, so later changes to the
        // handler are not seen.
        this.mrhdfsHandlerLowLevel = (MRHDFSHandlerLowLevel) mrhdfsHandlerLowLevel;
        this.configuration = this.mrhdfsHandlerLowLevel.getHadoopConfiguration();
        this.hadoopClasspath = this.mrhdfsHandlerLowLevel.getHadoopClasspath();

        // Each call builds, starts and stops its own YarnClient, so tasks share no client state
        // and can run concurrently on the executor.
        getNumberOfNodesTask = new NamedCallable<Integer>("get number of nodes") {
            @Override
            public Integer call() throws YarnException, IOException {
                YarnClient yarnClient = YarnClient.createYarnClient();
                yarnClient.init(configuration);
                yarnClient.start();
                YarnClusterMetrics yarnClusterMetrics = yarnClient.getYarnClusterMetrics();
                int res = yarnClusterMetrics.getNumNodeManagers();
                yarnClient.stop();
                return res;
            }
        };
        getNodeResourcesTask = new NamedCallable<Map<String, Object>>("get node resources") {
            @Override
            public Map<String, Object> call() throws YarnException, IOException
            {
                YarnClient yarnClient = YarnClient.createYarnClient();
                yarnClient.init(configuration);
                yarnClient.start();
                try {

                // Only nodes in the NEW, REBOOTED or RUNNING state are counted. Nodes in any other
                // state contribute neither memory nor cores.
                List<NodeReport> list = yarnClient.getNodeReports(NodeState.NEW, NodeState.REBOOTED,
                        NodeState.RUNNING);
                // The sentinels survive an empty node list. minMemory and minVirtualCores then end
                // up as the scheduler limits, or Integer.MAX_VALUE when those are unset. maxMemory
                // and virtualCoresMaxMemNode stay at Integer.MIN_VALUE, and singleGiantNode stays
                // true.
                int minMemory = Integer.MAX_VALUE;
                int minVirtualCores = Integer.MAX_VALUE;
                int maxMemory = Integer.MIN_VALUE;
                int virtualCoresMaxMemNode = Integer.MIN_VALUE;
                List<Integer> memoryList = new ArrayList<>();
                for (NodeReport nodeReport : list) {
                    Resource resource = nodeReport.getCapability();
                    int memory = resource.getMemory();
                    memoryList.add(memory);
                    int virtualCores = resource.getVirtualCores();
                    if (memory < minMemory) {
                        minMemory = memory;
                    }
                    if (virtualCores < minVirtualCores) {
                        minVirtualCores = virtualCores;
                    }
                    // The comparison is strict, so when several nodes share the largest memory,
                    // the cores are taken from the first of them in report order.
                    if (memory > maxMemory) {
                        maxMemory = memory;
                        virtualCoresMaxMemNode = virtualCores;
                    }
                }
                boolean singleGiantNode = true;
                // For example, node memories 8192, 16384 and 16384 give maxMemory 16384 occurring
                // twice, so singleGiantNode is false. With 8192, 8192 and 16384 it stays true.
                if (Collections.frequency(memoryList, maxMemory) > 1) {
                    singleGiantNode = false;
                }
                // The per-node figures are clamped to the scheduler's single-container limits,
                // since a container cannot ask for more. With a limit of 12288 MB, the 8192/16384
                // nodes yield minMemory 8192 and maxMemory 12288. The singleGiantNode flag is
                // computed before this clamp.
                int maximumAllocationMb = configuration.getInt("yarn.scheduler.maximum-allocation-mb", Integer.MAX_VALUE);
                if (maximumAllocationMb < minMemory) {
                    minMemory = maximumAllocationMb;
                }
                if (maximumAllocationMb < maxMemory) {
                    maxMemory = maximumAllocationMb;
                }
                int maximumAllocationVCores = configuration.getInt("yarn.scheduler.maximum-allocation-vcores", Integer.MAX_VALUE);
                if (maximumAllocationVCores < minVirtualCores) {
                    minVirtualCores = maximumAllocationVCores;
                }
                if (maximumAllocationVCores < virtualCoresMaxMemNode) {
                    virtualCoresMaxMemNode = maximumAllocationVCores;
                }

                Map<String, Object> m = new HashMap<>();
                m.put(NODE_RESOURCES_MIN_MEMORY, minMemory);
                m.put(NODE_RESOURCES_MIN_VIRTUAL_CORES, minVirtualCores);
                m.put(NODE_RESOURCES_MAX_MEMORY, maxMemory);
                m.put(NODE_RESOURCES_VIRTUAL_CORES_MAX_MEM_NODE, virtualCoresMaxMemNode);
                m.put(NODE_RESOURCES_SINGLE_GIANT_NODE, singleGiantNode);
                return m;
                } finally {
                    yarnClient.stop();
                }
            }
        };
        getClusterResourcesTask = new NamedCallable<ClusterResources>("get cluster report") {
            @Override
            public ClusterResources call() throws YarnException, IOException {
                YarnClient yarnClient = YarnClient.createYarnClient();
                yarnClient.init(configuration);
                yarnClient.start();

                List<NodeReport> list = yarnClient.getNodeReports(NodeState.NEW, NodeState.REBOOTED,
                        NodeState.RUNNING);
                // An unset limit becomes Integer.MAX_VALUE, meaning no cap. Node capabilities are
                // stored unclamped alongside these limits.
                ClusterResources rcr = new ClusterResources(
                        configuration.getInt("yarn.scheduler.maximum-allocation-mb", Integer.MAX_VALUE),
                        configuration.getInt("yarn.scheduler.maximum-allocation-vcores", Integer.MAX_VALUE)
                );
                for (NodeReport nodeReport : list) {
                    Resource resource = nodeReport.getCapability();
                    int memory = resource.getMemory();
                    int virtualCores = resource.getVirtualCores();
                    rcr.addNode(new ClusterResources.Node(nodeReport.getNodeId().toString(), memory, virtualCores));
                }

                yarnClient.stop();
                return rcr;
            }
        };
    }

    /**
     * Entry method to get the number of nodes in the cluster.
     *
     */
    public Integer getNumberOfNodeManagers_invoke() throws IOException {
        return invoke(getNumberOfNodesTask);
    }

    /**
     * Entry method to get the available resources of the nodes in the cluster
     *
     * @return map with {@value #NODE_RESOURCES_MIN_MEMORY}, {@value #NODE_RESOURCES_MIN_VIRTUAL_CORES},
     * {@value #NODE_RESOURCES_MAX_MEMORY}, {@value #NODE_RESOURCES_VIRTUAL_CORES_MAX_MEM_NODE}, {@value #NODE_RESOURCES_SINGLE_GIANT_NODE}
     *
     */
    public Map<String, Object> getNodeResources_invoke() throws IOException {
        return invoke(getNodeResourcesTask);
    }

    /**
     * Entry method to get the available resources of the nodes in the cluster
     *
     * @return ClusterResources indicating the capability of the nodes and the maximum allocation limits
     */
    public ClusterResources getClusterResources_invoke() throws IOException {
        return invoke(getClusterResourcesTask);
    }

    /**
     * Invokes a task on a different thread and returns the result passed by the task.
     * If the calling thread gets interrupted return with null.
     * If the task throws an IOException it gets rethrown on the calling thread.
     * If the task throws a RuntimeException it gets rethrown on the calling thread.
     * If the task times out a new IOException is thrown on the calling thread.
     *
     * @param task The task we want to execute.
     * @param <T> The type of the value returned by the task
     * @return The value returned by the task
     * @throws IOException Thrown by the task, is passed on if thrown by it, and if timed out.
     * @throws RuntimeException Is thrown if the task threw a RuntimeException
     */
    private <T> T invoke(NamedCallable<T> task) throws IOException {
        // The task runs on the pooled executor so that a stalled ResourceManager call can be
        // abandoned after mrhdfsHandlerLowLevel.timeout seconds. Callers must handle a null
        // result, which is returned when the calling thread is interrupted while waiting.
        Future<T> future = executor.submit(task);
        try {
            T res = future.get(mrhdfsHandlerLowLevel.timeout.get(), TimeUnit.SECONDS);
            return res;
        } catch (InterruptedException e) {
            System.out.println(task + " has been cancelled.");
            return null;
        } catch (ExecutionException e) {
            // Only the cause is rethrown, so callers see the task's own IOException or
            // RuntimeException rather than an ExecutionException. Checked exceptions such as
            // YarnException arrive wrapped in a RuntimeException.
            Throwable t = e.getCause();
            if (t instanceof IOException) {
                throw (IOException) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }
        } catch (TimeoutException e) {
            // The task's toString, which is its NamedCallable name, identifies which cluster query
            // timed out.
            throw new IOException("Timeout occured during " + task, e);
        }
    }

    /**
     * Tracks the progress of a Spark application running on Yarn.
     *
     * @param appId The Yarn ApplicationId indicating the application to be monitored
     * @param messageQueue A message queue for communication with Obsavo
     * @param commandQueue A command queue for communication with Obsavo
     * @return An indication of the final status of the application as defined in Yarn's FinalApplicationStatus
     */
    public String monitorSparkApplication_invoke(String appId, Queue<String> messageQueue, Queue<String> commandQueue) {
        // Messages are written as "<LOGSERVICE code>|<text>". Only a terminal YARN state, a STOP
        // command or a YARN/IO failure ends this loop.
        int interval = SPARK_REPORT_INTERVAL;
        int resourceCheckInterval = SPARK_RESOURCE_CHECK_INTERVALS;
        boolean isResourcesGranted = false;

        ApplicationId applicationId = ApplicationId.fromString(appId);

        try (YarnClient yarnClient = YarnClient.createYarnClient()) {
            yarnClient.init(configuration);
            yarnClient.start();

            messageQueue.add(LOGSERVICE_NOTE + "|Spark application monitoring started for " + appId);

            while (true) {

                // Check command queue
                if (!commandQueue.isEmpty()) {
                    // Commands are consumed one per poll. Anything other than "STOP" is removed
                    // and ignored.
                    String command = commandQueue.remove();
                    if (command.equals("STOP")) {
                        // UNDEFINED is returned if the kill or the follow-up report throws; the
                        // error is then reported only through the message queue.
                        FinalApplicationStatus finalApplicationStatus = FinalApplicationStatus.UNDEFINED;
                        try {
                            yarnClient.killApplication(applicationId);
                            finalApplicationStatus = yarnClient.getApplicationReport(applicationId).getFinalApplicationStatus();
                            yarnClient.stop();
                            messageQueue.add(LOGSERVICE_NOTE + "|Spark application finished.");
                            messageQueue.add(LOGSERVICE_NOTE + "|Distributed final state: " + finalApplicationStatus);
                        } catch (Exception e) {
                            messageQueue.add(LOGSERVICE_ERROR + "|Exception occured while killing the application:\n" + e);
                        }
                        return finalApplicationStatus.name();
                    }
                }

                // Sleep
                try {
                    // The command queue is checked before sleeping, so a STOP issued during the
                    // sleep is acted on at the next iteration, up to SPARK_REPORT_INTERVAL later.
                    Thread.sleep(interval);
                } catch (InterruptedException e) { }       // Interruption is ignored

                ApplicationReport report = yarnClient.getApplicationReport(applicationId);
                messageQueue.add(LOGSERVICE_STATUS + "|Yarn application state of " + appId + ": " + report.getYarnApplicationState());

                // Check if done
                YarnApplicationState state = report.getYarnApplicationState();
                if (state == YarnApplicationState.FINISHED || state == YarnApplicationState.FAILED
                        || state == YarnApplicationState.KILLED) {
                    messageQueue.add(LOGSERVICE_NOTE + "|Spark application finished.");
                    messageQueue.add(LOGSERVICE_NOTE + "|Distributed final state: " + report.getFinalApplicationStatus());
                    return report.getFinalApplicationStatus().name();
                }

                // Check resources
                if (state == YarnApplicationState.RUNNING && resourceCheckInterval <= 0 && !isResourcesGranted) {
                    ApplicationResourceUsageReport appResUsageReport = report.getApplicationResourceUsageReport();
                    messageQueue.add(LOGSERVICE_STATUS + "|" + appResUsageReport);
                    isResourcesGranted = true;
                } else if (state == YarnApplicationState.ACCEPTED && resourceCheckInterval <= 0 && !isResourcesGranted) {
                    messageQueue.add(LOGSERVICE_WARNING + "|The driver resource request has not yet been granted to the Spark job.");
                    resourceCheckInterval = SPARK_RESOURCE_CHECK_INTERVALS;
                } else {
                    if (!isResourcesGranted) {
                        resourceCheckInterval--;
                    }
                }

            }

        } catch (YarnException | IOException e) {
            throw new LowLevelExceptionWrapper("Yarn application monitoring failed", e);
        }
    }


    /**
     * Responsible for checking a bunch of task logs and returning them.
     * Can log the first task, the non-first tasks or all tasks of an attempt.
     *
     * @param hdfsPath The HDFS path of Yarn's log aggregation with given job name
     * @param attempt The number of the attempt log to consider
     * @param logCollectionMethodString Passed as a string, but needs to be interpreted as a LogCollectionMethod. Indicates if first, non-first or all tasks should be collected.
     * @param logTypes The name of the logs we want to collect.
     * @param wrapper Return value not via function return but via the reference typed. true is added once the log directory has been listed.
     * @return Returns the collected logs.
     */
    public String getJobLogs_invoke(String hdfsPath,
                                    Integer attempt,
                                    String logCollectionMethodString,
                                    HashSet<String> logTypes,
                                    HashSet<Boolean> wrapper) throws IOException {


        // valueOf throws IllegalArgumentException for a name that is not a LogCollectionMethod
        // constant. That happens before the file system is touched, so the wrapper stays empty.
        LogCollectionMethod logCollectionMethod = LogCollectionMethod.valueOf(logCollectionMethodString);

        // The log as a whole string
        StringBuilder logAsString = new StringBuilder();

        Path pathDir = new Path(hdfsPath);
        FileSystem fs = pathDir.getFileSystem(configuration);
        // The wrapper receives true only after this listing succeeds. This lets the caller tell a
        // missing or unreadable directory apart from failures while reading individual files.
        FileStatus[] files = fs.listStatus(pathDir);

        // The log directory could be listed
        wrapper.add(true);

        TFile.Reader reader = null;

        // Indicates that a container matching the log collection method was found.
        boolean containerFound = false;

        // Indicates that some logs were collected.
        boolean logFound = false;

        // Iterate over each file (tasks)
        for (FileStatus file : files) {
            final Path path = file.getPath();
            long fileLength = fs.getFileStatus(path).getLen();
            // A single empty file aborts the whole collection, discarding any logs already
            // gathered from earlier files.
            if (0 >= fileLength) {
                throw new FileNotFoundException();
            }

            final FSDataInputStream fsdis = fs.open(path);
            try {


                reader = new TFile.Reader(fsdis, fs.getFileStatus(path).getLen(), configuration);

                /*
                 *  Each container's whole log is identified by a TFile.Reader.Scanner.Entry.
                 *  This has two DataInputStreams: getKey for getting the container's id and
                 *  getValue for getting the container's log files.
                 *  Each log file is stored as its name, its length and its contents.
                 */
                final TFile.Reader.Scanner scanner = reader.createScanner();

                int count = 0;
                while (!scanner.atEnd()) {

                    // Skip the leading entries
                    if (count < LOG_LENGTH_LIMIT) {
                        scanner.advance();
                        count++;
                        continue;
                    }

                    TFile.Reader.Scanner.Entry entry = scanner.entry();
                    DataInputStream disKey = entry.getKeyStream();
                    DataInputStream disValue = entry.getValueStream();

                    String containerId = disKey.readUTF();

                    // First container of the attempt
                    boolean matchFirst = containerId.matches(CONTAINER_REGEXP_START + String.format("%02d", attempt) + "_" + String.format("%06d", DEFAULT_CONTAINER_TO_LOG) + "$");
                    // Any container of the attempt
                    boolean attemptMatch = containerId.matches(CONTAINER_REGEXP_START + String.format("%02d", attempt) + "_[0-9]{6}$");

                    // NOT_FIRST_CONTAINERS tests only !matchFirst, not attemptMatch. Containers of
                    // any attempt, apart from the requested attempt's first one, therefore
                    // qualify.
                    if (LogCollectionMethod.FIRST_CONTAINER.equals(logCollectionMethod) && matchFirst ||
                            LogCollectionMethod.NOT_FIRST_CONTAINERS.equals(logCollectionMethod) && !matchFirst ||
                            LogCollectionMethod.ALL_CONTAINERS.equals(logCollectionMethod) && attemptMatch
                            ) {

                        containerFound = true;

                        if (LogCollectionMethod.ALL_CONTAINERS.equals(logCollectionMethod)) {
                            logAsString.append(containerId + System.lineSeparator());
                        }

                        // This is a per-container copy, so each matching container can supply
                        // every requested type once. remove() returning false covers both
                        // unrequested and repeated names.
                        Set<String> logTypesContainer = new HashSet<>(logTypes);
                        /*
                         * Each container might have several log files (stderr, stdout,
                         * syslog, etc).
                         */
                        while (disValue.available() > 0) {
                            String strFileName = disValue.readUTF();
                            String strLength = disValue.readUTF();
                            // The length is stored as a decimal string. A value beyond int range
                            // makes parseInt throw NumberFormatException.
                            int lenRemaining = Integer.parseInt(strLength);

                            // Skip log files of types not requested or already read
                            if (!logTypesContainer.remove(strFileName)) {
                                // Skipping the declared length keeps the stream positioned at the
                                // next log file's name.
                                disValue.skipBytes(lenRemaining);
                                continue;
                            }

                            // Only if more than one type of logs
                            if (logTypes.size() > 1) {
                                logAsString.append(strFileName + System.lineSeparator());
                            }

                            // numReads starts at 1, so at most LOG_LENGTH_LIMIT reads happen per
                            // file, which is at most 3 × 65535 = 196605 bytes. A short read still
                            // uses up one of the three.
                            int numReads = 1;
                            byte[] buf = new byte[65535];
                            while (lenRemaining > 0) {
                                // Read at most LOG_LENGTH_LIMIT chunks of 65535 bytes from each log file
                                if (numReads > LOG_LENGTH_LIMIT) {
                                    // "..." marks truncation only when something has already been
                                    // collected. A truncation with nothing gathered so far adds no
                                    // marker.
                                    if (!logAsString.toString().isEmpty()) {
                                        logAsString.append("...");
                                    }
                                    disValue.skipBytes(lenRemaining);
                                    break;
                                }

                                int len = disValue.read(buf, 0, lenRemaining > 65535 ? 65535 : lenRemaining);
                                if (len <= 0) {
                                    break;
                                }

                                logAsString.append(new String(buf, 0, len, "UTF-8"));
                                lenRemaining -= len;

                                numReads++;
                                logFound = true;
                            }

                            // Once every requested type has been read, the container's remaining
                            // log files are left unread; the scanner advance moves past them.
                            if (logTypesContainer.isEmpty()) {
                                break;
                            }
                        }
                    }
                    // FIRST_CONTAINER stops after the first matching container even if it held
                    // none of the requested types. NOT_FIRST_CONTAINERS stops at the first
                    // container that produced log bytes. ALL_CONTAINERS reads every entry of every
                    // file.
                    if ((LogCollectionMethod.FIRST_CONTAINER.equals(logCollectionMethod) && containerFound)
                            || (logFound && LogCollectionMethod.NOT_FIRST_CONTAINERS.equals(logCollectionMethod))) {
                        break;
                    }
                    /*
                     * Reached the end of the current container's log
                     */
                    scanner.advance();

                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
                IOUtils.closeStream(fsdis);
            }

            // This repeats the stop condition so that the break out of the entry loop also ends
            // the loop over files.
            if ((LogCollectionMethod.FIRST_CONTAINER.equals(logCollectionMethod) && containerFound)
                    || (logFound && LogCollectionMethod.NOT_FIRST_CONTAINERS.equals(logCollectionMethod))) {
                break;
            }

        }

        return logAsString.toString();
    }


    /**
     * Returns aggregated container logs of an application
     *
     * @param applicationIdStr The applicationId string
     * @param types The log type(s) to include
     * @return Aggregated container logs of the application
     */
    public String getLogs_invoke(String applicationIdStr, List<String> types) throws IOException {
        ApplicationId applicationId = fromString(applicationIdStr);
        // Without a configured value, aggregated logs are looked up under /tmp/logs, in the
        // per-user and per-application layout built by LogAggregationUtils for the current user.
        Path remoteRootLogDir = new Path(configuration.get("yarn.nodemanager.remote-app-log-dir", "/tmp/logs"));
        String logDirSuffix = configuration.get("yarn.nodemanager.remote-app-log-dir-suffix", "logs");
        Path remoteAppLogDir = LogAggregationUtils.getRemoteAppLogDir(remoteRootLogDir, applicationId,
                UserGroupInformation.getCurrentUser().getShortUserName(), logDirSuffix);

        Path qualifiedLogDir =
                FileContext.getFileContext(configuration).makeQualified(remoteAppLogDir);
        RemoteIterator nodeFiles = FileContext.getFileContext(qualifiedLogDir.toUri(), configuration).listStatus(remoteAppLogDir);
        boolean foundAnyLogs = false;
        StringBuilder retString = new StringBuilder();
        while (nodeFiles.hasNext()) {
            FileStatus thisNodeFile = (FileStatus) nodeFiles.next();
            // An archived log directory is a single <applicationId>.har entry. Iteration switches
            // to the archive's contents in place of any remaining directory entries.
            if (thisNodeFile.getPath().getName().equals(applicationId + ".har")) {
                Path p = new Path("har:///" + thisNodeFile.getPath().toUri().getRawPath());
                nodeFiles = HarFs.get(p.toUri(), configuration).listStatusIterator(p);
            } else if (!thisNodeFile.getPath().getName().endsWith(".tmp")) {
                AggregatedLogFormat.LogKey key = new AggregatedLogFormat.LogKey();
                AggregatedLogFormat.LogReader reader = new AggregatedLogFormat.LogReader(configuration,
                        thisNodeFile.getPath());
                try {
                    DataInputStream valueStream = reader.next(key);
                    while (valueStream != null) {
                        // The leading blank lines separate containers. The final trim removes them
                        // from the first header.
                        String containerString = String.format("%n%nContainer: %s on %s LogType(s): %s", new Object[]{key,
                                thisNodeFile.getPath().getName(), String.join(",", types)});
                        retString.append(containerString).append("\n").append(StringUtils.repeat("=", containerString.length())).append("\n");
                        try {
                            // This loop ends only when readUTF hits the end of the container's
                            // value stream and throws EOFException. That exception is the normal
                            // signal to fetch the next container key.
                            while (true) {
                                try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    PrintStream ps = new PrintStream(baos, false, StandardCharsets.UTF_8.name())){
                                    this.readContainerLogsForALogType(valueStream, ps,
                                            thisNodeFile.getModificationTime(), types);
                                    // This is set after any entry is read, including ones skipped
                                    // as unrequested types. It therefore means some log file entry
                                    // existed, not that a requested type matched.
                                    foundAnyLogs = true;
                                    retString.append(new String(baos.toByteArray(), StandardCharsets.UTF_8));
                                }
                            }
                        } catch (EOFException eofException) {
                            // End of this container's logs, move on to the next container
                            key = new AggregatedLogFormat.LogKey();
                            valueStream = reader.next(key);
                        }
                    }
                } finally {
                    reader.close();
                }
            }
        }

        if (!foundAnyLogs) {
            return "Could not find any logs directory was empty";
        }

        return retString.toString().trim();
    }

    /**
     * From the {@link org.apache.hadoop.yarn.logaggregation.AggregatedLogFormat.LogReader}
     * reads one complete log of one type for a given container
     *
     * @param valueStream The container's input stream
     * @param out Where to write log to
     * @param logUploadedTime When was the log uploaded
     * @param logType Which log types to write
     * @return 0 if log was written, -1 if it was skipped
     * @throws IOException if reading the stream fails
     */
    private int readContainerLogsForALogType(DataInputStream valueStream, PrintStream out, long logUploadedTime, List<String> logType) throws IOException {
        // Long.MAX_VALUE means no limit, so the whole log file is written.
        return readContainerLogsForALogType(valueStream, out, logUploadedTime, logType, Long.MAX_VALUE);
    }

    /**
     * From the {@link org.apache.hadoop.yarn.logaggregation.AggregatedLogFormat.LogReader}
     * reads one complete log of one type for a given container
     *
     * @param valueStream The container's input stream
     * @param out Where to write log to
     * @param logUploadedTime When was the log uploaded
     * @param logType Which log types to write
     * @param bytes Max number of bytes to read; a negative value means that many bytes from the end
     * @return 0 if log was written, -1 if it was skipped
     * @throws IOException if reading the stream fails
     */
    private int readContainerLogsForALogType(DataInputStream valueStream, PrintStream out, long logUploadedTime, List<String> logType, long bytes) throws IOException {
        byte[] buf = new byte[65535];
        String fileType = valueStream.readUTF();
        String fileLengthStr = valueStream.readUTF();
        long fileLength = Long.parseLong(fileLengthStr);
        if (logType.contains(fileType)) {
            out.print("LogType:");
            out.println(fileType);
            // -1 suppresses the upload time line.
            if (logUploadedTime != -1) {
                out.print("Log Upload Time:");
                out.println(Times.format(logUploadedTime));
            }

            out.print("LogLength:");
            out.println(fileLengthStr);
            out.println("Log Contents:");
            long toSkip = 0;
            long totalBytesToRead = fileLength;
            long skipAfterRead = 0;
            // For a 1000-byte log, bytes = -200 skips 800 and writes the last 200. bytes = 300
            // writes the first 300 and skips the remaining 700 afterwards. When |bytes| is at
            // least 1000, the whole file is written.
            if (bytes < 0) {
                long absBytes = Math.abs(bytes);
                if (absBytes < fileLength) {
                    toSkip = fileLength - absBytes;
                    totalBytesToRead = absBytes;
                }
                IOUtils.skipFully(valueStream, toSkip);
            } else {
                if (bytes < fileLength) {
                    totalBytesToRead = bytes;
                    skipAfterRead = fileLength - bytes;
                }
            }

            long curRead = 0;
            long pendingRead = totalBytesToRead - curRead;
            int toRead = pendingRead > buf.length ? buf.length : (int) pendingRead;
            int len = valueStream.read(buf, 0, toRead);

            while (len != -1 && curRead < totalBytesToRead) {
                out.write(buf, 0, len);
                curRead += len;

                pendingRead = totalBytesToRead - curRead;
                toRead = pendingRead > buf.length ? buf.length : (int) pendingRead;
                len = valueStream.read(buf, 0, toRead);
            }
            // The unread tail must be consumed so that the next readUTF starts at the following
            // log file's header.
            IOUtils.skipFully(valueStream, skipAfterRead);
            out.println("\nEnd of LogType:" + fileType);
            out.println("");
            return 0;
        }
        // Unrequested types are skipped in full to keep the stream aligned on the next entry's
        // header; nothing is written for them.
        long totalSkipped = 0;
        long currSkipped = 0;
        while (currSkipped != -1 && totalSkipped < fileLength) {
            currSkipped = valueStream.skip(fileLength - totalSkipped);
            totalSkipped += currSkipped;
        }
        return -1;
    }

    /**
     * Accepts "application_<clusterTimestamp>_<id>". For example, "application_1234567890123_0042"
     * gives timestamp 1234567890123 and id 42. Parts after the third are ignored. A wrong prefix,
     * a missing part or a non-numeric part all raise IllegalArgumentException.
     */
    private ApplicationId fromString(String appIdStr) {
        Iterator<String> it = Arrays.asList(appIdStr.split("_")).iterator();
        if (!it.next().equals("application")) {
            throw new IllegalArgumentException("Invalid ApplicationId prefix: " + appIdStr
                    + ". The valid ApplicationId should start with prefix application");
        }
        try {
            return ApplicationId.newInstance(Long.parseLong(it.next()), Integer.parseInt(it.next()));
        } catch (NumberFormatException numberFormatException) {
            throw new IllegalArgumentException("Invalid ApplicationId: " + appIdStr, numberFormatException);
        } catch (NoSuchElementException noSuchElementException) {
            throw new IllegalArgumentException("Invalid ApplicationId: " + appIdStr, noSuchElementException);
        }
    }

}
