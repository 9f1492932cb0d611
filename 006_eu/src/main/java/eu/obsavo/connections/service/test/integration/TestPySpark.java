/*
 * Checks that PySpark jobs run on the cluster. call first runs a system detection Spark job, logs
 * that job's log text and checks it for common errors. It also parses the log for pyspark and py4j
 * archive locations, then runs a bundled Pi script. If the Pi script succeeds the test passes.
 * Otherwise it reruns the script against a connection entry set to use the detected archives as
 * its custom PySpark location and logs advice based on that rerun. The test ends as ERROR either
 * way, and each Spark job's application id is registered with the test context.
 */
package eu.obsavo.connections.service.test.integration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperation;
import eu.obsavo.client.rest.ObsavoProxyAppRestClient;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.KillableIntegrationTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.operator.spark.SparkScript;
import eu.obsavo.operator.spark.SparkTools;
import eu.obsavo.spark.ScriptLibServiceHolder;
import eu.obsavo.spark.SparkHandler;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.spark.script.SparkScriptLanguage;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.PySparkTestParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TestPySpark extends AbstractObsavoTest {

    private static final String SYS_VERSION_KEY = "sys.version = ";
    private static final String SYS_PATH_KEY = "sys.path = ";
    private static final String OS_ENVIRON_KEY = "os.environ = ";
    /**
     * Line prefixes searched for in the detection logs. The text after each prefix, up to the end
     * of the line, is parsed as JSON.
     */
    private static final String PYSPARK_KEY = "obsavo-pysp-json = ";
    private static final String PY4J_KEY = "obsavo-py4j-json = ";
    /**
     * Key that holds the archive path inside each parsed JSON object.
     */
    private static final String FILE_LOCATION_JSON_KEY = "fullPath";

    /**
     * Bundled test scripts, each paired with its Spark application name and the classpath resource
     * holding the script text.
     */
    private enum TestScript {
        PYSPARK_PI_TEST("Obsavo-PySpark-PI-Test", "/eu/obsavo/connections/service/test/integration/PySparkPiTest.py");

        protected final String resourceLocation;
        protected final String appName;

        TestScript(String appName, String resourceLocation) {
            this.appName = appName;
            this.resourceLocation = resourceLocation;
        }
    }

    /**
     * Loads the script resource and starts a monitoring thread over fresh message and command
     * queues. It then runs the script as Python with empty dependency sets and registers the
     * application id before returning. Any exception is logged together with the Python libraries
     * in use and then rethrown unchanged.
     */
    public SparkJobResult runScript(TestScript runScript, MapReduceHDFSHandler mapReduceHDFSHandler, SparkHandler sparkHandler) throws IOException, OperatorException {
        String script = SparkScript.getResource(mapReduceHDFSHandler.getClass(), runScript.resourceLocation);
        Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
        Queue<String> commandQueue = new ConcurrentLinkedQueue<>();
        try {
            KillableIntegrationTest operation = createTestOperation(runScript.appName, commandQueue);
            SparkTools.startMonitoringThread(operation, messageQueue, commandQueue, false);
            SparkJobResult result = sparkHandler.runSparkScript(runScript.appName, messageQueue, commandQueue, SparkScriptLanguage.PYTHON, script, new HashSet<>(), new HashSet<>(), false);
            getTestContext().addApplicationId(result.getApplicationId(), getType());
            return result;
        } catch (Exception ex) {
            // The supplier builds the message lazily, so the dependency lookup runs only when INFO
            // is actually logged.
            LogService.getRoot().log(Level.INFO, ex, () -> String.format("Exception during Pyspark test of %s, was using python libraries of [%s]", this, mapReduceHDFSHandler.getSparkScriptDependencies(false, SparkScriptLanguage.PYTHON)));
            throw ex;
        }

    }

    private TestPySpark(ObsavoTestContext context) throws ConnectionException {
        super(ObsavoTestType.PYSPARK_TESTS, context);
    }

    public static TestPySpark create(ObsavoTestContext context) throws ConnectionException {
        return new TestPySpark(context);
    }


    /**
     * Placeholder logged instead of the detection log text when that text is null or empty.
     */
    private static String LOG_EMPTY_MESSAGE = "<Logs empty - check if log aggregation for cluster is enabled>";

    @Override
    public ObsavoTestStatus call() throws Exception {
        MapReduceHDFSHandler mapReduceHDFSHandler = getTestContext().getMapReduceHDFSHandler();
        SparkHandler sparkHandler = getTestContext().getSparkHandler();
        Set<String> sparkAppIds = new HashSet<>();

        //Gather info of current installation
        ConcurrentLinkedQueue<String> commandQueue = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
        ParameterTransferObject<PySparkTestParameter> commonParams = new ParameterTransferObject<>();
        // The default script search path is passed to the detection job as a String array.
        commonParams.setParameter(PySparkTestParameter.SEARCH_PATH, ScriptLibServiceHolder.INSTANCE.getSparkScriptDefaultSearchPath().toArray(new String[0]));
        KillableOperation operation = createTestOperation("PySpark detect", commandQueue);
        SparkTools.startMonitoringThread(operation, messageQueue, commandQueue, false);
        SparkJobResult result = sparkHandler.runSpark(operation, null, SparkOperation.SparkSystemConfigurationDetection, messageQueue, commandQueue, new HashMap<>(), commonParams, null);
        getTestContext().addApplicationId(result.getApplicationId(), getType());
        sparkAppIds.add(result.getApplicationId());
        // The detection job's logs are the input for the error check and the archive detection
        // below.
        String logs = SparkTools.getLogs(mapReduceHDFSHandler, result.getApplicationId(), "Ending SparkSystemConfigurationDetection");

        //Log the current detection results regardless
        LogService.getRoot().info(() -> String.format("Basic SparkContext System information -----%n %s %n -----%n", StringUtils.isEmpty(logs)? LOG_EMPTY_MESSAGE : logs));

        //Check for some common errors
        SparkTools.checkSparkLogForCommonErrors(logs, getTestContext());

        // This is null when nothing was detected and the generic dependencies are already in the
        // current custom location.
        PyFiles detectedPyFiles = getPySparkFilesFromLogs(logs, mapReduceHDFSHandler.getConnectionEntry());

        //Run Python Version of PI test
        log(2, "Checking with Spark Python Pi example.");
        try {
            SparkJobResult piSparkTest = runScript(TestScript.PYSPARK_PI_TEST, mapReduceHDFSHandler, sparkHandler);
            // Success of the Pi script ends the test immediately, so the fallback below runs only
            // after a failure or an exception.
            if (SparkTools.SparkFinalState.SUCCEEDED == piSparkTest.getFinalState()) {
                return ObsavoTestStatus.SUCCESS;
            }
            log(8, String.format("Issue with PySpark tests see logs for job %s", piSparkTest.getApplicationId()));
        } catch (Exception ex) {
            log(8, "Exception with running PySpark tests");
            logStackTrace(ex);
        }

        if (detectedPyFiles != null) {
            log(8, String.format("Investigating if auto-detected Python libraries will work, files[%s]", detectedPyFiles.wrapAndConcat()));
            // The entry returned by copyEntry is switched to the detected archives and gets its
            // own Hadoop context and handlers, so the retry runs with those locations.
            ObsavoConnectionEntry rc = ObsavoConnectionEntry.copyEntry(getTestContext().getConnection());
            rc.setUseCustomPySparkLocation(true);
            rc.setCustomPySparkLocation(detectedPyFiles.wrapAndConcat());
            HadoopContext testHadoopContext = new HadoopContext(rc);
            MapReduceHDFSHandler testMapReduceHDFSHandler = new MapReduceHDFSHandler(testHadoopContext);
            SparkHandler testSparkHandler = new SparkHandler(testHadoopContext, new ObsavoProxyAppRestClient(testHadoopContext.getConnectionEntry().getProxyAppServer(), testHadoopContext.getConnectionEntry().getAdvancedObsavoProxyParameters()));

            log(4, String.format("Testing with pyspark.zip and py4j-src.zip located at [%s]%n", detectedPyFiles.wrapAndConcat()));
            // Exceptions from this retry are not caught here and propagate out of call.
            SparkJobResult piSparkTest = runScript(TestScript.PYSPARK_PI_TEST, testMapReduceHDFSHandler, testSparkHandler);
            if (SparkTools.SparkFinalState.SUCCEEDED == piSparkTest.getFinalState()) {
                log(8,String.format("Change on Spark Tab - \'Use Custom PySpark Locations\' and provide [%s] \'Custom PySpark Archive Path\'", detectedPyFiles.wrapAndConcat()));
            } else {
                // sparkAppIds holds only the detection job's id, because runScript does not add to
                // it.
                log(8,String.format("Failed to find pyspark.zip and py4j-<version>-src.zip that pass test (look at Spark logs appIds of %s for further suggestions), try to manually find them on cluster and apply to Spark Tab\'s \'Use Custom PySpark Locations\' settings", sparkAppIds));
            }
        } else {
            log(8, "Could not auto-detect alternative Python libraries on cluster, have to manually find.");
        }

        // Reached after any Pi failure, even when the retry with the detected archives succeeded.
        return ObsavoTestStatus.ERROR;
    }



    /**
     * Archive paths kept in a HashSet, so duplicates collapse and their order in the joined string
     * is not fixed.
     */
    private static class PyFiles {
        Set<String> pySparkPaths = new HashSet<>();

        private PyFiles(String pySparkPath, String py4jPath) {
            pySparkPaths.add(py4jPath);
            pySparkPaths.add(pySparkPath);
        }

        private PyFiles(Collection<String> paths) {
            pySparkPaths.addAll(paths);
        }

        private String localWrap(String str) {
            if (!str.startsWith("radooplib://")) {
                return String.format("local://%s", str);
            }
            return str;
        }

        /**
         * Comma-joins the wrapped paths, which is the format stored as the custom PySpark
         * location.
         */
        private String wrapAndConcat() {
            return pySparkPaths.stream().map(this::localWrap).collect(Collectors.joining(","));
        }
    }

    /**
     * Prefers the paths parsed from the two JSON log lines, and uses them only if both lines
     * exist, both parse with a fullPath key and both values are non-empty. Otherwise it falls back
     * to the generic Python dependencies for the connection's Spark and Hadoop versions. The
     * readValue calls can throw IOException.
     */
    private PyFiles getPySparkFilesFromLogs(String logs, ObsavoConnectionEntry rce) throws IOException {
        String pySparkJson = findLineSubString(logs, PYSPARK_KEY, 0);
        String py4jSparkJson = findLineSubString(logs, PY4J_KEY, 0);
        if ((py4jSparkJson != null) && (pySparkJson != null)) {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, String> pySparkMap = mapper.readValue(pySparkJson, new TypeReference<HashMap<String, String>>() {
            });
            Map<String, String> py4jSparkMap = mapper.readValue(py4jSparkJson, new TypeReference<HashMap<String, String>>() {
            });
            if ((pySparkMap.containsKey(FILE_LOCATION_JSON_KEY)) && (py4jSparkMap.containsKey(FILE_LOCATION_JSON_KEY))) {
                String pySparkPath = pySparkMap.get(FILE_LOCATION_JSON_KEY);
                String py4jPath = py4jSparkMap.get(FILE_LOCATION_JSON_KEY);
                if (StringUtils.isNotEmpty(pySparkPath) && StringUtils.isNotEmpty(py4jPath)) {
                    return new PyFiles(pySparkPath, py4jPath);
                }
            }
        }

        //Nothing detected in the logs - fall back to the generic Python dependencies unless they are already in use
        Set<String> genericPythons = rce.getSparkVersion().findScriptGenericDependencies(rce.getHadoopVersion().getId(), SparkScriptLanguage.PYTHON);
        Set<String> currentlyUsed = splitToSet(rce.getCustomPySparkLocation());
        // An empty generic set is contained in any set, so that case also returns null.
        if (currentlyUsed.containsAll(genericPythons)) {
            return null;
        }
        return new PyFiles(genericPythons);
    }

    private Set<String> splitToSet(String str) {
        if (str != null) {
            // Entries are kept exactly as written, without trimming. For example, "a.zip,b.zip"
            // yields {a.zip, b.zip}, and a null input yields an empty set.
            return Arrays.stream(str.split(",")).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * Returns the trimmed text between the first searchStr at or after startLoc and the next
     * newline, or the end of text if there is none. It returns null when text is null or searchStr
     * is absent. For example, 'obsavo-py4j-json = {"fullPath":"x"}' followed by a newline yields
     * '{"fullPath":"x"}'.
     */
    private  String findLineSubString(String text, String searchStr, int startLoc) {
        if (text != null) {
            int startPos = text.indexOf(searchStr, startLoc);
            if (startPos>-1) {
                // The newline search starts after the key, so a key with nothing after it on its
                // line gives an empty string rather than null.
                int endPos = text.indexOf("\n", searchStr.length() + startPos);
                if (endPos < 0) {
                    endPos = text.length();
                }
                return text.substring(searchStr.length() + startPos, endPos).trim();
            }
        }
        return null;
    }
}
