/*
 * Runs a chosen set of connection and integration checks against one Hadoop connection and
 * collects a status for each check. The constructor copies the requested test types, builds a
 * daemon thread pool, may update the Kerberos settings and may open a proxy channel. runTest drops
 * tests the connection cannot use, adds their transitive dependencies, and runs each test on the
 * pool with its own timeout, in enum order. Each status change is written into testResultMap,
 * keyed by enum ordinal. A failure stops the run with a ConnectionException after clean-up in
 * reverse start order. runTest shuts the pool down, so a second call on the same instance cannot
 * submit tests, and close releases the proxy channel.
 */
package eu.obsavo.connections.service.test;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.plugin.Plugin;

import eu.obsavo.ObsavoVersion;
import eu.obsavo.TempDir;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.test.ObsavoTest.ObsavoTestStatus;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.security.LoginTools;
import eu.obsavo.security.UgiWrapper;
import eu.obsavo.spark.SparkHandler;
import eu.obsavo.stat.ObsavoUsageStatistics;
import eu.obsavo.tools.LogCollectionTools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.logging.Handler;

import sun.security.krb5.KrbException;

/**
 * Holds global variables which fall in the scope of the integration tests or have to be shared among them. Moreover it
 * provides helper functions for various test implementations. Concrete {@link ObsavoTest} instances are created by
 * its {@link ObsavoTestFactory}.
 *
 */
public class ObsavoTestContext implements Closeable {

    /**
     * getTestLog4jFile and getLogPanelFile below resolve these file names under TempDir, and every
     * ObsavoTestProgressThread is given the thread key.
     */
    public static final String LOG4J_FILE_TESTS = "connection_test_log4j.log";
    public static final String LOG4J_APPENDER_TESTS = "Log4jAppenderTests";
    public static final String CONNECTION_TEST_THREAD_KEY = "test_obsavo_connection";
    private static final String STUDIO_LOG_PANEL_FILE = "studio_log_panel.log";


    /**
     * May be null: runTest checks for that before asking about cancellation, while the log helpers
     * below read its cancelled flag directly.
     */
    private final ProgressThread progressThread;
    private final ProgressListener progressListener;
    /**
     * An EnumSet copy of the requested types, so later changes to the caller's set do not reach
     * it.
     */
    private final Set<ObsavoTestType> tests;

    private final HadoopContext hadoopContext;

    private final ObsavoTestFactory testFactory;
    private final ExecutorService executorService;
    private final boolean logToDialog;
    /**
     * Keyed by ObsavoTestType ordinal, so there is one entry per test type, and each status change
     * overwrites the previous one.
     */
    private Map<Integer, ObsavoTestResult> testResultMap = new HashMap<>();

    /**
     * Application ids reported by tests, in the order they were first added; a repeated id keeps
     * its place and takes the newer type.
     */
    private final Map<String, ObsavoTestType> testApplicationIds = new LinkedHashMap<>();

    /**
     * Values that one test stores with setProperty stay readable by tests created later from this
     * context.
     */
    private Map<ObsavoTestContextProperty, Object> propertyMap = new HashMap<>();

    /**
     * Null unless the connection asks for the proxy check server.
     */
    private ObsavoProxyChannel.ProxyHandle obsavoProxyChannel;


    public ObsavoTestContext(final HadoopContext hadoopContext, final ProgressThread progressThread,
                             final ProgressListener progressListener, final Set<ObsavoTestType> tests,
                             final boolean logToDialog)
            throws IOException {
        this.progressThread = progressThread;
        this.progressListener = progressListener;
        // EnumSet.copyOf throws IllegalArgumentException when given an empty set that is not
        // itself an EnumSet, because it cannot tell the enum type.
        this.tests = EnumSet.copyOf(tests);
        this.logToDialog = logToDialog;
        this.hadoopContext = hadoopContext;
        // The threads are daemons named IntegrationTest-0, IntegrationTest-1 and so on, so they do
        // not keep the JVM alive; the cached pool creates a thread for a test whenever none is
        // idle.
        this.executorService = Executors.newCachedThreadPool(
                new ThreadFactoryBuilder().setNameFormat("IntegrationTest-%d").setDaemon(true).build());
        // The factory keeps this context while the context is still being built, and it is first
        // used later, when runTest asks for tests.
        this.testFactory = new ObsavoTestFactory(this);
        try {
            if (hadoopContext.getConnectionEntry().isKerberosSecurityEnabled()) {
                // Taken under UgiWrapper's shared lock, so this update does not interleave with
                // other code that holds the same lock.
                synchronized (UgiWrapper.getLock()) {
                    LoginTools.updateKerberosConfig(getClass().getClassLoader(),
                                                    hadoopContext.getConnectionEntry().getConfiguration(),
                                                    hadoopContext.getConnectionEntry().getRealm(),
                                                    hadoopContext.getConnectionEntry().getKdc(),
                                                    hadoopContext.getConnectionEntry().getKrbConfFile());
                }
            }
        } catch (KrbException e) {
            // A Kerberos failure is only logged: the Kerberos tests report it. The proxy channel
            // is still started.
            log(logToDialog, 8, "Could not update kerberos config: " + e.getMessage());
        }
        // The handle is kept until close, so the channel stays open across every test of the run.
        if (hadoopContext.getConnectionEntry().shouldUseObsavoProxyCheckServer()) {
            this.obsavoProxyChannel = ObsavoProxyChannel.getChannel(hadoopContext.getConnectionEntry()).start();
        } else {
            this.obsavoProxyChannel = null;
        }
    }

    public abstract static class ObsavoTestProgressThread extends ProgressThread {

        /**
         * Constructs a new progress thread with the connection test key.
         *
         */
        public ObsavoTestProgressThread() {
            // Every subclass passes CONNECTION_TEST_THREAD_KEY to ProgressThread as its key.
            super(CONNECTION_TEST_THREAD_KEY);
        }
    }

    /**
     * Returns the test together with all of its transitive dependencies. The result is an EnumSet,
     * so it iterates in ObsavoTestType declaration order, not dependency order. A dependency must
     * therefore be declared before the tests that need it. The dependency graph must be acyclic,
     * or the recursion never ends.
     */
    protected static Set<ObsavoTestType> resolveDependencies(final ObsavoTestType test) {
        // Example: if A depends on B and B depends on C, resolving A returns {A, B, C}, listed in
        // enum order whatever order the recursion visits them.
        final Set<ObsavoTestType> resolved = EnumSet.noneOf(ObsavoTestType.class);
        for (ObsavoTestType testType : test.getDependencies()) {
            resolved.addAll(resolveDependencies(testType));
            resolved.add(testType);
        }
        resolved.add(test);
        return resolved;
    }

    public static Set<ObsavoTestType> resolveDependencies(final Iterable<ObsavoTestType> tests) {
        // Takes the union of each input's closure; an empty input gives an empty set, and a type
        // reached from several tests appears once.
        final Set<ObsavoTestType> resolved = EnumSet.noneOf(ObsavoTestType.class);
        for (ObsavoTestType test : tests) {
            resolved.addAll(resolveDependencies(test));
        }
        return resolved;
    }


    private Set<ObsavoTestType> filterTestByConnectionProperties(Set<ObsavoTestType> tests, ObsavoConnectionEntry connection) {
        // Works on a copy, so the context's own set keeps every requested type. Only the listed
        // types themselves are dropped; if a remaining test depends on one of them,
        // resolveDependencies in runTest adds it back.
        Set<ObsavoTestType> result = Sets.newLinkedHashSet(tests);
        BiConsumer<ObsavoTestType, String> removeTest = (test, reason1) -> {
            // Logs only when the type was actually in the set, so a type that is already absent
            // produces no message.
            if (result.remove(test))
                log(logToDialog, 2, String.format("Removed test %s beacuse %s", test, reason1));
        };
        if (!connection.isObsavoProxySetInConnection()) {
            String reason = "Obsavo Proxy is not enabled";
            removeTest.accept(ObsavoTestType.OBSAVO_PROXY_APP_SERVER, reason);
        }
        if (!connection.isSparkEnabled()) {
            String reason = "Spark is not enabled";
            removeTest.accept(ObsavoTestType.SPARK, reason);
            removeTest.accept(ObsavoTestType.SPARK_STAGING, reason);
            removeTest.accept(ObsavoTestType.PYSPARK_TESTS, reason);
        }
        if (!connection.isKerberosSecurityEnabled()) {
            String reason = "Security is not enabled";
            removeTest.accept(ObsavoTestType.KERBEROS, reason);
            removeTest.accept(ObsavoTestType.KDC, reason);
        }
        return result;
    }

    public ObsavoAggregatedTestResult runTest() throws ConnectionException {
        // Run tests
        long suiteStart = System.nanoTime();
        Set<ObsavoTestType> tests = filterTestByConnectionProperties(this.tests, hadoopContext.getConnectionEntry());
        // When filtering leaves nothing, the run counts as successful with an empty result map,
        // and no test is created.
        if (tests.isEmpty()) {
            log(logToDialog, 2, "There were no executable tests");
            return new ObsavoAggregatedTestResult(Collections.emptyMap(), ObsavoTestStatus.SUCCESS);
        }
        Set<ObsavoTest> startedTests = new LinkedHashSet<>();
        Set<ObsavoTest> completedTests = new LinkedHashSet<>();
        Set<ObsavoTest> completedTestsWithWarning = new LinkedHashSet<>();
        // Counts the tests after dependencies are added. With 7 tests, each finished test adds 100
        // / 7 = 14, so the progress ends at 98, not 100.
        int numberOftests = tests.isEmpty() ? 1 : resolveDependencies(tests).size();
        int progressStep = 100 / numberOftests;
        int testCount = 1;
        ObsavoTestStatus finalResult = null;
        Set<ObsavoTestType> testsWithDependencies = resolveDependencies(tests);
        // Base timeout for every connection-type test, read from the Hive configuration.
        Duration connectionTestTimeout = hadoopContext.getHiveConfiguration().getConnectionTimeout();
        // The outer catch reads actualTest and throwableToLog to tag and log the failing test.
        ObsavoTestType actualTest = null;
        Throwable throwableToLog = null;

        // Log the version of Obsavo
        log(logToDialog, 2, "Using Obsavo version " + ObsavoVersion.getObsavoVersion() + ".");

        // Log at the start of tests
        log(logToDialog, 2, String.format("Running %d tests: %s", testsWithDependencies.size(), testsWithDependencies));

        // Set if the parallel extension (rmx_parallel) is enabled, which is incompatible with Obsavo
        Plugin parallelExtension = null;
        // Only set when logging to the dialog; the outermost finally removes it whatever the
        // outcome.
        Handler handler = null;

        try {
            // Initialize the log handler writing the log panel file
            if (isLogToDialog()) {
                handler = LogCollectionTools.initializeLogHandler(getLogPanelFile());
            }
            try {
                // Initialize ObsavoTest instances for each test ID
                for (final ObsavoTestType testType : testsWithDependencies) {
                    // Seeds every test with DID_NOT_START, so tests the loop never reaches still
                    // appear in the final map; each later put for the same ordinal overwrites the
                    // entry.
                    final ObsavoTest test = testFactory.createTest(testType);
                    testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test,
                            ObsavoTestStatus.DID_NOT_START));
                }

                // Runs in EnumSet order, which the dependency rule relies on to put a dependency
                // before the tests that need it.
                for (final ObsavoTestType testType : testsWithDependencies) {
                    actualTest = testType;

                    // set the timeout of the connection tests based on the connection timeout
                    if (ObsavoTestType.CONNECTION_TESTS.contains(testType)) {
                        // setTimeout is called on the shared enum constant, not on this context.
                        // CREATE_UDFS then adds the Hive command timeout, and UDF_JAR_UPLOAD uses
                        // three times the base, so a 30-second connection timeout gives 90
                        // seconds.
                        testType.setTimeout(connectionTestTimeout);

                        if (ObsavoTestType.CREATE_UDFS.equals(testType)) {
                            testType.setTimeout(connectionTestTimeout.plus(hadoopContext.getConnectionEntry().getHiveCommandTimeout()));
                        }
                        if (ObsavoTestType.UDF_JAR_UPLOAD.equals(testType)) {
                            testType.setTimeout(Duration.ofSeconds(3 * connectionTestTimeout.getSeconds()));
                        }
                    }
                    log(logToDialog, 2,
                            "Running test " + testCount + "/" + testsWithDependencies.size() + ": " + testType);
                    // A cancelled run returns WARNING with the map as it stands, so tests not yet
                    // reached stay DID_NOT_START; the finally blocks still clean up the started
                    // tests and shut the pool down.
                    if (progressThread != null && progressThread.isCancelled()) {
                        log(logToDialog, 2, "Test cancelled: " + testType);
                        return new ObsavoAggregatedTestResult(testResultMap, ObsavoTestStatus.WARNING);
                    }
                    // A fresh instance, separate from the one created for seeding; the next line
                    // replaces the seeded result entry.
                    final ObsavoTest test = testFactory.createTest(testType);
                    startedTests.add(test);
                    testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test, ObsavoTestStatus.STARTED));

                    ObsavoTestStatus testStatus = null;
                    // A failed precondition stops the loop without an exception. The test is then
                    // in startedTests but in neither completed set, so the final result becomes
                    // ERROR.
                    if (!test.checkPreconditions()) {
                        log(logToDialog, 8, "Setup failed for test: " + test);
                        break;
                    }
                    try {
                        final Future<ObsavoTestStatus> future = getExecutorService()
                                .submit(() -> {
                                    // The worker thread carries the test type in its name while
                                    // the test runs, so logs and thread dumps show which test it
                                    // is running.
                                    Thread currentThread = Thread.currentThread();
                                    String oldName = currentThread.getName();
                                    currentThread.setName(oldName + " " + test.getType());
                                    ObsavoTestStatus result = test.call();
                                    currentThread.setName(oldName);
                                    return result;
                                });

                        long testStart = System.nanoTime();
                        try {
                            // Waits at most getTimeout seconds; a timeout, an interruption or an
                            // exception thrown by the test leaves testStatus null.
                            testStatus = future.get(test.getTimeout(), TimeUnit.SECONDS);
                        } finally {
                            // Cancelling after get interrupts the worker if it is still running,
                            // as after a timeout, and has no effect on a task that has finished.
                            future.cancel(true);
                            String statName = ObsavoUsageStatistics.TEST.name() + "_" + test.getType().name();
                            // A null status means get threw, so the usage statistics record the
                            // test as ERROR.
                            ObsavoTestStatus loggedTestStatus = testStatus == null ? ObsavoTestStatus.ERROR : testStatus;
                            ObsavoUsageStatistics.log(statName, loggedTestStatus.name(), hadoopContext.getConnectionEntry().getHadoopVersion().getName());
                            // Dividing nanoseconds by 1e3 twice gives milliseconds: 2,500,000,000
                            // ns is logged as 2500.000.
                            ObsavoUsageStatistics.log(statName, loggedTestStatus.name(), String.format("%.3f", (System.nanoTime() - testStart) / 1e3 / 1e3));
                        }

                        // SUCCESS and DISABLED both add the test to completedTests; only WARNING
                        // goes to the separate set that lowers the final result.
                        if (ObsavoTestStatus.SUCCESS.equals(testStatus)) {
                            completedTests.add(test);
                            testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test,
                                    ObsavoTestStatus.SUCCESS));
                            // The third division by 1e3 gives seconds, so 2,500,000,000 ns reads
                            // 2.500s.
                            log(logToDialog, 2,
                                    "Test succeeded: " + testType + " (" + String
                                            .format("%.3f", (System.nanoTime() - testStart) / 1e3 / 1e3 / 1e3) +
                                            "s)");
                        } else if (ObsavoTestStatus.WARNING.equals(testStatus)) {
                            completedTestsWithWarning.add(test);
                            testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test,
                                    ObsavoTestStatus.WARNING));
                            log(logToDialog, 5,
                                    "Test finished with warnings: " + testType + " (" + String
                                            .format("%.3f", (System.nanoTime() - testStart) / 1e3 / 1e3 / 1e3) +
                                            "s)");
                        } else if (ObsavoTestStatus.ERROR.equals(testStatus)) {
                            testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test,
                                    ObsavoTestStatus.ERROR));
                            log(logToDialog, 8, "Test failed: " + testType);
                            // The error is logged here, and the outer catch logs the exception
                            // again.
                            final ConnectionException e = new ConnectionException(getHadoopContext(), test.getErrorType());
                            logException(logToDialog, e);
                            throw e;
                        } else if (ObsavoTestStatus.DISABLED.equals(testStatus)) {
                            // The test does not apply to this connection (e.g. KDC without Kerberos).
                            completedTests.add(test);
                            testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test, ObsavoTestStatus.DISABLED));
                        } else {
                            // Any other status returned by call, such as null or STARTED, is
                            // treated as a failure.
                            throw new ConnectionException(getHadoopContext(), test.getErrorType(), "Could not determine test result!");
                        }
                    } catch (final TimeoutException e) {
                        testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test,
                                ObsavoTestStatus.ERROR));
                        // timeoutCleanUp runs here in addition to the regular cleanUp in the
                        // finally block, and the exception carries the test's timeout-specific
                        // error type.
                        test.timeoutCleanUp();
                        log(logToDialog, 8, "Test failed: " + actualTest.getName());
                        throw new ConnectionException(getHadoopContext(), test.getTimeoutErrorType(), e);
                    } catch (final InterruptedException e) {
                        testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test,
                                ObsavoTestStatus.ERROR));
                        log(logToDialog, 8, "Test failed: " + actualTest.getName());
                        // Converted to a CancellationException, which is not a
                        // ConnectionException, so it bypasses the outer catch's logging and test
                        // tagging.
                        throw new CancellationException("Test cancelled: " + test.getType());
                    } catch (final ExecutionException e) {
                        testResultMap.put(test.getType().ordinal(), new ObsavoTestResult(test,
                                ObsavoTestStatus.ERROR));
                        log(logToDialog, 8, "Test failed: " + actualTest.getName());
                        final Throwable t = e.getCause();
                        // A ConnectionException raised by the test passes through unchanged, and
                        // its cause is kept for a stack trace. A UserError is wrapped without a
                        // stack trace being logged; anything else is wrapped and its stack trace
                        // is logged.
                        if (t instanceof ConnectionException) {
                            throwableToLog = t.getCause();
                            throw (ConnectionException) t;
                        } else if (t instanceof UserError) {
                            throw new ConnectionException(getHadoopContext(), test.getErrorType(), e.getCause());
                        } else {
                            throwableToLog = t;
                            throw new ConnectionException(getHadoopContext(), test.getErrorType(), e.getCause());
                        }
                    }
                    if (progressListener != null) {
                        // Reported after each finished test as testCount times the step.
                        progressListener.setCompleted(testCount * progressStep);
                    }
                    ++testCount;
                }
                // Checked only when the loop ends without an exception; the extension's presence
                // alone turns an otherwise all-successful run into WARNING.
                parallelExtension = Plugin.getPluginByExtensionId("rmx_parallel");
                // Example: started {A, B}, completed {A} and warnings {B} give WARNING; if B had
                // failed its preconditions instead, the result would be ERROR.
                if (startedTests.equals(completedTests) && parallelExtension == null) {
                    finalResult = ObsavoTestStatus.SUCCESS;
                } else {
                    completedTests.addAll(completedTestsWithWarning);
                    if (startedTests.equals(completedTests)) {
                        finalResult = ObsavoTestStatus.WARNING;
                    } else {
                        finalResult = ObsavoTestStatus.ERROR;
                    }
                }
            } finally {
                // Cleans up in reverse start order, so a test is cleaned before the tests it
                // depended on. A failing clean-up is logged and the rest still run. The first
                // such failure is thrown at the end of this block, only when the run finished
                // normally.
                ConnectionException cleanUpException = null;
                List<ObsavoTest> list = new ArrayList<>(startedTests);
                Collections.reverse(list);
                for (final ObsavoTest test : list) {
                    if (test.getType().isCleaningEnabled()) {
                        log(logToDialog, 2, "Cleaning after test: " + test);
                        try {
                            test.cleanUp();
                        } catch (final Exception e) {
                            final ConnectionException ce = new ConnectionException(getHadoopContext(), test.getType().getErrorType(), e);
                            logException(logToDialog, ce);
                            if (cleanUpException == null) {
                                cleanUpException = ce;
                            }
                        }
                    } else {
                        log(logToDialog, 2, "Cleaning is off for test: " + test);
                    }
                }
                // Stops the pool and interrupts any worker still running; after this, submit is
                // rejected, so this instance cannot run its tests a second time.
                executorService.shutdownNow();

                log(logToDialog, 2, "Total time: " + String
                        .format("%.3f", (System.nanoTime() - suiteStart) / 1e3 / 1e3 / 1e3) + "s");
                // The incompatible-extension message is logged as a warning after the timing line.
                if (parallelExtension != null) {
                    log(logToDialog,
                            5,
                            I18N.getMessage(I18N.getErrorBundle(),
                                    "process.error.incompatible_extension_enabled",
                                    parallelExtension.getName()));
                }
                if (cleanUpException != null && finalResult != null) {
                    throw cleanUpException;
                }
            }
        } catch (ConnectionException e) {
            if (throwableToLog != null) {
                logStackTrace(logToDialog, throwableToLog);
            }
            logException(logToDialog, e);
            log(logToDialog, 8, "Test failed: " + actualTest.getName());
            e.setTestType(actualTest);
            throw e;
        } finally {
            LogCollectionTools.removeLogHandler(handler);
        }
        // finalResult is always set at this point, because every path that skips its assignment
        // either returns or throws.
        ObsavoAggregatedTestResult finalDetailedResult = new ObsavoAggregatedTestResult(testResultMap, finalResult);
        return finalDetailedResult;
    }

    /**
     * Returns null for a property that was never set; the values are untyped, so callers must cast
     * them.
     */
    public Object getProperty(ObsavoTestContextProperty name) {
        return propertyMap.get(name);
    }

    public void setProperty(ObsavoTestContextProperty name, Object value) {
        propertyMap.put(name, value);
    }

    public Set<ObsavoTestType> getTests() {
        // Returns the context's own EnumSet, not a copy.
        return tests;
    }

    public HadoopContext getHadoopContext() {
        return hadoopContext;
    }

    public ObsavoConnectionEntry getConnection() {
        return hadoopContext.getConnectionEntry();
    }

    public ProgressThread getProgressThread() {
        return progressThread;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public HiveHandler getHiveHandler() {
        return hadoopContext.getHiveHandler();
    }

    public MapReduceHDFSHandler getMapReduceHDFSHandler() {
        return hadoopContext.getMapReduceHDFSHandler();
    }

    public SparkHandler getSparkHandler() {
        return hadoopContext.getSparkHandler();
    }

    public UDFHandler getUDFHandler() {
        return hadoopContext.getUDFHandler();
    }

    public boolean isLogToDialog() {
        return logToDialog;
    }

    public void log(final boolean logToDialog, final int level, final String message) {
        // Dialog output is switched off once the progress thread is cancelled, but the message is
        // still passed to ObsavoConnectionService.
        ObsavoConnectionService.log(logToDialog && !getProgressThread().isCancelled(), level, message);
    }

    public void logException(final boolean logToDialog, final ConnectionException e) {
        ObsavoConnectionService.logException(logToDialog && !getProgressThread().isCancelled(), e);
    }

    public void logStackTrace(final boolean logToDialog, final Throwable throwable) {
        ObsavoConnectionService.logStackTrace(logToDialog && !getProgressThread().isCancelled(), throwable);
    }

    public static File getTestLog4jFile() {
        // The path is rebuilt from TempDir on each call, and the file is not created here.
        return new File(TempDir.INSTANCE.getPath() + File.separator + LOG4J_FILE_TESTS);
    }

    public static File getLogPanelFile() {
        return new File(TempDir.INSTANCE.getPath() + File.separator + STUDIO_LOG_PANEL_FILE);
    }

    public static ObsavoTestStatus getMergedResult(ObsavoTestStatus... results) {
        // Duplicates collapse in the set. A null among the inputs returns null; otherwise ERROR
        // outranks WARNING and WARNING outranks the rest. So (SUCCESS, WARNING) gives WARNING,
        // while (DISABLED) or no arguments give SUCCESS.
        Set<ObsavoTestStatus> resultSet = new HashSet<>(Arrays.asList(results));
        if (resultSet.contains(null)) {
            return null;
        }
        if (resultSet.contains(ObsavoTestStatus.ERROR)) {
            return ObsavoTestStatus.ERROR;
        }
        if (resultSet.contains(ObsavoTestStatus.WARNING)) {
            return ObsavoTestStatus.WARNING;
        }
        return ObsavoTestStatus.SUCCESS;
    }

    public void addApplicationId(String id, ObsavoTestType type) {
        // Null ids are ignored.
        if (id != null)
            testApplicationIds.put(id, type);
    }

    public Set<Map.Entry<String, ObsavoTestType>> getTestApplicationIds() {
        // A live view, so ids added later show through it.
        return testApplicationIds.entrySet();
    }

    @Override
    public void close() {
        // Only releases the proxy channel; runTest shuts the thread pool down, not this method.
        if (obsavoProxyChannel != null) {
            obsavoProxyChannel.close();
        }
    }

    /**
     * Read-only view over the live map, keyed by ObsavoTestType ordinal.
     */
    public Map<Integer, ObsavoTestResult> getTestResultMap() { return Collections.unmodifiableMap(testResultMap); }

}
