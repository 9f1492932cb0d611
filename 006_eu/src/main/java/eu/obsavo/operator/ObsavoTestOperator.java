/*
 * Runs a selected suite of connection and integration tests against the configured connection and
 * reports the outcome on two ports. The parameters combine the connection holder's parameters with
 * a suite selector and one checkbox per customizable test, and getTests turns the chosen suite
 * into a test set. doWork checks the license, reloads the connection and opens a HadoopContext and
 * a proxy channel. It then routes the root log handlers into connection logging at Level.ALL and
 * runs the tests. It builds one result row per ObsavoTestType, and when the logs port is connected
 * it zips the collected logs into a temp file. The logger level and handlers are restored in a
 * finally block.
 */
package eu.obsavo.operator;

import com.solrevex.ProcessStoppedListener;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.nio.file.compression.ZipFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import eu.obsavo.NewObsavoLicense;
import eu.obsavo.ObsavoConnectionHolder;
import eu.obsavo.ObsavoConnectionProvider;
import eu.obsavo.ObsavoTools;
import eu.obsavo.TempDir;
import eu.obsavo.connections.ConnectionLogService;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.connections.service.test.ObsavoAggregatedTestResult;
import eu.obsavo.connections.service.test.ObsavoTest.ObsavoTestStatus;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestResult;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.tools.LogCollectionTools;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Operator class for Obsavo connection and integration tests.
 */
public class ObsavoTestOperator extends Operator implements ObsavoConnectionProvider, ObsavoConnectionHolder.ObsavoConnectionParameterHandler {

    /**
     * The order of the three suite labels in availableTestSuites matters: index 0 is the default,
     * and index 2 (custom) controls whether the per-test checkboxes are visible.
     */
    private static final String PARAMETER_TEST_SUITE_NAME = "Test Suite";
    private static final String PARAMETER_TEST_SUITE_ALLTEST = "All Integration Test";
    private static final String PARAMETER_TEST_SUITE_QUICKTEST = "Quick Test";
    private static final String PARAMETER_TEST_SUITE_CUSTOMTEST = "Customised Integration Test";

    private static final String I18N_KEY_PARAMETER_TEST_SUITE_DESCRIPTION = "connection_test.test_suite.description";

    /**
     * Owns the connection parameters and the HadoopContext; the provider and handler methods below
     * delegate to it.
     */
    private final ObsavoConnectionHolder connectionHolder;

    /**
     * Shared by the constructor's metadata rule and the output builder, so the declared metadata
     * and the delivered columns match; each nominal mapping maps an enum ordinal to that
     * constant's label.
     */
    private static final Attribute[] resultAttributes = new Attribute[] {
            enumToAttribute("Test", ObsavoTestType.class, ObsavoTestType::getName),
            enumToAttribute("TestResult", ObsavoTestStatus.class, Enum::name)
    };

    public OutputPort zipFileOutputPort = getOutputPorts().createPort("logs");
    public OutputPort testResultOutput = getOutputPorts().createPort("output");

    public ObsavoTestOperator(OperatorDescription description) {
        super(description);
        // The third argument is an empty lambda.
        connectionHolder = new ObsavoConnectionHolder(this, this, noop -> { });
        getTransformer().addRule(new GenerateNewMDRule(zipFileOutputPort, ZipFileObject.class));
        // Declares the result columns at construction time, so downstream operators see them
        // before any run.
        getTransformer().addRule(new GenerateNewMDRule(testResultOutput, new ExampleSetMetaData(
                Arrays.stream(resultAttributes).map(AttributeMetaData::new).collect(Collectors.toList()))));
    }

    @Override
    public ObsavoConnectionEntry getCurrentConnection() {
        return connectionHolder.getCurrentConnection();
    }

    @Override
    public HadoopContext getHadoopContext() {
        return connectionHolder.getHadoopContext();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Copied into a new list so the additions below do not touch the holder's list.
        List<ParameterType> parameters = new ArrayList<>(connectionHolder.getConnectionParameters());

        final String testSuiteDescription = I18N.getGUILabel(I18N_KEY_PARAMETER_TEST_SUITE_DESCRIPTION);
        final String[] availableTestSuites = {
                PARAMETER_TEST_SUITE_ALLTEST,
                PARAMETER_TEST_SUITE_QUICKTEST,
                PARAMETER_TEST_SUITE_CUSTOMTEST };
        final ParameterType testSetSelectorParam = new ParameterTypeCategory(
                PARAMETER_TEST_SUITE_NAME,
                testSuiteDescription,
                availableTestSuites,
                0, false);
        parameters.add(testSetSelectorParam);

        // Only customizable tests get a checkbox, and each checkbox defaults to true.
        for (ObsavoTestType testCase : ObsavoTestType.getCustomizableIntegrationTests()) {
            final ParameterType testCaseParam = new ParameterTypeBoolean(
                    testCase.getName(),
                    testCase.getName(),
                    true, false);
            // Each checkbox is shown only while the suite at index 2, the custom suite, is
            // selected.
            testCaseParam.registerDependencyCondition(
                    new EqualTypeCondition(this, PARAMETER_TEST_SUITE_NAME, availableTestSuites,
                            true, new int[]{ 2 }));
            parameters.add(testCaseParam);
        }


        return parameters;
    }

    @Override
    @SuppressWarnings("resource")
    public void doWork() throws OperatorException {

        LogService.getRoot().fine("ObsavoTestOperator start " + getName() + " " + hashCode());

        // The license check happens before any connection work.
        String error = NewObsavoLicense.getIncompatibleStudioLicenseErrorIfApplicable();
        if (error != null) {
            throw new UserError(this, 1403, error);
        }

        List<Handler> studioLogHandlers = new ArrayList<>();
        // Captured before the try so the finally block can restore the original level even if
        // opening the context fails.
        final Level originalLevel = ConnectionLogService.getLogger().getLevel();
        // Resets the cached context and reloads the connection entry before getHadoopContext is
        // called below.
        connectionHolder.resetHadoopContext();
        connectionHolder.initializeConnectionEntry();
        try (HadoopContext hadoopContext = getHadoopContext()) {

            // The proxy channel stays open for the whole test run and closes before the context
            // does.
            try (ObsavoProxyChannel.ProxyHandle proxy = hadoopContext.startProxyChannel()) {
                // logging
                studioLogHandlers.addAll(Arrays.asList(LogService.getRoot().getHandlers()));
                // Adds the root logger's handlers to connection logging so that connection log
                // output reaches them; they are removed again in the outer finally.
                studioLogHandlers.forEach(ConnectionLogService::addHandler);
                ConnectionLogService.getLogger().setLevel(Level.ALL);

                final ObsavoConnectionEntry rce = getHadoopContext().getConnectionEntry();
                // The thread's run method does nothing; it serves as a cancellation handle for the
                // test context, which the stop listener cancels when the process stops.
                ProgressThread testConnectionThread = new ProgressThread("test_obsavo_connection") {
                    @Override
                    public void run() { }
                };
                final ProcessStoppedListener stopListener = process -> testConnectionThread.cancel();
                // The listener is removed in the finally block so it does not outlive this run.
                getProcess().addProcessStateListener(stopListener);
                try (final ObsavoTestContext context = new ObsavoTestContext(getHadoopContext(), testConnectionThread, null, getTests(), true);) {
                    logNote("Executing tests");

                    ObsavoAggregatedTestResult aggregatedResult;
                    try {
                        aggregatedResult = context.runTest();
                    } catch (ConnectionException e) {
                        LogService.getRoot().log(Level.SEVERE, "Exception during testing", e);
                        aggregatedResult = new ObsavoAggregatedTestResult(context.getTestResultMap(), ObsavoTestStatus.ERROR);
                    }

                    // creating example set output

                    final DataRowFactory factory = new DataRowFactory(3, '.');
                    final Attribute[] attributes = resultAttributes;
                    final ExampleSetBuilder builder = ExampleSets.from(attributes);

                    // Every ObsavoTestType gets a row, not only the selected tests; a test with no
                    // result is DISABLED, and all rows are ERROR if there is no aggregated result.
                    for (ObsavoTestType test : ObsavoTestType.values()) {

                        final ObsavoTestStatus status;
                        if (aggregatedResult == null) {
                            status = ObsavoTestStatus.ERROR;
                        } else {
                            // Results are looked up by the test's ordinal, the same key the
                            // attribute mapping uses.
                            ObsavoTestResult result = (ObsavoTestResult) aggregatedResult.getTestResultMap().get(test.ordinal());
                            status = result != null ? result.getStatus() : ObsavoTestStatus.DISABLED;
                        }

                        DataRow dataRow = factory.create(2);
                        dataRow = factory.create(new String[] { test.getName(), status.name() }, attributes);

                        builder.addDataRow(dataRow);
                    }
                    final ExampleSet exampleSet = builder.build();
                    // Metadata taken from the built set is delivered before the data.
                    testResultOutput.deliverMD(new ExampleSetMetaData(exampleSet));
                    testResultOutput.deliver(exampleSet);

                    // collecting logs

                    logNote("Collecting results");
                    // The logs are only collected and zipped when something consumes them.
                    if (zipFileOutputPort.isConnected()) {

                        final Map<String, String> propertyList = context.getHiveHandler().getPropertyListCache();
                        Key key = null;
                        try {
                            // If the key cannot be obtained, the failure is only logged and key
                            // stays null when the connection is serialized below.
                            key = ObsavoTools.getUserKey();
                        } catch (Exception e) {
                            LogService.getRoot().warning("Could not get cipher key: " + e.getMessage());
                        }

                        // Non-word runs in the connection name become underscores, so "my cluster
                        // #1" gives the prefix "logs-my_cluster_1-" with suffix ".zip".
                        final File logsFile = new File(TempDir.getUniqueFileName("logs-" + rce.getName().replaceAll("\\W+", "_") + "-", ".zip"));
                        LogCollectionTools.collectLogs(logsFile, propertyList, null, context.getConnection().getAsString(key), context);
                        final FileObject resultObject = new SimpleFileObject(logsFile);
                        // Records the file name and absolute path as annotations on the delivered
                        // file object.
                        Annotations annotations = new Annotations();
                        annotations.setAnnotation("Filename", logsFile.getName());
                        annotations.setAnnotation("Source", logsFile.getAbsolutePath());
                        resultObject.getAnnotations().addAll(annotations);
                        zipFileOutputPort.deliver(resultObject);
                    }

                } catch (Exception e) {
                    LogService.getRoot().log(Level.SEVERE, "Connection exception", e);
                    // An OperatorException is rethrown unchanged; any other exception is wrapped,
                    // with its text added to the message.
                    throw e instanceof OperatorException ? (OperatorException) e : new OperatorException("Connection exception: " + e, e);
                } finally {
                    getProcess().removeProcessStateListener(stopListener);
                }
                logNote("Connection Test operator finished");
            }
        } finally {
            // Runs even when setup or the tests fail, restoring the level captured before the run
            // and detaching the handlers added earlier.
            ConnectionLogService.getLogger().setLevel(originalLevel);
            studioLogHandlers.forEach(ConnectionLogService::removeHandler);
        }

    }

    @Override
    public ObsavoConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    /**
     * Maps the selected suite label to a test set; an unknown label, or an UndefinedParameterError
     * (which is logged as a warning), falls back to INTEGRATION_TESTS.
     */
    private Set<ObsavoTestType> getTests() {
        try {
            String paramValue = getParameterAsString(PARAMETER_TEST_SUITE_NAME);

            if (PARAMETER_TEST_SUITE_ALLTEST.equals(paramValue)) {
                return ObsavoTestType.INTEGRATION_TESTS;
            } else if (PARAMETER_TEST_SUITE_QUICKTEST.equals(paramValue)) {
                return ObsavoTestType.CONNECTION_TESTS;
            } else if (PARAMETER_TEST_SUITE_CUSTOMTEST.equals(paramValue)) {
                // For the custom suite, the set holds each test type whose same-named boolean
                // parameter is true.
                Set<ObsavoTestType> tests = new HashSet<>();
                for (ObsavoTestType test : ObsavoTestType.values()) {
                    if (getParameterAsBoolean(test.getName())) {
                        tests.add(test);
                    }
                }
                return tests;
            }
        } catch (UndefinedParameterError e) {
            LogService.getRoot().log(Level.WARNING, "Invalid Test Suite was selected for " + getName(), e);
        }
        return ObsavoTestType.INTEGRATION_TESTS;
    }

    /**
     * Builds a nominal attribute whose mapping sends each constant's ordinal to nameExtractor's
     * string, for example ordinal 0 to the first constant's label; a null extractor falls back to
     * Enum::name, and since ordinals are unique, toMap never sees a duplicate key.
     */
    private static <E extends Enum<?>> Attribute enumToAttribute(String name, Class<E> type, Function<E, String> nameExtractor) {
        Attribute attribute = AttributeFactory.createAttribute(name, Ontology.NOMINAL);
        if (nameExtractor == null) {
            nameExtractor = Enum::name;
        }
        attribute.setMapping(new PolynominalMapping(
                Arrays.stream(type.getEnumConstants())
                        .collect(Collectors.<E, Integer, String>toMap(Enum::ordinal, nameExtractor))));
        return attribute;
    }

}
