/*
 * Builds diagnostic ZIP bundles and prints the logs of failed cluster jobs, masking secrets on the
 * way. collectLogs writes a fixed series of entries into one ZipOutputStream: version and plugin
 * lines, preferences, connection XML and Hadoop properties with sensitive values masked, test
 * settings, the files behind the root logger's FileHandlers, and per-application YARN logs.
 * Masking uses splitSensitiveKeyList, isSensitive and addWildcardsToRegex, so a key matches when
 * the regex appears anywhere in it unless anchored. logImportMRJob and logFailedMRJob end in
 * logStdOut, which polls HDFS for aggregated stdout on a background thread and reports each
 * outcome through handleSpecialLogCollectionResult. initializeLogHandler and removeLogHandler are
 * meant to be called as a pair around a logging session.
 */
package eu.obsavo.tools;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solrevex.SolreVex;
import com.solrevex.gui.tools.logging.LogRecordEntry;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.TempDir;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Tools for collecting and processing logs.
 */
public class LogCollectionTools {

    /**
     * Outcomes of the stdout collection in logStdOut other than a normal log; each is mapped to
     * one warning text in handleSpecialLogCollectionResult.
     */
    private enum LogAggregationStatus {
        LOG_AGG_EMPTY, LOG_AGG_NOT_FOUND, LOG_AGG_EXCEPTION, LOG_AGG_TIMEOUT, LOG_AGG_DISABLED, R_MISSING
    }

    /**
     * Passed as the attempt argument of every getStdLog call in this class.
     */
    private static final int ATTEMPT_TO_LOG = 1;
    /**
     * Pause in milliseconds before each poll for aggregated logs, so a poll happens at most once a
     * second.
     */
    public static final int LOG_AGGREGATION_MILLISECS_SLEEP = 1000;
    /**
     * Nanoseconds, that is 20 seconds, between two "Waiting for aggregated job logs..." messages
     * while polling.
     */
    public static final long LOG_INTERVAL_WAIT_FOR_LOGS = 20_000_000_000L;

    /**
     * Messages which, when found in container output, are read as R not being installed on the
     * cluster.
     */
    private static final Set<String> MISSING_R_STDERR_LOG = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Cannot run program \"Rscript\": error=2, No such file or directory",
            "Rscript execution error: No such file or directory")));

    /**
     * Key patterns (regex) to hide from the logs.
     */
    private static final String[] SENSITIVE_GLOBAL_KEYS_KEYWORDS = {"password", "passwd", "username", "email"};
    /**
     * XML element names whose whole content is masked in the connection XML, whatever its key.
     */
    private static final String[] SENSITIVE_CONNECTION_XML_TAGS = {
            "hivepassword"
    };

    /**
     * Turns a whitespace- or comma-separated list into regexes: trimming first avoids an empty
     * leading item, then every whitespace run becomes a comma. Example: "  secret$\n
     * [Pp]assword$\n" becomes "secret$,[Pp]assword$" and then ["secret$", "[Pp]assword$"]. An
     * empty input gives [""], which isSensitive treats as no keys.
     */
    @VisibleForTesting
    static String[] splitSensitiveKeyList(String sensitiveKeysStr) {
        return sensitiveKeysStr
                .trim()
                .replaceAll("\\s+", ",")
                .split(",");
    }

    @VisibleForTesting
    static boolean isSensitive(final String key, String[] sensitiveKeys) {
        // A null or empty array, or one whose first item is empty (the result of splitting a blank
        // list), means nothing is sensitive.
        if (sensitiveKeys == null || sensitiveKeys.length == 0 || sensitiveKeys[0].isEmpty()) {
            return false;
        }
        // String.matches needs a full match, so the added wildcards turn each regex into a search:
        // "password" becomes ".*password.*" and matches "db.password.file", while "secret$"
        // becomes ".*secret$" and matches only keys ending in "secret".
        return Arrays.stream(sensitiveKeys)
                .anyMatch(regex -> key.matches(addWildcardsToRegex(regex)));
    }

    // masks the values of the sensitive keys in the connection XML
    @VisibleForTesting
    static String maskSensitivePropertiesInXML(String connectionEntryXML, String[] sensitiveKeys) {
        final StringBuilder resXML = new StringBuilder();

        // Group 1 is the key text, group 2 runs from the closing key tag up to the opening value
        // tag, and group 3 is the closing value tag; the value text itself sits between group 2
        // and group 3 and is the part replaced.
        Matcher sensitivePropertyMatcher = Pattern.compile("<key>([^<>]*)(</key>[^<>]*<valuee>)[^<>]*(</valuee>)", Pattern.DOTALL).matcher(connectionEntryXML);
        // Index in the input up to which text has already been copied into resXML.
        int start = 0;
        while (sensitivePropertyMatcher.find()) {
            String key = sensitivePropertyMatcher.group(1);
            if (isSensitive(key, sensitiveKeys)) {
                // Copies everything since the last masked entry up to the opening value tag, then
                // the mask, then the closing value tag. Example:
                // "<key>db.password</key><valuee>abc</valuee>" becomes the same text with "abc"
                // replaced by PASSWORD_MASK.
                resXML.append(connectionEntryXML.substring(start, sensitivePropertyMatcher.end(2)))
                        .append(PASSWORD_MASK)
                        .append(connectionEntryXML.substring(sensitivePropertyMatcher.start(3), sensitivePropertyMatcher.end()));
                // Only masked matches move the copy position; non-sensitive entries stay in the
                // uncopied stretch and are copied unchanged with the next splice or the tail.
                start = sensitivePropertyMatcher.end();
            }
        }
        // Appends whatever follows the last masked entry, or the whole input when nothing was
        // masked.
        resXML.append(connectionEntryXML.substring(start));
        return resXML.toString();
    }

    /**
     * Masks key/value entries by the sensitive key regexes first, then blanks the content of each
     * fixed tag in SENSITIVE_CONNECTION_XML_TAGS.
     */
    @VisibleForTesting
    static String maskAllSensitiveValuesInXML(String connectionEntryXML, String[] sensitiveKeys) {
        String res = maskSensitivePropertiesInXML(connectionEntryXML, sensitiveKeys);
        for (String s : SENSITIVE_CONNECTION_XML_TAGS) {
            // The lazy ".*?" stops at the first closing tag, so several occurrences of the same
            // tag are each masked on their own instead of being merged into one span.
            res = res.replaceAll("<" + s + ">(.*?)</" + s + ">", "<" + s + ">" + PASSWORD_MASK + "</" + s + ">");
        }
        return res;
    }

    /**
     * Renders the map as "key=value" lines joined by the platform line separator, in the map's own
     * iteration order, with the value of each sensitive key replaced by PASSWORD_MASK.
     */
    @VisibleForTesting
    static String maskSensitivePropertiesInList(final Map<String, String> propertyMap, String[] sensitiveKeys) {
        final String LF = System.getProperty("line.separator");
        return propertyMap.entrySet().stream()
                .map(e -> isSensitive(e.getKey(), sensitiveKeys) ? e.getKey() + "=" + PASSWORD_MASK : e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(LF));
    }

    /**
     * Entries are written in this order: rm_version.cfg, rm_preferences.cfg, an optional
     * connection_test_logpanel.log, connection_entry.xml, hadoop_properties.log, test_setup.cfg,
     * the logger's files, the test and log panel files, one log per test application, and
     * log_collection.log last. Notes about failed steps are gathered along the way, and only the
     * final entry holds them.
     */
    public static void collectLogs(final File file, final Map<String, String> propertyMap,
                                   final String connectionLogContent, final String connectionEntryXML, ObsavoTestContext testContext) throws FileNotFoundException, IOException {

        // Closing the stream in try-with-resources finishes the ZIP directory; an exception thrown
        // by any step leaves the file incomplete.
        try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Reused for every entry; addLogToZip writes every line it holds, so it must be
            // cleared after each entry or earlier lines would be repeated in the next file.
            List<String> logLines = new ArrayList<>();
            // messages about the log collection itself
            final List<String> collectionLogLines = new ArrayList<>();
            logLines.add("SolreVex Studio version: " + SolreVex.getLongVersion());
            // get the extension list and add it to the RM version entry
            Collection<Plugin> pluginList = Plugin.getAllPlugins();
            if (!pluginList.isEmpty()) {
                logLines.add("Extensions:");
            }
            for (Plugin plugin : pluginList) {
                logLines.add(plugin.toString());
            }
            addLogToZip(zos, logLines, "rm_version.cfg");
            logLines.clear();

            for (String key : ParameterService.getParameterKeys()) {
                String val = ParameterService.getParameterValue(key);
                // The key is lowercased before matching, so "proxy.Password" becomes
                // "proxy.password" and matches ".*password.*"; the value is then written as the
                // mask.
                if (isSensitive(key.toLowerCase(), SENSITIVE_GLOBAL_KEYS_KEYWORDS)) {
                    val = PASSWORD_MASK;
                }
                logLines.add(key + ": " + val);
            }
            addLogToZip(zos, logLines, "rm_preferences.cfg");
            logLines.clear();

            if (connectionLogContent != null) {
                logLines.add(connectionLogContent);
                addLogToZip(zos, logLines, "connection_test_logpanel.log");
                logLines.clear();
            }

            // Get the sensitive properties list from the property map (from the connection)
            String sensitiveKeysStr = "    secret$\n    [Pp]assword$\n    ssl.keystore.pass$\n    fs.s3.*[Ss]ecret.?[Kk]ey\n    fs.s3a.*.server-side-encryption.key\n    fs.azure.account.key.*\n    credential$\n    oauth.*token$\n    hadoop.security.sensitive-config-keys\n";
            // A non-empty hadoop.security.sensitive-config-keys value from the connection replaces
            // the default list entirely instead of being added to it.
            if (propertyMap != null) {
                String sensitiveKeysValue = propertyMap.get("hadoop.security.sensitive-config-keys");
                if (sensitiveKeysValue != null && sensitiveKeysValue.length() > 0) {
                    sensitiveKeysStr = sensitiveKeysValue;
                }
            }
            // add connection xml
            String[] sensitiveKeys = splitSensitiveKeyList(sensitiveKeysStr);
            // connectionEntryXML is used directly here, so it must not be null.
            logLines.add(maskAllSensitiveValuesInXML(connectionEntryXML, sensitiveKeys));
            addLogToZip(zos, logLines, "connection_entry.xml");
            logLines.clear();

            // add hadoop prop
            if (propertyMap != null) {
                logLines.add(maskSensitivePropertiesInList(propertyMap, sensitiveKeys));
            } else {
                // A placeholder entry is still written, so hadoop_properties.log is present in
                // every bundle.
                logLines.add("Local Hadoop property list cache was empty.");
            }
            addLogToZip(zos, logLines, "hadoop_properties.log");
            logLines.clear();

            // add test enabling list
            logLines.add("Enabled;Name;Timeout;Cleaning");
            // A test counts as enabled when it is in INTEGRATION_TESTS; each row gives enabled
            // flag, name, timeout and cleaning flag separated by semicolons, matching the header
            // line.
            final Set<ObsavoTestType> enabledIntegrationTests = EnumSet.copyOf(ObsavoTestType.INTEGRATION_TESTS);
            for (ObsavoTestType type : ObsavoTestType.values()) {
                logLines.add(enabledIntegrationTests.contains(type) +
                        ";" +
                        type.toString() +
                        ";" +
                        type.getTimeout() +
                        ";" +
                        type.isCleaningEnabled());
            }
            addLogToZip(zos, logLines, "test_setup.cfg");
            logLines.clear();

            // add log files
            List<File> logFiles = Stream.of(LogService.getRoot().getHandlers())
                    .filter(handler -> handler instanceof FileHandler)
                    .flatMap(handler -> {
                        try {
                            // Reads the private "files" field of java.util.logging.FileHandler
                            // through reflection; when access is refused that handler adds no
                            // files instead of failing the whole collection.
                            return Arrays.stream((File[]) FieldUtils.readField(handler, "files", true));
                        } catch (IllegalAccessException e) {
                            return Stream.empty();
                        }
                    })
                    .collect(Collectors.toList());
            // addFile logs and swallows read errors, so an unreadable log file is left out without
            // stopping the bundle.
            logFiles.forEach(f -> addFile(zos, f));

            // In job container mode, each distinct directory holding a file whose name ends in
            // "execution.log" is also searched for error.log and process.xml; a file that is not
            // there is only logged at FINE by addFile.
            if (SolreVex.getExecutionMode() == SolreVex.ExecutionMode.JOB_CONTAINER) {
                List<String> parents = logFiles.stream()
                        .filter(f -> f.getName().endsWith("execution.log"))
                        .map(File::getParent)
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.toList());
                List<String> additionalLogs = Arrays.asList("error.log", "process.xml");
                parents.stream()
                        .flatMap(parent -> additionalLogs.stream().map(name -> Paths.get(parent, name)))
                        .forEach(p -> addFile(zos, p.toFile()));
            }

            // add Obsavo log file.
            File obsavoConnectionTestLog4j = ObsavoTestContext.getTestLog4jFile();
            // A missing file is reported both to the root logger and into log_collection.log
            // instead of stopping the collection.
            if (!obsavoConnectionTestLog4j.exists()) {
                String line = "Obsavo Connection test log4j log does not exist!";
                LogService.getRoot().log(Level.INFO, line);
                collectionLogLines.add(line);
            } else {
                ObsavoTools.addFileToZip(zos, obsavoConnectionTestLog4j, obsavoConnectionTestLog4j.getName());
            }

            // add Studio log file
            File studioLogPanelLog = ObsavoTestContext.getLogPanelFile();
            if (!studioLogPanelLog.exists()) {
                String line = "SolreVex Studio Log panel file does not exist!";
                LogService.getRoot().log(Level.INFO, line);
                collectionLogLines.add(line);
            } else {
                ObsavoTools.addFileToZip(zos, studioLogPanelLog, studioLogPanelLog.getName());
            }

            // add MR logs
            for(Map.Entry<String, ObsavoTestType> idEntry : testContext.getTestApplicationIds()) {
                String id = idEntry.getKey();
                ObsavoTestType type = idEntry.getValue();
                // Hive-based test types look up the log directory under the connection's Hive
                // user, all others under the HDFS handler's user.
                String hdfsPath = testContext.getMapReduceHDFSHandler().getLogDirectory(id, type.startsHiveJob() ? testContext.getConnection().getHiveUsername() : testContext.getMapReduceHDFSHandler().getUsername());
                Set<String> logTypes = new HashSet<>();
                logTypes.add("stderr");
                logTypes.add("stdout");
                // stderr and stdout are always requested; syslog is requested for every test type
                // except SPARK.
                if (!ObsavoTestType.SPARK.equals(type)) {
                    logTypes.add("syslog");
                }
                try {
                    String log = testContext.getMapReduceHDFSHandler().getStdLog(hdfsPath,
                            ATTEMPT_TO_LOG, LogCollectionMethod.ALL_CONTAINERS,
                            logTypes,
                            new HashSet<>());
                    addLogToZip(zos, Collections.singleton(log), type.name() + "_" + id + ".log");
                } catch (IOException e) {
                    String line = "Could not collect the aggregated logs for application Id " + id + ": " + e.toString();
                    LogService.getRoot().fine(line);
                    collectionLogLines.add(line);
                }
            }
            // Written last so it also holds the notes from the application loop; no entry is
            // written when nothing failed.
            if (!collectionLogLines.isEmpty()) {
                addLogToZip(zos, collectionLogLines, "log_collection.log");
            }
        }
    }

    /**
     * Adds one file under its bare name and logs the result at FINE; an IOException is logged, not
     * thrown, so callers can add files in a stream.
     */
    private static void addFile(ZipOutputStream zos, File f) {
        try {
            ObsavoTools.addFileToZip(zos, f, f.getName());
            LogService.getRoot().log(Level.FINE, "Added log file " + f.getAbsolutePath());
        } catch (IOException e) {
            LogService.getRoot().log(Level.FINE, "Couldn't add log file " + f.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    /**
     * Logs the status of the just finished MapReduce job
     * @param job the MapReduce job that needs to be checked
     * @param hadoopContext the Hadoop context which invoked the job
     * @param op the operator which started the job.
     * @throws Throwable failed to check the state of the job
     */
    public static void logImportMRJob(Object job, HadoopContext hadoopContext, ObsavoOperator op) throws Throwable {
        // Job state is read through importInvoke calls named "jobIsSuccesful" and "getJobID". On
        // failure the log collection started by logFailedMRJob runs on its own thread, so the
        // exception below is thrown before the job's logs are printed.
        Boolean isSuccessful = (Boolean) hadoopContext.getMapReduceHDFSHandler().importInvoke("jobIsSuccesful", null, job);
        if (!isSuccessful) {
            String jobID = (String) hadoopContext.getMapReduceHDFSHandler().importInvoke("getJobID", null, job);
            logFailedMRJob(jobID, hadoopContext);
            // With an operator the error is tied to it; without one the message is read from the
            // resource bundle's "short" entry, falling back to "No message.".
            if (op != null) {
                throw new UserError(op, "mapreduce.job_execution_failed");
            } else {
                throw new OperatorException(UserError.getResourceString("mapreduce.job_execution_failed", "short", "No message."));
            }
        }
    }

    /**
     * Logs the error of a failed MapReduce job
     * @param jobID the MapReduce job ID that is needed to be checked.
     * @param hadoopContext the Hadoop context that invoked the MR job.
     */
    public static void logFailedMRJob(String jobID, HadoopContext hadoopContext) {
        // Maps the job ID to its YARN application ID; without one no log path can be built, so
        // only a warning is written.
        final String appID = ObsavoTools.getAppIdByJobId(jobID);
        if (appID != null) {
            // NOT_FIRST_CONTAINERS is used here; FIRST_CONTAINER elsewhere triggers the R checks
            // in logStdOut.
            logStdOut(appID, LogCollectionMethod.NOT_FIRST_CONTAINERS, hadoopContext);
        } else {
            LogService.getRoot().log(Level.WARNING, "The log cannot be collected as the MapReduce applicationID could not be retrieved.");
        }
    }

    /**
     * Prints the stdout log of the MR job
     * @param appID the MR job
     * @param logCollectionMethod method for collection
     * @param hadoopContext hadoop Context
     */
    public static void logStdOut(final String appID, final LogCollectionMethod logCollectionMethod, final HadoopContext hadoopContext) {
        // Returns at once: the polling and the printing of the log run on a new thread.
        final Duration timeoutProperty = hadoopContext.getConnectionEntry().getLogCollectionTimeout();
        final String webappAddress = hadoopContext.getAdditionalHadoopInfo("yarn.resourcemanager.webapp.address");
        final String hdfsPath = hadoopContext.getMapReduceHDFSHandler().getLogDirectory(appID);
        // A zero timeout is read as log collection being switched off; no thread is started.
        if (timeoutProperty.isZero()) {
            handleSpecialLogCollectionResult(LogAggregationStatus.LOG_AGG_DISABLED, webappAddress, appID);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Passed to every getStdLog call; on timeout, whether anything was added to it
                // decides between the not-found and the timed-out message.
                final HashSet<Boolean> wrapper = new HashSet<>();
                Callable<String> getLogsTask = new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String driverStdOutLog = "";
                        long startTime = System.nanoTime();
                        // Counts down the time left until the next "waiting" message; each round
                        // subtracts the nanoseconds elapsed since startTime and resets startTime.
                        long logTimer = LOG_INTERVAL_WAIT_FOR_LOGS;
                        while (true) {
                            try {
                                Thread.sleep(LOG_AGGREGATION_MILLISECS_SLEEP);
                                driverStdOutLog = hadoopContext.getMapReduceHDFSHandler().getStdLog(hdfsPath,
                                        ATTEMPT_TO_LOG, logCollectionMethod,
                                        "stdout",
                                        wrapper);

                                // With FIRST_CONTAINER the first fetched result is returned even
                                // when it is empty; other methods keep polling until a non-empty
                                // log arrives.
                                if (LogCollectionMethod.FIRST_CONTAINER.equals(logCollectionMethod)) {
                                    return driverStdOutLog;
                                }
                                if (driverStdOutLog != null && !driverStdOutLog.isEmpty()) {
                                    return driverStdOutLog;
                                }
                                logTimer -= (System.nanoTime() - startTime);
                                if (logTimer <= 0) {
                                    LogService.getRoot().log(Level.INFO, "Waiting for aggregated job logs...");
                                    logTimer = LOG_INTERVAL_WAIT_FOR_LOGS;
                                }
                                startTime = System.nanoTime();
                            } catch (FileNotFoundException exception) {
                                logTimer -= (System.nanoTime() - startTime);
                                if (logTimer <= 0) {
                                    LogService.getRoot().log(Level.INFO, "Waiting for aggregated job logs...");
                                    logTimer = LOG_INTERVAL_WAIT_FOR_LOGS;
                                }
                                startTime = System.nanoTime();
                            } catch (InterruptedException e) {
                                // finish the task
                                break;
                            }
                        }
                        // Reached only after an interrupt, which the cancel in the finally block
                        // below sends; it returns whatever was fetched last.
                        return driverStdOutLog;
                    }
                };
                Future<String> future = null;
                try {
                    // Daemon threads keep a polling task that is still running from holding the
                    // JVM open.
                    ExecutorService service = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                            .setDaemon(true).build());
                    future = service.submit(getLogsTask);

                    String driverStdOutLog = "";
                    // getSeconds drops the fractional part, so a timeout of 1500 ms waits 1
                    // second; on expiry TimeoutException is thrown while the task may still be
                    // polling.
                    driverStdOutLog = future.get(timeoutProperty.getSeconds(), TimeUnit.SECONDS);
                    // an empty log may mean that R is missing
                    if (driverStdOutLog.isEmpty()) {
                        LogAggregationStatus status;
                        // For an empty result, the R check looks at the first container's stderr
                        // and applies only with FIRST_CONTAINER; every other empty result is
                        // reported as LOG_AGG_EMPTY.
                        if (LogCollectionMethod.FIRST_CONTAINER.equals(logCollectionMethod) && isRMissing(hadoopContext, hdfsPath)) {
                            status = LogAggregationStatus.R_MISSING;
                        } else {
                            status = LogAggregationStatus.LOG_AGG_EMPTY;
                        }
                        handleSpecialLogCollectionResult(status, webappAddress, appID);
                        return;
                    } else if (LogCollectionMethod.FIRST_CONTAINER.equals(logCollectionMethod)) {
                        // For a non-empty FIRST_CONTAINER log, an R error message inside stdout
                        // also counts as R missing and replaces the normal dump.
                        for (String errorMessage : MISSING_R_STDERR_LOG) {
                            if (driverStdOutLog.contains(errorMessage)) {
                                handleSpecialLogCollectionResult(LogAggregationStatus.R_MISSING, webappAddress, appID);
                                return;
                            }
                        }
                    }

                    LogService.getRoot().log(Level.WARNING, "====================================================");
                    LogService.getRoot().log(Level.WARNING, "=== Logs for the failed job: " + appID);
                    LogService.getRoot().log(Level.WARNING, "====================================================");
                    // Every line of the log is written as its own WARNING record between banner
                    // lines.
                    final String[] splitMessage = driverStdOutLog.split("\\n");
                    for (String line : splitMessage) {
                        LogService.getRoot().log(Level.WARNING, line);
                    }
                    LogService.getRoot().log(Level.WARNING, "====================================================");
                } catch (ExecutionException e) {
                    // Reports the exception the task itself threw, not the ExecutionException
                    // wrapper.
                    handleSpecialLogCollectionResult(LogAggregationStatus.LOG_AGG_EXCEPTION, webappAddress, appID, e.getCause());
                } catch (IOException e) {
                    handleSpecialLogCollectionResult(LogAggregationStatus.LOG_AGG_EXCEPTION, webappAddress, appID, e);
                } catch (TimeoutException e) {
                    // handle timeout
                    if (wrapper.isEmpty()) {
                        // Timeout with nothing put into the shared set is reported as aggregation
                        // being disabled, otherwise as logs that took too long.
                        handleSpecialLogCollectionResult(LogAggregationStatus.LOG_AGG_NOT_FOUND, webappAddress, appID);
                    } else {
                        handleSpecialLogCollectionResult(LogAggregationStatus.LOG_AGG_TIMEOUT, webappAddress, appID);
                    }
                } catch (InterruptedException e) {
                    handleSpecialLogCollectionResult(LogAggregationStatus.LOG_AGG_EXCEPTION, webappAddress, appID, e);
                } finally {
                    if (future != null) {
                        // Interrupts the polling task in every outcome, which makes its loop break
                        // so it does not keep polling after a timeout or error.
                        future.cancel(true);
                    }
                }
            }
        }.start();
    }

    /**
     * Fetches the first container's stderr and returns true if it contains any of the known R
     * error messages; IOException from the fetch goes to the caller.
     */
    private static boolean isRMissing(HadoopContext hadoopContext, String hdfsPath) throws IOException {
        String driverStdErrLog = hadoopContext.getMapReduceHDFSHandler().getStdLog(hdfsPath,
                ATTEMPT_TO_LOG, LogCollectionMethod.FIRST_CONTAINER,
                "stderr",
                new HashSet<>());
        for (String errorMessage : MISSING_R_STDERR_LOG) {
            if (driverStdErrLog.contains(errorMessage)) {
                return true;
            }
        }
        return false;
    }

    private static void handleSpecialLogCollectionResult(LogAggregationStatus cause, String webappAddress, String appId) {
        handleSpecialLogCollectionResult(cause, webappAddress, appId, null);
    }

    /**
     * Writes a banner, one message chosen by cause (with the throwable attached only for
     * LOG_AGG_EXCEPTION), then a pointer to the detailed logs and a closing banner.
     */
    private static void handleSpecialLogCollectionResult(LogAggregationStatus cause, String webappAddress, String appId, Throwable t) {
        LogService.getRoot().log(Level.WARNING, "====================================================");
        switch (cause) {
            case LOG_AGG_NOT_FOUND:
                LogService.getRoot().log(Level.WARNING, "Aggregated log collection failed. It seems that YARN log aggregation is disabled on the cluster.");
                break;
            case LOG_AGG_EXCEPTION:
                LogService.getRoot().log(Level.WARNING, "Aggregated log collection failed. An exception occured while trying to collect the logs.", t);
                break;
            case LOG_AGG_EMPTY:
                LogService.getRoot().log(Level.WARNING, "The log is collected, but it seems to be empty.");
                break;
            case LOG_AGG_TIMEOUT:
                LogService.getRoot().log(Level.WARNING, "The log collection timed out. Probably the job's logs are too large. You can increase the timeout in the Preferences menu.");
                break;
            case LOG_AGG_DISABLED:
                LogService.getRoot().log(Level.WARNING, "Log collection is turned off. You can enable it in the Preferences menu.");
                break;
            case R_MISSING:
                LogService.getRoot().log(Level.WARNING, "It seems that R is not installed on the cluster. Please install R version 3.1+.");
                break;
            default:
        }
        String detailedLogs = "The detailed logs can be found on the YARN Resource Manager interface";
        // With both values the pointer is the web app address followed by "/cluster/app/" and the
        // application ID; with only the ID it names the ID; with no ID it ends with a period.
        if (webappAddress != null && appId != null) {
            detailedLogs += ": " + webappAddress + "/cluster/app/" + appId;
        } else if (appId != null) {
            detailedLogs += ". Known application ID: " + appId;
        } else {
            detailedLogs += ".";
        }

        LogService.getRoot().log(Level.WARNING, detailedLogs);
        LogService.getRoot().log(Level.WARNING, "====================================================");
    }

    /**
     * Adds the given lines to a ZIP file.
     *
     * @throws IOException
     */
    public static void addLogToZip(ZipOutputStream zos, Iterable<String> logLines, String logName) throws IOException {
        // Writes each line plus a line separator to a new temporary file in UTF-8, closing it
        // before it is copied into the ZIP under logName; an empty iterable yields an empty entry.
        File log = TempDir.INSTANCE.createTempFile(logName);
        try (PrintWriter out = new PrintWriter(log, StandardCharsets.UTF_8.name())) {
            for (String logLine : logLines) {
                out.println(logLine);
            }
        }
        ObsavoTools.addFileToZip(zos, log, logName);
    }

    /**
     * Initializes the logger handler.
     */
    public static Handler initializeLogHandler(File file) {
        Handler handler = null;
        try {
            Logger logger = LogService.getRoot();
            // Sets the root logger to ALL and cuts it off from parent handlers, so every record
            // goes to the handlers on this logger, the new one included.
            logger.setLevel(Level.ALL);
            logger.setUseParentHandlers(false);
            final OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file),  StandardCharsets.UTF_8);
            handler = new Handler() {

                @Override
                public void publish(final LogRecord record) {
                    try {
                        // Each record is formatted by LogRecordEntry and flushed right away, so
                        // the file is current even if close is never called.
                        w.write(new LogRecordEntry(record).getFormattedString());
                        w.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void flush() {
                    try {
                        w.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void close() throws SecurityException {
                    if (w != null) {
                        try {
                            w.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            logger.addHandler(handler);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file could not be opened; removeLogHandler accepts that null and does
        // nothing.
        return handler;
    }

    /**
     * Detaches the handler before closing its writer, so no record is published to a closed
     * stream.
     */
    public static void removeLogHandler(Handler handler) {
        if (handler != null) {
            Logger logger = LogService.getRoot();
            logger.removeHandler(handler);
            handler.close();
        }
    }

    /**
     * Fixed at nine asterisks whatever the length of the value it hides, so the length of a secret
     * is not shown.
     */
    public static final String PASSWORD_MASK = "*********";

    private static List<Pattern> compileSensitiveKeyPatterns(String[] sensitiveKeys) {
        if (sensitiveKeys == null || sensitiveKeys.length == 0 || sensitiveKeys[0].isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(sensitiveKeys)
                .map(LogCollectionTools::addWildcardsToRegex)
                .map(Pattern::compile)
                .collect(Collectors.toList());
    }

    /**
     * Adds ".*" at each end that is not already anchored. Example: "^fs" becomes "^fs.*",
     * "secret$" becomes ".*secret$", and "key" becomes ".*key.*".
     */
    private static String addWildcardsToRegex(String regex) {
        return (regex.startsWith("^") ? "" : ".*")
                + regex
                + (regex.endsWith("$") ? "" : ".*");
    }
}
