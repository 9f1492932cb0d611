/*
 * Runs a user-written Python or R script on Spark against Hadoop example sets and turns the
 * DataFrames it returns into new Hive-backed example sets. At run time doWork writes each
 * connected input as Parquet into a temporary HDFS directory. appendPython or appendR then wraps
 * the user script in generated code that loads those inputs as df1..dfn, calls rm_main, renames
 * output columns to Hive-safe names, and writes each output's data and a "name;type" schema file
 * into a pair of temporary directories. After the Spark job ends, doWork reads each schema file,
 * creates a Parquet Hive table, loads the data and delivers one example set per connected output
 * port. The constructor's metadata rule and performAdditionalChecks give design-time previews and
 * warnings, and the parameter list keeps two generations of dependency parameters, selected by
 * compatibility level.
 */
package eu.obsavo.operator.spark;

import au.com.bytecode.opencsv.CSVParser;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.EqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.SparkVersion;
import eu.obsavo.spark.script.SparkScriptLanguage;
import eu.obsavo.tools.LogCollectionMethod;
import eu.obsavo.tools.LogCollectionTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This operator executes a user script (Python or R) on Spark. The inputs are passed to the
 * <code>rm_main</code> function of the script, its returned DataFrames are delivered to the output ports.
 */
public class SparkScript extends ObsavoOperator {

    /**
     * Dynamic input ports. Their connected example sets become df1, df2, ... in the generated
     * script in port order, and performAdditionalChecks compares the number of connected ports
     * with rm_main's parameter count.
     */
    private final InputPortExtender inputExtender = new InputPortExtender("example set input", getInputPorts(),
            new HadoopExampleSetMetaData(), false);
    /**
     * Dynamic output ports. Each connected one gets its own pair of temporary output and schema
     * directories, and the i-th DataFrame returned by rm_main goes to the i-th connected port.
     */
    private final OutputPortExtender outputExtender = new OutputPortExtender("example set output", getOutputPorts());

    /**
     * csv settings for reading the schema files written by spark
     */
    public static final char CSV_QUOTE = '"';
    /**
     * Field separator of the schema lines the generated scripts write as "name;type", so a line
     * such as age;int parses into the column name age and the type int.
     */
    public static final char CSV_SEMICOLON = ';';
    /**
     * Backslash escape for CSVParser, so a separator inside a quoted name can be escaped rather
     * than splitting the line.
     */
    public static final char CSV_ESCAPE = '\\';
    /**
     * Holds the Python script text; getScript reads it only when the language parameter is PYTHON.
     */
    public static final String PARAMETER_SCRIPT_PYTHON = "Python_script";
    /**
     * Holds the R script text; getScript reads it only when the language parameter is R.
     */
    public static final String PARAMETER_SCRIPT_R = "R_script";
    public static final String PARAMETER_SCRIPT_SCALA = "Scala_script";
    public static final String PARAMETER_SCRIPT_JAVA = "Java_script";
    /**
     * When true, the Python prelude builds its SparkSession with Hive support, the flag is passed
     * on to runSparkScript, and a failed run also logs HINT_HIVE_ACCESS.
     */
    public static final String PARAMETER_ENABLE_HIVE_ACCESS = "enable_Hive_access";
    /**
     * Logged as a warning only when the job ends FAILED while Hive access is enabled.
     */
    private static final String HINT_HIVE_ACCESS = "Hive access from Spark Script may not be configured properly. " +
            "Please read the \"Accessing Hive from Spark Script\" section in the documentation at " +
            "https://docs.example/obsavo/installation/hadoop-security/hive-context.html";

    /**
     * Ends every generated script line and joins resource lines in getResource. It is the
     * platform's separator, so scripts built on Windows contain CRLF line endings.
     */
    private static final String LF = System.lineSeparator();

    /**
     * Template paths handed to getResource, which tries each one first as a file system path and
     * then as a class path resource.
     */
    public static final String DEFAULT_SPARK_PYTHON_SCRIPT_LOCATION = "/eu/obsavo/operator/spark/exampleSparkPython.py";
    public static final String DEFAULT_SPARK_R_SCRIPT_LOCATION = "/eu/obsavo/operator/spark/exampleSparkR.R";

    /**
     * Help text of the local dependency lists for Python, used by both the old and the new
     * parameter names.
     */
    public static final String HELP_TEXT_ADDITIONAL_LOCAL_PY = "You can specify additional local sources by adding " +
            "entries to this parameter. The supported file extensions are .zip for compressed formats and .py for " +
            "source files. ";
    public static final String HELP_TEXT_ADDITIONAL_LOCAL_R = "You can specify additional local sources by adding " +
            "entries to this parameter. The supported file extensions are .zip for compressed formats " +
            "and .R for source files. ";
    /**
     * Help text shared by all four HDFS dependency list parameters, old and new, Python and R.
     */
    public static final String HELP_TEXT_ADDITIONAL_HDFS = "If you want to avoid uploading large source files or " +
            "packages to the HDFS you can specify their absolute HDFS path in this parameter.";
    public static final String HELP_TEXT_PY_SCRIPT = "The Spark script to execute. " +
            "A method (function) with the name <code>rm_main</code> with one input argument and one return value is " +
            "defined in the default script. " +
            "Please do not change the name of the function." +
            " It can have as many arguments as the number of the connected input ports and as many returned values " +
            "as the number of the connected output ports.";
    public static final String HELP_TEXT_R_SCRIPT = "The Spark script to execute. " +
            "A method (function) with the name <code>rm_main</code> with one input argument and one return value is " +
            "defined in the default script. " +
            "Please do not change the name of the function." +
            " It can have as many arguments as the number of the connected input ports and as many returned values " +
            "as the number of the connected output ports. " +
            "When using R, please return the output DataFrames as a list (see the default script or the examples).";

    public static final String PARAMETER_LANGUAGE = "language";
    /**
     * The parameter setup uses SparkScriptLanguage ordinals as indexes into this array, both for
     * the category default and for the visibility conditions. Its order therefore has to match the
     * enum's declaration order.
     */
    public static final String[] LANGUAGES = SparkScriptLanguage.getNames();

    /**
     * When true, doWork rebuilds the nominal mappings of the first input and passes them to every
     * created output example set.
     */
    public static final String PARAMETER_KEEP_BINOMINALS = "preserve_binominal_mappings";

    /**
     * up to 2.7.1
     */
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCES_R_OLD = "additional_local_sources";
    /**
     * Old names apply only to processes whose compatibility level is at most
     * VERSION_SAME_PARAM_NAME. The Python variants differ from the R variants only by a trailing
     * underscore.
     */
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCE_R_OLD = "additional_local_source_file";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCES_R_OLD = "additional_hdfs_sources";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCE_R_OLD = "additional_hdfs_source_file";
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCES_PY_OLD = "additional_local_sources_";
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCE_PY_OLD = "additional_local_source_file_";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCES_PY_OLD = "additional_hdfs_sources_";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCE_PY_OLD = "additional_hdfs_source_file_";

    /**
     * after 2.7.1
     */
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCES_R = "additional_local_R_sources";
    /**
     * New names, used once the compatibility level is above VERSION_SAME_PARAM_NAME. Each list
     * parameter has an inner element parameter named with "_source_file".
     */
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCE_R = "additional_local_R_source_file";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCES_R = "additional_hdfs_R_sources";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCE_R = "additional_hdfs_R_source_file";
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCES_PY = "additional_local_py_sources";
    public static final String PARAMETER_ADDITIONAL_LOCAL_SOURCE_PY = "additional_local_py_source_file";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCES_PY = "additional_hdfs_py_sources";
    public static final String PARAMETER_ADDITIONAL_HDFS_SOURCE_PY = "additional_hdfs_py_source_file";

    /**
     * the moment the two set of parameter names are merged, we have new "process compatibility"
     * and new names.
     */
    public static final OperatorVersion VERSION_SAME_PARAM_NAME = new OperatorVersion(2, 7, 1);

    /**
     * Starts the input and output port extenders and registers a metadata rule that predicts what
     * each connected output port will deliver.
     */
    public SparkScript(OperatorDescription description) {
        super(description);
        inputExtender.start();
        outputExtender.start();

        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                InputPorts inputPorts = getInputPorts();
                OutputPorts outputPorts = getOutputPorts();

                // Only connected ports are counted, and index i walks the connected ports in order
                // on both sides.
                int numIn = inputPorts.getNumberOfConnectedPorts();
                int numOut = outputPorts.getNumberOfConnectedPorts();

                // Entries stay null where no prediction is made, and the null is still delivered,
                // leaving that port without metadata.
                HadoopExampleSetMetaData[] outputHesMD = new HadoopExampleSetMetaData[numOut];

                for (int i = 0; i < numOut; i++) {
                    // Output i mirrors input i when such an input exists, and later outputs derive
                    // from the previous output's prediction. Example: 2 inputs and 4 outputs give
                    // outputs 0 and 1 from inputs 0 and 1, while outputs 2 and 3 are both derived,
                    // step by step, from output 1's metadata.
                    if (i < numIn) {
                        ExampleSetMetaData metaData = (ExampleSetMetaData) ((InputPort) inputPorts.getPortByIndex(i)).getMetaData();
                        if (metaData != null) {
                            // The script may add or drop rows, so the predicted example set's
                            // relation to the input's row count is merged to unknown.
                            metaData.mergeSetRelation(SetRelation.UNKNOWN);
                            outputHesMD[i] = castToHesMD(metaData);
                        }
                    } else if (i > 0) {
                        outputHesMD[i] = castToHesMD(outputHesMD[i - 1]);
                    }
                }

                for (int i = 0; i < numOut; i++) {
                    if (outputHesMD[i] != null) {
                        // Every predicted attribute is made regular, so special roles such as
                        // label or id on an input are not promised on the corresponding output.
                        for (AttributeMetaData amd : outputHesMD[i].getAllAttributes()) {
                            amd.setRegular();
                        }
                    }
                    ((OutputPort) outputPorts.getPortByIndex(i)).deliverMD(outputHesMD[i]);
                }
            }
        });
    }

    @Override
    protected void performAdditionalChecks() {
        super.performAdditionalChecks();
        SparkTools.checkSparkVersionDesignTime(this, SparkVersion.get30AndAbove());

        try {
            SparkScriptLanguage language = getLanguage();
            String script = getScript();
            // While Hive access is off, scans the script line by line for the language's Hive
            // context hint. The first matching line that is not a '#' comment adds a warning whose
            // quick fix sets enable_Hive_access to true, and the scan stops there.
            if (!getParameterAsBoolean(PARAMETER_ENABLE_HIVE_ACCESS)) {
                boolean containsHiveContext = false;
                String[] lines = script.split("\n");
                for (String line : lines) {
                    line = line.replaceAll("\r", "").replaceAll("\n", "");
                    containsHiveContext = line.contains(language.getHiveContextHint());
                    // A line counts as a comment only when '#' is its first non-blank character,
                    // so a hint followed by a trailing comment on a code line still warns.
                    if (containsHiveContext && !line.matches("\\s*#.*")) {
                        addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                                Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_ENABLE_HIVE_ACCESS, String.valueOf(true))),
                                "hivecontext_disabled"));
                        break;
                    }
                }
            }
                // Counts the connected input ports, which is the number of df arguments the
                // generated script passes to rm_main.
                long inputCount = inputExtender.getManagedPorts().stream().filter(Port::isConnected).count();
                int argCount = getArgCount(language, script);

                // -1 means no rm_main definition was found, and Integer.MAX_VALUE means variadic
                // parameters; neither case is checked. Example: rm_main with two parameters and
                // three connected inputs adds a warning quoting the language and the count 3.
                if (argCount >= 0 && argCount < Integer.MAX_VALUE && argCount != inputCount) {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                            Collections.emptyList(),
                            true, "process.error.spark_script_main_args", language.getName(), inputCount));
                }
            // Collected exactly as doWork collects them, so a missing local file is reported as an
            // error here, before the process runs.
            Set<String> additionalLocalFiles = new HashSet<>();
            Set<String> additionalHDFSFiles = new HashSet<>();
            getAdditionalDirParams(additionalLocalFiles, additionalHDFSFiles);

            for (String fileString : additionalLocalFiles) {
                File additionalFile = new File(fileString);
                if (!additionalFile.exists()) {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                            "file_not_exist", additionalFile.getAbsolutePath()));
                }
            }
        } catch (OperatorException e) {
            // parameters cannot be read, nothing to check
        }
    }

    /**
     * Applies the language's rm_main search pattern to the script and counts the parameters
     * captured by the first group of the first match. An empty group gives 0, and a group
     * containing "..." or "*" gives Integer.MAX_VALUE. Otherwise the comma-separated pieces are
     * counted, so "a, b" gives 2. Returns -1 when the pattern finds nothing.
     */
    protected static int getArgCount(SparkScriptLanguage language, String script) {
        String searchString = language.getMainSearchString();
        Pattern pattern = Pattern.compile(searchString);
        Matcher matcher = pattern.matcher(script);
        int argCount = -1;
        if (matcher.find()) {
            String args = matcher.group(1);
            if (args.length() == 0) {
                argCount = 0;
            } else if (args.contains("...")) {
                // variable number of arguments
                argCount = Integer.MAX_VALUE;
            } else if (args.contains("*")) {
                // variable number of arguments
                argCount = Integer.MAX_VALUE;
            } else {
                // simple split is enough, we assume that args is not too complicated
                argCount = args.split(",").length;
            }
        }
        return argCount;
    }

    @Override
    public int getCost() {
        return 0;
    }

    @Override
    public void doWork() throws OperatorException {

        SparkTools.checkSparkVersionRuntime(this, SparkVersion.get30AndAbove());
        // Read separately because appendPython takes the version as an argument; the R branch
        // reads the same connection entry again.
        SparkVersion sparkVersion = getHadoopContext().getConnectionEntry().getSparkVersion();


        // Parsed like getLanguage: the category value upper-cased must equal an enum constant
        // name, otherwise valueOf throws IllegalArgumentException.
        SparkScriptLanguage language = SparkScriptLanguage.valueOf(
                getParameterAsString(PARAMETER_LANGUAGE).toUpperCase());
        String script = getScript();
        boolean hiveContext = getParameterAsBoolean(PARAMETER_ENABLE_HIVE_ACCESS);


        // materialize input(s) in parquet format
        List<HadoopExampleSet> inputHesList = getHesFromInputPort(inputExtender);
        // Each input is written as Parquet into its own temporary HDFS directory before the script
        // is built. The generated scripts then load every input through
        // getSparkInputPathSpecification.
        for (HadoopExampleSet currentHes : inputHesList) {
            TempHDFSDirectory currentDir = getTempHdfsDirectory();
            currentHes.materializeInFileFormat(this, currentDir, FileFormatHive.PARQUET);
        }

        // Filled by appendPython or appendR with one entry per connected output port,
        // index-aligned with schemaDirectories. The loops below rely on entry i of both lists
        // belonging to output i.
        List<TempHDFSDirectory> outputDirectories = new ArrayList<>();
        List<TempHDFSDirectory> schemaDirectories = new ArrayList<>();

        try {
            StringBuilder fullScript = null;

            Set<String> additionalLocalFiles = new HashSet<>();
            Set<String> additionalHDFSFiles = new HashSet<>();

            // Only PYTHON and R produce a script. Building it also creates and registers the
            // output and schema directories, so this has to happen before those lists are read.
            switch (language) {
                case PYTHON:
                    fullScript = appendPython(sparkVersion, script, outputDirectories, schemaDirectories, inputHesList, getOutputPorts());
                    break;
                case R:
                    fullScript = appendR(script, outputDirectories, schemaDirectories, inputHesList,
                            getOutputPorts(), getHadoopContext().getConnectionEntry().getSparkVersion());
                    break;
                default:
                    throw new OperatorException("Illegal language parameter!");
            }

            /// local and HDFS dependencies

            // get additional param dirs and parse them to a String array
            getAdditionalDirParams(additionalLocalFiles, additionalHDFSFiles);


            /// check files
            for (String fileString : additionalLocalFiles) {
                File additionalFile = new File(fileString);
                // A missing local dependency aborts the run with a UserError before any Spark job
                // is started.
                if (!additionalFile.exists()) {
                    // no file to be transferred
                    throw new UserError(this, "file.not_exists", additionalFile.getAbsolutePath());
                }
            }

            // The same two queues go to the monitoring thread and to runSparkScript, which links
            // the running job with the thread that watches it.
            ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
            ConcurrentLinkedQueue<String> commandQueue = new ConcurrentLinkedQueue<>();
            SparkTools.startMonitoringThread(this, messageQueue, commandQueue, true);

            SparkJobResult result = null;

            // Only the user's script is logged, at fine level, not the generated wrapper around
            // it.
            LogService.getRoot().fine("(" + this.getName() + ") " + script);

            try {
                // An IOException while submitting or running the job becomes a formatted
                // OperatorException, so result is never null past this block.
                result = getSparkHandler()
                        .runSparkScript(this, messageQueue, commandQueue, language, fullScript.toString(),
                                additionalLocalFiles, additionalHDFSFiles, hiveContext);
            } catch (IOException e) {
                throw ObsavoTools.formattedOperatorException("Unable to run the Spark job.", e);
            }

            SparkTools.SparkFinalState finalState = result.getFinalState();
            String appId = result.getApplicationId();

            // Lets a pending stop request end the operator before any output is read.
            checkForStop();

            List<String> outputTableNames = new ArrayList<>();

            /// fetch and create output
            if (outputDirectories.isEmpty()) {

                if (finalState.equals(SparkTools.SparkFinalState.FAILED)) {
                    LogCollectionTools.logStdOut(appId, LogCollectionMethod.FIRST_CONTAINER, getHadoopContext());
                    if (hiveContext) {
                        LogService.getRoot().warning(HINT_HIVE_ACCESS);
                    }
                    throw new UserError(this, "spark.script.script_execution_failed");
                } else {
                    return;
                }
            }

            /// create tables and load outputs
            // for each output...
            for (int i = 0; i < outputDirectories.size(); i++) {

                // LinkedHashMap keeps the columns in schema-file order for the table definition. A
                // repeated name would overwrite its type but keep its first position.
                Map<String, String> columnNameTypes = new LinkedHashMap<>();

                TempHDFSDirectory outputSchemaDirectory = schemaDirectories.get(i);
                TempHDFSDirectory outputTableDirectory = outputDirectories.get(i);

                try {

                    // delete non-data files from the schema directory
                    outputSchemaDirectory.cleanNonDataFiles();

                    // The final state is checked for each output, but the first iteration already
                    // decides the outcome. FAILED logs stdout and throws. KILLED first honours a
                    // pending stop via checkForOperationStop and then throws spark.job_killed. Any
                    // other state that is not SUCCEEDED returns without creating tables.
                    if (!finalState.equals(SparkTools.SparkFinalState.SUCCEEDED)) {
                        if (finalState.equals(SparkTools.SparkFinalState.FAILED)) {
                            LogCollectionTools.logStdOut(appId, LogCollectionMethod.FIRST_CONTAINER, getHadoopContext());
                            if (hiveContext) {
                                LogService.getRoot().warning(HINT_HIVE_ACCESS);
                            }
                            throw new UserError(this, "spark.script.script_execution_failed");
                        } else if (finalState.equals(SparkTools.SparkFinalState.KILLED)) {
                            checkForOperationStop();
                            throw new UserError(this, "spark.job_killed");
                        } else {
                            return;
                        }
                    }

                    String row = null;

                    // Both the schema directory and the data directory must exist. Otherwise the
                    // script did not write this output, and the run fails with output_missing
                    // after logging stdout.
                    if (getMapReduceHDFSHandler().exists(outputSchemaDirectory.getFullPath()) &&
                            getMapReduceHDFSHandler().exists(outputTableDirectory.getFullPath())) {
                        // read schema
                        MapReduceHDFSHandler.HDFSDirectoryReader reader =
                                getMapReduceHDFSHandler().new HDFSDirectoryReader(outputSchemaDirectory.getSubDir());

                        // each line holds a column name and its type
                        while ((row = reader.readLineFromDirectory()) != null) {
                            // Each schema line is split on ';' while honouring quotes and
                            // backslash escapes, so the line price;double yields the name price
                            // and the type double. More than two fields, or an empty name or type,
                            // is a schema error.
                            String[] columnNameType = new CSVParser(CSV_SEMICOLON, CSV_QUOTE, CSV_ESCAPE).parseLine(row);
                            if (columnNameType.length > 2 || Strings.isNullOrEmpty(columnNameType[0]) || Strings.isNullOrEmpty(columnNameType[1])) {
                                LogCollectionTools.logStdOut(appId, LogCollectionMethod.FIRST_CONTAINER, getHadoopContext());
                                throw new UserError(this, "spark.script.schema_error");
                            } else {
                                columnNameTypes.put(columnNameType[0], columnNameType[1]);
                            }
                        }

                        // An output whose schema file held no lines is rejected, since the Hive
                        // table needs at least one column.
                        if (columnNameTypes.isEmpty()) {
                            LogCollectionTools.logStdOut(appId, LogCollectionMethod.FIRST_CONTAINER, getHadoopContext());
                            throw new UserError(this, "spark.script.schema_error");
                        }

                    } else {
                        LogCollectionTools.logStdOut(appId, LogCollectionMethod.FIRST_CONTAINER, getHadoopContext());
                        throw new UserError(this, "spark.script.output_missing");
                    }
                } catch (IOException e) {
                    throw new UserError(this, 1504, ObsavoTools.formatOperatorExceptionMessage(null, e));
                }


                /// create Hive table (with input/column names)

                String newTableName = getTempTableName();
                // Names are added in output order, so outputTableNames.get(i) later matches
                // connected output port i.
                outputTableNames.add(newTableName);

                // The table is declared as Parquet because the generated script saved the output
                // in Parquet format. loadDataIntoHive then brings the files of the output
                // directory into the new table.
                HadoopExampleSetFactory.createHiveTable(getHiveHandler(), newTableName, columnNameTypes, "STORED AS " + FileFormatHive.PARQUET.toString());
                outputTableDirectory.loadDataIntoHive(getHiveHandler(), newTableName, true, true);
            }

            /// create output example sets for output ports
            for (int i = 0; i < getOutputPorts().getNumberOfConnectedPorts(); i++) {
                Map<String, NominalMapping> newMappings = null;
                // Rebuilt from the first input only, so every output receives the binominal
                // mappings of input 1, whichever input its columns came from.
                if (getParameterAsBoolean(PARAMETER_KEEP_BINOMINALS)) {
                    newMappings = inputHesList.get(0).buildNewMappings();
                }

                // Port i receives the table made from the i-th returned DataFrame.
                createExampleSet((OutputPort) getOutputPorts().getPortByIndex(i), outputTableNames.get(i),
                        null, true, null, null, null, null, newMappings);
            }
        } finally {
            // delete all TempHDFSDirectories this class abstraction has created for a tmp directory
            outputDirectories.forEach(TempHDFSDirectory::close);
            // Schema and output directories are closed here even after a UserError. The input
            // directories created during materialization are not part of these lists.
            schemaDirectories.forEach(TempHDFSDirectory::close);
        }
    }

    /**
     * The stored category value upper-cased must equal a SparkScriptLanguage constant name;
     * otherwise valueOf throws IllegalArgumentException.
     */
    private SparkScriptLanguage getLanguage() throws UndefinedParameterError {
        return SparkScriptLanguage.valueOf(
                getParameterAsString(PARAMETER_LANGUAGE).toUpperCase());
    }

    /**
     * Returns the script parameter matching the language. Any language other than PYTHON or R
     * raises an OperatorException, which performAdditionalChecks swallows.
     */
    private String getScript() throws OperatorException {
        SparkScriptLanguage language = getLanguage();
        switch (language) {
            case PYTHON:
                return getParameterAsString(PARAMETER_SCRIPT_PYTHON);
            case R:
                return getParameterAsString(PARAMETER_SCRIPT_R);
            default:
                throw new OperatorException("Illegal language parameter!");
        }
    }

    /**
     * Builds the SparkR program in a fixed order: it loads the library, defines the keyword
     * vector, starts the session, defines the renaming helpers, reads the inputs as df1..dfn,
     * inserts the user script and calls rm_main. It then adds, for each connected output, a type
     * check, a rename and the Parquet and schema writes. Each output's two directories are
     * appended to the caller's lists in matching positions.
     */
    public StringBuilder appendR(String script,
                                 List<TempHDFSDirectory> outputDirectories,
                                 List<TempHDFSDirectory> schemaDirectories,
                                 List<HadoopExampleSet> inputHesList,
                                 OutputPorts outputPorts, SparkVersion sparkVersion) throws OperatorException {


        StringBuilder fullScript = new StringBuilder();

        fullScript.append("library(SparkR)").append(LF);

        // The Hive keyword list becomes an R character vector, for example rm_hive_keywords
        // <-c("A", "B"), against which get_canonical_name tests upper-cased names.
        fullScript.append("rm_hive_keywords <-c(\"");
        fullScript.append(Joiner.on("\", \"")
                .join(HiveStaticUtils.getKeyWords()));
        fullScript.append("\")").append("" + LF + LF);

        fullScript.append("sc <- sparkR.session()").append(LF);

        // Null, NA or empty names pass through unchanged. Purely numeric names and keywords just
        // gain a trailing underscore, so "123" becomes "123_". Otherwise every non-alphanumeric
        // character becomes '_', a leading '_' is prefixed with "attribute", and the result is
        // lower-cased: "Unit Price" becomes "unit_price" and "#id" becomes "attribute_id".
        fullScript.append("get_canonical_name <- function(name, default_prefix_underscore=\"attribute\"){").append(LF)
                .append("\tif (is.null(name) || is.na(name) || length(name) == 0){").append(LF)
                .append("\t\treturn(name)").append(LF)
                .append("\t}").append(LF)
                .append("\tif (length(grep(\"^[0-9]+$\", name)) > 0 || (toupper(name) %in% rm_hive_keywords)){").append(LF)
                .append("\t\treturn(paste(name, \"_\", sep=\"\"))").append(LF)
                .append("\t}").append(LF)
                .append("\tcanonical_name = gsub(\"[^0-9a-zA-Z]\", \"_\", name)").append(LF)
                .append("\tif (substring(canonical_name, 1, 1) == '_'){").append(LF)
                .append("\t\tcanonical_name = paste(default_prefix_underscore, canonical_name, sep=\"\")").append(LF)
                .append("\t}").append(LF)
                .append("\treturn(tolower(canonical_name))").append(LF)
                .append("}").append(LF);

        // Renames only the fields whose canonical name differs, one withColumnRenamed call each,
        // and returns the corrected frame.
        fullScript.append("canonize_field_names <- function(df){").append(LF)
                .append("\tcorrected_df = df").append(LF)
                .append("\tfor (field in schema(df)$fields()){").append(LF)
                .append("\t\tfield_name = field$name()").append(LF)
                .append("\t\tcanonical_name = get_canonical_name(field_name)").append(LF)
                .append("\t\tif (field_name != canonical_name){").append(LF)
                .append("\t\t\tcorrected_df = withColumnRenamed(corrected_df, field_name, canonical_name)").append(LF)
                .append("\t\t}").append(LF)
                .append("\t}").append(LF)
                .append("\treturn(corrected_df)").append(LF)
                .append("}").append(LF);


        // initialize all inputs as spark tables
        for (int i = 1; i <= inputHesList.size(); i++) {
            // Inputs are numbered from 1, so the first connected input becomes df1.
            HadoopExampleSet currentHes = inputHesList.get(i - 1);

            fullScript.append("df" + i + " <- read.parquet(\"" + currentHes.getSparkInputPathSpecification() + "\")").append(LF);
        }

        // The user script comes after the helpers and the input frames, so its top-level code can
        // already use df1.. and the helper functions.
        fullScript.append(script).append(LF);

        boolean first = true;
        // Example: two inputs produce results <- rm_main(df1,df2), and no inputs produce results
        // <- rm_main().
        fullScript.append("results <- rm_main(");
        for (int i = 1; i <= inputHesList.size(); i++) {
            if (!first) {
                fullScript.append(",");
            }
            first = false;
            fullScript.append("df" + i);
        }
        fullScript.append(")").append(LF);

        // With no connected outputs the generated program ends after rm_main and no directories
        // are registered, which doWork treats as the no-output case.
        if (outputPorts.getNumberOfConnectedPorts() == 0) {
            return fullScript;
        }

        // A single returned SparkDataFrame is wrapped with c(), so that outputs[[1]] works the
        // same way as for a returned list.
        fullScript.append("outputs = c()").append(LF);
        fullScript.append("if (class(results) != \"list\"){").append(LF);
        fullScript.append("\toutputs = c(results)").append(LF);
        fullScript.append("} else {").append(LF);
        fullScript.append("\toutputs = results").append(LF).append("}").append(LF);


        /// convert results to tables

        for (int i = 1; i <= outputPorts.getNumberOfConnectedPorts(); i++) {

            // Each expected output must be a SparkDataFrame; otherwise the R job stops with a
            // message naming the actual class.
            fullScript.append("if (class(outputs[[" + i + "]]) != \"SparkDataFrame\"){").append(LF);
            fullScript.append("\tstop(paste(\"Error: outputs[[" + i + "]] is not an instance of DataFrame, but \", class(outputs[[" + i + "]]), sep=\"\"))").append(LF);
            fullScript.append("}").append(LF);

            // rename all columns to canonical names
            fullScript.append("canonized_output = canonize_field_names(outputs[[" + i + "]])").append(LF);

            // Directories are created now, before the job runs, so their full paths can be written
            // into the script.
            TempHDFSDirectory outputTableDirectory = getTempHdfsDirectory();
            fullScript.append("write.df(canonized_output,\"" +
                    outputTableDirectory.getFullPath() +
                    "\",\"parquet\",\"overwrite\")").append(LF);

            // schemaInfo contains the same as canonized_output$fields()
            // it is just easier to parse this
            TempHDFSDirectory outputSchemaDirectory = getTempHdfsDirectory();
            // Builds one "name;type" string per field of the renamed frame, for example age;int,
            // which is the format doWork parses with CSVParser.
            fullScript.append("schemaInfo = sapply(schema(canonized_output)$fields(), function(field) { paste(field$name(),\";\",field$dataType.simpleString(),sep = \"\") })").append(LF);
            String saveSchemaCall = createSaveSchemaToHDFSRCall(outputSchemaDirectory, sparkVersion);
            fullScript.append(saveSchemaCall).append(LF);
            // Appended together so that index i-1 of both lists belongs to output i.
            outputDirectories.add(outputTableDirectory);
            schemaDirectories.add(outputSchemaDirectory);
        }

        fullScript.append("sparkR.stop()" + LF);

        return fullScript;
    }

    /**
     * Writes the schemaInfo strings as text through a single partition, so all schema lines of one
     * output land in one file of its schema directory.
     */
    private String createSaveSchemaToHDFSRCall(TempHDFSDirectory outputSchemaDirectory, SparkVersion sparkVersion) {
        return "write.text(repartition(createDataFrame(as.list(schemaInfo)), numPartitions=1), \"" + outputSchemaDirectory.getFullPath() + "\")";
    }

    /**
     * Builds the PySpark program. It imports the needed modules, inserts the user script, defines
     * the keyword set and the renaming helper, creates the session, loads df1..dfn and calls
     * rm_main. It then unpacks the results into result1..resultN and writes each as Parquet plus a
     * schema file, registering each output's two directories in matching positions of the caller's
     * lists.
     */
    public StringBuilder appendPython(SparkVersion sparkVersion, String script,
                                      List<TempHDFSDirectory> outputDirectories,
                                      List<TempHDFSDirectory> schemaDirectories,
                                      List<HadoopExampleSet> inputHesList,
                                      OutputPorts outputPorts) throws OperatorException {

        StringBuilder fullScript = new StringBuilder();

        // The user script follows the imports directly. Top-level statements in it therefore run
        // before sparkSession, sc and the df variables exist, while rm_main itself is called only
        // after they are set up.
        fullScript.append("from pyspark.sql import SparkSession" + LF)
                .append("from pyspark import SparkContext, SQLContext, SparkConf" + LF)
                .append("from pyspark.sql.dataframe import DataFrame" + LF)
                .append("import re" + LF)
                .append("from pyspark.sql.functions import col" + LF)
                .append(script).append("" + LF);

        // The Hive keywords become a Python set literal that get_canonical_name tests upper-cased
        // names against.
        fullScript.append("__keywords = set([\"");
        fullScript.append(Joiner.on("\", \"")
                .join(HiveStaticUtils.getKeyWords()));
        fullScript.append("\"])").append("" + LF + LF);

        // Same rules as the R helper: None or empty names pass through, numeric names and keywords
        // gain a trailing underscore ("123" becomes "123_"), and other characters than letters and
        // digits become '_'. A leading '_' gets the "attribute" prefix, and the result is
        // lower-cased, so "#id" becomes "attribute_id".
        fullScript.append("def get_canonical_name(name, default_prefix_underscore=\"attribute\"):").append(LF)
                .append("\tif name is None or len(name) == 0:").append(LF)
                .append("\t\treturn name").append(LF)
                .append("\tif re.match(\"[0-9]+$\", name) or name.upper() in __keywords:").append(LF)
                .append("\t\treturn \"{0}_\".format(name)").append(LF)
                .append("\tcanonical_name = re.sub('[^0-9a-zA-Z]', '_', name)").append(LF)
                .append("\tif canonical_name[0] == '_':").append(LF)
                .append("\t\tcanonical_name = \"{0}{1}\".format(default_prefix_underscore, canonical_name)").append(LF)
                .append("\treturn canonical_name.lower()").append(LF).append(LF);


        // Hive support is switched on only through the session builder, read from the same
        // parameter that doWork passes to runSparkScript.
        if (getParameterAsBoolean(PARAMETER_ENABLE_HIVE_ACCESS)) {
            fullScript.append("sparkSession = SparkSession.builder" + ".enableHiveSupport().getOrCreate()" + LF);
        } else {
            fullScript.append("sparkSession = SparkSession.builder.getOrCreate()" + LF);
        }
        // conf, sc and sqlContext are module-level names, so rm_main can refer to them.
        fullScript
                .append("conf = sparkSession.conf" + LF)
                .append("sc = sparkSession.sparkContext" + LF)
                .append("sqlContext = SQLContext(sc)" + LF);


        // initialize all inputs as spark tables
        for (int i = 1; i <= inputHesList.size(); i++) {
            HadoopExampleSet currentHes = inputHesList.get(i - 1);
            // read.load uses Spark's default data source, which is Parquet unless configured
            // otherwise, matching how doWork materialized the inputs.
            fullScript.append("df" + i + " = sparkSession.read.load(\"" + currentHes.getSparkInputPathSpecification() + "\")").append(LF);
        }

        // RUN!
        boolean first = true;
        // Example: two inputs produce results = rm_main(df1,df2).
        fullScript.append("results = rm_main(");
        for (int i = 1; i <= inputHesList.size(); i++) {
            if (!first) {
                fullScript.append(",");
            }
            first = false;
            fullScript.append("df" + i);
        }
        fullScript.append(")").append(LF);

        // With no connected outputs nothing is written or registered, and doWork treats the run as
        // producing no output.
        if (outputPorts.getNumberOfConnectedPorts() == 0) {
            return fullScript;
        }

        /// check type of results to be an array of DataFrames

        fullScript.append("if (isinstance(results,list) or isinstance(results,tuple)):").append(LF);
        // A list or tuple is unpacked by position: result1 = results[0], result2 = results[1], and
        // so on for each connected output. A single DataFrame only sets result1, and any other
        // value raises TypeError inside the job.
        for (int i = 1; i <= outputPorts.getNumberOfConnectedPorts(); i++) {
            fullScript.append("\tresult" + i + " = results[" + (i - 1) + "]").append(LF);
        }
        fullScript.append("elif (isinstance(results, DataFrame)):").append(LF);
        fullScript.append("\tresult1 = results").append(LF);
        fullScript.append("else:").append(LF);
        fullScript.append("\traise TypeError('Returned value is not a DataFrame or an Array of DataFrames.')").append(LF);

        /// convert results to tables

        for (int i = 1; i <= outputPorts.getNumberOfConnectedPorts(); i++) {

            // Created before the job runs, so the path can be embedded in the save call.
            TempHDFSDirectory outputTableDirectory = getTempHdfsDirectory();

            // Every column is re-selected under its canonical alias. The Parquet data and the
            // schema written next therefore carry the same Hive-safe names that doWork uses for
            // the table columns.
            fullScript.append("columnNames = [f.name for f in result" + i + ".schema.fields]").append(LF)
                    .append("columnsWithCanonizedAliases = [col(c).alias(get_canonical_name(c)) for c in columnNames]").append(LF)
                    .append("result" + i + " = result" + i + ".select(columnsWithCanonizedAliases)").append(LF)
                    .append("result" + i + ".write.save(\"" + outputTableDirectory.getFullPath() + "\", format=\"parquet\")").append(LF);

            // The schema is taken from the renamed result and saved through one partition with
            // coalesce(1), so doWork reads all "name;type" lines from a single file.
            TempHDFSDirectory outputSchemaDirectory = getTempHdfsDirectory();
            // write the schema as "name;type" lines, it is easier to parse
            fullScript.append("cols = [f.name + \";\" + f.dataType.simpleString() for f in result" + i + ".schema.fields]").append(LF)
                    .append("sc.parallelize(cols).coalesce(1).saveAsTextFile(\"" + outputSchemaDirectory.getFullPath() + "\")").append(LF);

            // Appended together so that index i-1 of both lists belongs to result i.
            outputDirectories.add(outputTableDirectory);
            schemaDirectories.add(outputSchemaDirectory);
        }


        fullScript.append("sparkSession.stop()" + LF);

        return fullScript;
    }

    /**
     * Returns the whole text of resource, joined with LF and trimmed. An existing file system path
     * is read first; otherwise the class path resource is resolved relative to resourceClazz. Both
     * routes decode with the platform default charset.
     */
    public static String getResource(Class resourceClazz, String resource) throws IOException {
        if (Files.exists(Paths.get(resource))) {
            return Files
                    .readAllLines(Paths.get(resource), Charset.defaultCharset())
                    .stream().collect(Collectors.joining(LF)).trim();
        }
        try (InputStream is = resourceClazz.getResourceAsStream(resource);
             BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset()))) {
            return br.lines().collect(Collectors.joining(LF)).trim();
        }
    }

    /**
     * Registers the language choice, the two script editors, Hive access, two generations of local
     * and HDFS dependency lists, and the binominal option. Script and dependency parameters are
     * tied to their language through EqualTypeCondition.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // language
        types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE, "Selects the language for the Spark script.",
                LANGUAGES, SparkScriptLanguage.PYTHON.ordinal(), false));

        // script

        ParameterTypeText textType = new ParameterTypeText(PARAMETER_SCRIPT_PYTHON, HELP_TEXT_PY_SCRIPT, TextType.PYTHON);
        textType.setExpert(false);
        try {
            // A template that cannot be read is only logged; the parameter is still added, just
            // without template text.
            textType.setTemplateText(getResource(this.getClass(), DEFAULT_SPARK_PYTHON_SCRIPT_LOCATION));
        } catch (IOException ex) {
            logError("Error with getting example spark script python");
        }
        textType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, true,
                SparkScriptLanguage.PYTHON.ordinal()));
        types.add(textType);

        // script
        textType = new ParameterTypeText(PARAMETER_SCRIPT_R, HELP_TEXT_R_SCRIPT, TextType.R);
        textType.setExpert(false);
        try {
            textType.setTemplateText(getResource(this.getClass(), DEFAULT_SPARK_R_SCRIPT_LOCATION));
        } catch (IOException ex) {
            logError("Error with getting example spark script R");
        }
        textType.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, true,
                SparkScriptLanguage.R.ordinal()));
        types.add(textType);

        // Hive access
        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_HIVE_ACCESS,
                "Enables access to Hive via HiveContext (Spark 1.x) or SparkSession (Spark 2.x). Can be enabled in both languages.",
                false, false));

        // files for python
        ParameterTypeFile fileType = new ParameterTypeFile(PARAMETER_ADDITIONAL_LOCAL_SOURCE_PY_OLD, "A local file that is used in the script as a dependency.", true, new String[]{"py", "zip", "jar"});
        // The old-name parameters carry an equal-version condition, while the new-name ones below
        // carry an above-version condition. This mirrors getAdditionalDirParams, which reads the
        // old names up to VERSION_SAME_PARAM_NAME and the new ones above it. The old local file
        // lists also accept jar files.
        fileType.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        fileType.setAddAllFileExtensionsFilter(true);
        ParameterType type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_LOCAL_SOURCES_PY_OLD, HELP_TEXT_ADDITIONAL_LOCAL_PY, fileType, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.PYTHON.ordinal()));
        type.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        // Optional, so an empty dependency list is not a setup error.
        type.setOptional(true);
        types.add(type);

        // files for R
        fileType = new ParameterTypeFile(PARAMETER_ADDITIONAL_LOCAL_SOURCE_R_OLD,
                "A local file that is used in the script as a dependency.", true, new String[]{"R", "zip", "jar"});
        fileType.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        fileType.setAddAllFileExtensionsFilter(true);
        type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_LOCAL_SOURCES_R_OLD,
                HELP_TEXT_ADDITIONAL_LOCAL_R, fileType, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.R.ordinal()));
        type.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        type.setOptional(true);
        types.add(type);

        // hdfs files for R
        type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_HDFS_SOURCES_R_OLD, HELP_TEXT_ADDITIONAL_HDFS,
                new ParameterTypeString(PARAMETER_ADDITIONAL_HDFS_SOURCE_R_OLD,
                        "A file or directory on the HDFS that is used in the script as a dependency."), true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.R.ordinal()));
        type.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        type.setOptional(true);
        types.add(type);

        // packages for Spark - python
        type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_HDFS_SOURCES_PY_OLD, HELP_TEXT_ADDITIONAL_HDFS,
                new ParameterTypeString(PARAMETER_ADDITIONAL_HDFS_SOURCE_PY_OLD,
                        "A file or directory on the HDFS that is used in the script as a dependency."), true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.PYTHON.ordinal()));
        type.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        type.setOptional(true);
        types.add(type);


        // files for python
        fileType = new ParameterTypeFile(PARAMETER_ADDITIONAL_LOCAL_SOURCE_PY,
                "A local file that is used in the script as a dependency.", true, new String[]{"py", "zip"});
        // New-generation Python local files accept only py and zip, unlike the old list, which
        // also accepted jar.
        fileType.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        fileType.setAddAllFileExtensionsFilter(true);
        type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_LOCAL_SOURCES_PY,
                HELP_TEXT_ADDITIONAL_LOCAL_PY, fileType, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.PYTHON.ordinal()));
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        type.setOptional(true);
        types.add(type);

        // files for R
        fileType = new ParameterTypeFile(PARAMETER_ADDITIONAL_LOCAL_SOURCE_R,
                "A local file that is used in the script as a dependency.", true, new String[]{"R", "zip"});
        fileType.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        fileType.setAddAllFileExtensionsFilter(true);
        type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_LOCAL_SOURCES_R,
                HELP_TEXT_ADDITIONAL_LOCAL_R, fileType, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.R.ordinal()));
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        type.setOptional(true);
        types.add(type);


        // packages for Spark - R
        type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_HDFS_SOURCES_R, HELP_TEXT_ADDITIONAL_HDFS,
                new ParameterTypeString(PARAMETER_ADDITIONAL_HDFS_SOURCE_R,
                        "A file or directory on the HDFS that is used in the script as a dependency"), true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.R.ordinal()));
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        type.setOptional(true);
        types.add(type);

        // packages for Spark - python
        type = new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_HDFS_SOURCES_PY, HELP_TEXT_ADDITIONAL_HDFS,
                new ParameterTypeString(PARAMETER_ADDITIONAL_HDFS_SOURCE_PY,
                        "A file or directory on the HDFS that is used in the script as a dependency."), true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_LANGUAGE, LANGUAGES, false, SparkScriptLanguage.PYTHON.ordinal()));
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_SAME_PARAM_NAME));
        type.setOptional(true);
        types.add(type);

        // binominal mappings
        types.add(new ParameterTypeBoolean(PARAMETER_KEEP_BINOMINALS,
                "Keep the mappings of the binominal attributes. If set to false, they will be converted to nominals. If true, you you should not introduce new values to the binominal attribute other than the positive value, the negative value and missings.",
                false, true));

        // The list comes from super.getParameterTypes with this operator's entries appended after
        // the inherited ones.
        return types;
    }

    /**
     * Adds to the caller's two sets the entries of the local and HDFS dependency lists for the
     * current language, choosing old or new parameter names by compatibility level. The sets drop
     * duplicate paths, and any language other than PYTHON or R adds nothing.
     */
    public void getAdditionalDirParams(Set<String> additionalLocalFiles, Set<String> additionalHDFSFiles) throws
            UndefinedParameterError {
        switch (getLanguage()) {
            case PYTHON: {
                if (getCompatibilityLevel().isAtMost(VERSION_SAME_PARAM_NAME)) {
                    // transformString2Enumeration turns the stored list string into its single
                    // entries before they are added.
                    additionalLocalFiles.addAll(
                            Arrays.asList(
                                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_LOCAL_SOURCES_PY_OLD))));
                    additionalHDFSFiles.addAll(Arrays.asList(
                            ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_HDFS_SOURCES_PY_OLD))));
                } else {
                    additionalLocalFiles.addAll(
                            Arrays.asList(
                                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_LOCAL_SOURCES_PY))));
                    additionalHDFSFiles.addAll(Arrays.asList(
                            ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_HDFS_SOURCES_PY))));
                }
                break;
            }
            case R: {
                if (getCompatibilityLevel().isAtMost(VERSION_SAME_PARAM_NAME)) {
                    additionalLocalFiles.addAll(
                            Arrays.asList(
                                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_LOCAL_SOURCES_R_OLD))));
                    additionalHDFSFiles.addAll(
                            Arrays.asList(
                                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_HDFS_SOURCES_R_OLD))));
                } else {
                    additionalLocalFiles.addAll(
                            Arrays.asList(
                                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_LOCAL_SOURCES_R))));
                    additionalHDFSFiles.addAll(
                            Arrays.asList(
                                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_ADDITIONAL_HDFS_SOURCES_R))));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Declares VERSION_SAME_PARAM_NAME as a breaking change, which is what lets processes at
        // or below it keep the old dependency parameter names.
        return new OperatorVersion[]{VERSION_SAME_PARAM_NAME};
    }
}
