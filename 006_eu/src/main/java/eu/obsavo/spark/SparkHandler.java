/*
 * Submits Spark applications through a proxy client and passes the returned application id to the
 * HDFS handler for monitoring. The public runSpark serves jar-based operations and the
 * runSparkScript overloads serve Python or R scripts. Each of them checks the libraries it needs
 * on HDFS, uploads temporary files, and then calls the private runSpark. That method builds one
 * Spark configuration map, an argument list and a submit request. allocateSparkResources and its
 * calculate helpers size the resources for the chosen policy, and they read and rewrite that same
 * map, so the order of writes decides which value wins. Temporary HDFS files are closed in finally
 * blocks, and whether the assembly is a directory is cached for each handler.
 */
package eu.obsavo.spark;

import com.google.common.base.Joiner;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.obsavo.proxy.controller.request.KerberizedSparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.request.SparkSubmitRequest;
import com.solrevex.obsavo.proxy.controller.response.SparkSubmitResponse;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.client.ObsavoProxyAppClient;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.datahandler.FileSystemSpec;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.datahandler.mapreducehdfs.ClusterResources;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.HadoopContextActionFailedException;
import eu.obsavo.exception.ObsavoProxyAppServerResponseException;
import eu.obsavo.exception.SparkResourceException;
import eu.obsavo.operator.spark.SparkTools;
import eu.obsavo.spark.script.SparkScriptLanguage;
import eu.obsavo.tools.ExceptionTools;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A handler class for submitting Spark applications and monitoring their results.
 * Spark jobs are submitted using the proxy app.
 *
 */
public class SparkHandler {

    /**
     * Shared context that supplies the HDFS handler, the connection entry, the Hive configuration
     * and the doAs wrapper that the submission runs inside.
     */
    private final HadoopContext hadoopContext;
    private final MapReduceHDFSHandler mapReduceHDFSHandler;
    private final ObsavoConnectionEntry obsavoConnection;
    private final ObsavoProxyAppClient obsavoProxyAppClient;
    /**
     * Connection configuration. Only "hdp.version" and "yarn.resourcemanager.hostname" are read
     * from it, and each is passed on to Spark only when it is present.
     */
    private final Map<String, String> hadoopConfiguration;

    /**
     * Null until useSparkJarsDirectory first decides whether the assembly is a directory. It is
     * volatile so that the unlocked first read sees a value another thread wrote under
     * isArchiveLock.
     */
    private volatile Boolean cachedSparkAssemblyIsDir = null;
    private final Object isArchiveLock = new Object();

    /**
     * Takes the HDFS handler, the connection and its configuration from the context once, here in
     * the constructor, and every later submission reuses them.
     */
    public SparkHandler(HadoopContext hadoopContext, ObsavoProxyAppClient obsavoProxyAppClient) {
        this.hadoopContext = hadoopContext;
        this.mapReduceHDFSHandler = hadoopContext.getMapReduceHDFSHandler();
        this.obsavoConnection = hadoopContext.getConnectionEntry();
        this.hadoopConfiguration = obsavoConnection.getConfiguration();
        this.obsavoProxyAppClient = obsavoProxyAppClient;
    }

    /**
     * Convenience overload with no explicit policy, so the connection's policy and heuristic
     * percentage apply and no note is logged. It ships no extra jars and no extra files.
     */
    public <T1 extends Enum<T1> & ParameterTransferObject.ParameterKey, T2 extends Enum<T2> & ParameterTransferObject.ParameterKey> SparkJobResult runSpark(KillableOperation op,
                                                                                                                                                          Operator operator, SparkOperation sparkOp, Queue<String> messageQueue, Queue<String> commandQueue,
                                                                                                                                                          Map<String, String> specProps, ParameterTransferObject<T1> commonParams, ParameterTransferObject<T2> params) throws IOException, OperatorException {
        return runSpark(op, operator, sparkOp, null, null, messageQueue, commandQueue, specProps, null, null, commonParams, params);
    }

    /**
     * Adds the process name to the settings map only when test debug mode is on and a name is
     * known. The private runSpark then copies this entry into the Spark configuration along with
     * the other advanced settings.
     */
    private void addSparkTestDebugProperties(Map<String, String> advancedSparkSettings, String processName) {
        if (ObsavoTools.isTestDebugModeEnabled()) {
            if (processName != null) {
                advancedSparkSettings.put("spark.obsavo.testing.process.name", processName);
            }
        }
    }

    /**
     * Trigger a run on the spark server with various input params.
     *
     * @param op                            the operation to run
     * @param operator                      the operator doing the call
     * @param sparkOp                       the spark operation to run
     * @param sparkResourceAllocationPolicy the requested resource allocation policy, used if it overrides the connection's policy
     * @param sparkResourceAllocationPolicyParams
     *                                      parameters for resource allocation
     * @param messageQueue                  queue for storing messages from the run
     * @param commandQueue                  queue for storing commands to the run
     * @param specProps                     additional Spark properties
     * @param jarDependencyPaths            jars to distribute with the application
     * @param additionalFiles               additional files for the run
     * @param commonParams                  common parameters of the run
     * @param params                        run specific parameters
     * @return an instance of {@link SparkJobResult} for monitoring and managing the spark job
     * @throws IOException       if an I/O error occurs
     * @throws OperatorException if some user error occurs in the configuration or calling of the spark job launch
     */
    public <T1 extends Enum<T1> & ParameterTransferObject.ParameterKey, T2 extends Enum<T2> & ParameterTransferObject.ParameterKey> SparkJobResult runSpark(KillableOperation op,
                                                                                                                                                          Operator operator, SparkOperation sparkOp, SparkResourceAllocationPolicy sparkResourceAllocationPolicy,
                                                                                                                                                          Map<String, Object> sparkResourceAllocationPolicyParams, Queue<String> messageQueue, Queue<String> commandQueue, Map<String, String> specProps, List<String> jarDependencyPaths,
                                                                                                                                                          List<String> additionalFiles, ParameterTransferObject<T1> commonParams, ParameterTransferObject<T2> params) throws IOException, OperatorException {
        // initialize null fields
        List<String> additionalFilesFinal = additionalFiles == null ? new ArrayList<>() : new ArrayList<>(additionalFiles);
        // A LinkedHashSet keeps the caller's jar order and drops duplicates. The empty set is only
        // streamed later, never written to.
        Set<String> jarDependencyPathsFinal = jarDependencyPaths == null ? Set.of() : new LinkedHashSet<>(jarDependencyPaths);

        // Both jars are checked on HDFS before anything is submitted, because non-script jobs name
        // the Spark jar and the common jar under the HDFS base directory.
        this.mapReduceHDFSHandler.checkObsavoLibOnHDFS("obsavo-common.jar", op, LogService.getRoot());
        this.mapReduceHDFSHandler.checkObsavoLibOnHDFS("obsavo-spark3.jar", op, LogService.getRoot());

        SparkResourceAllocationPolicy srap;
        Map<String, Object> srapp;
        // A caller's policy is used only when overrides(...) accepts it against the connection's
        // policy. Its parameters are then taken as given, or replaced by an empty map when null.
        if (sparkResourceAllocationPolicy != null && sparkResourceAllocationPolicy.overrides(obsavoConnection.getSparkResourceAllocationPolicy())) {
            srap = sparkResourceAllocationPolicy;
            srapp = sparkResourceAllocationPolicyParams == null ? new HashMap<>() : sparkResourceAllocationPolicyParams;
        } else {
            // Otherwise the connection's policy applies, with parameters derived from the
            // connection's heuristic percentage, and any parameters the caller passed are
            // discarded. The note tells the user that a requested policy was ignored.
            srap = obsavoConnection.getSparkResourceAllocationPolicy();
            srapp = srap.getResourceAllocationPolicyParms(obsavoConnection.getSparkHeuristicAllocationPercentage());
            if (sparkResourceAllocationPolicy != null) {
                operator.logNote("Heuristic allocation parameters are ignored. Spark Resource Allocation Policy is set to " + srap.getDisplayableName());
            }
        }

        // handleUserArguments fills this list with the parameter files it uploads, so the finally
        // block can close them even when submission fails partway through.
        List<TempHDFSFile> parameterFiles = new ArrayList<>();
        try {
            // releasing the hive metastore client pool
            HiveHandler.getContainerPool().release(hadoopContext.getHiveConfiguration());

            // A missing parameter object becomes an empty string, and handleUserArguments adds no
            // argument for it. The arguments are positional: if only params is given, its file
            // becomes the first and only argument.
            String commonParamsJson = commonParams == null ? "" : commonParams.toBase64Json();
            String paramsJson = params == null ? "" : params.toBase64Json();
            // Script-only arguments are null or false here. The caller's specProps serve as the
            // special properties, and the pushdown flag comes from the operation.
            String applicationId = runSpark(ObsavoTools.getProcessName(operator), srap.getId(), srapp, sparkOp.getSparkClassName(), op.getName(), specProps, jarDependencyPathsFinal,
                    null, false, null, null, additionalFilesFinal, sparkOp.isPushdown(), commonParamsJson, paramsJson, parameterFiles);
            // The application id from submission goes to the HDFS handler, whose result callers
            // use to follow and manage the job.
            return mapReduceHDFSHandler.monitorSparkApplication(applicationId, messageQueue, commandQueue);
        } catch (SparkResourceException e) {
            // A resource sizing failure becomes a user error under "spark.submit" that carries the
            // sizing message.
            throw new UserError(operator, e, "spark.submit", new Object[]{e.getMessage()});
        } catch (HadoopContextActionFailedException e) {
            // When the proxy returned an error response, the user error carries that response's
            // own error id and log parameters. Any other failure is reported under "spark.submit"
            // with the message of the underlying cause.
            if (e.getCause() instanceof ObsavoProxyAppServerResponseException) {
                ObsavoProxyAppServerResponseException cause = (ObsavoProxyAppServerResponseException) e.getCause();
                throw new UserError(operator, cause, cause.getErrorId(), cause.getLogParameters());
            } else {
                throw new UserError(operator, e, "spark.submit", new Object[]{e.getCause().getMessage()});
            }
        } finally {
            // The job has ended (or never started): its parameter files are removed on every path.
            parameterFiles.forEach(TempHDFSFile::close);
        }
    }

    /**
     * Overload with an operator. The operator's name becomes the application name, and local files
     * can be pushed because an operator is present.
     */
    public SparkJobResult runSparkScript(
            ObsavoOperator op, Queue<String> messageQueue, Queue<String> commandQueue, SparkScriptLanguage language, String script, Set<String> additionalLocalFilesPath, Set<String> additionalHDFSFilesPath, boolean enableHiveContext
    ) throws IOException, OperatorException {
        return runSparkScript(Optional.of(op), op.getName(), messageQueue, commandQueue, language, script, additionalLocalFilesPath, additionalHDFSFilesPath, enableHiveContext);
    }

    /**
     * Overload without an operator. Additional local files are not pushed, the temporary script
     * file is always cleaned, and upload errors propagate unwrapped.
     */
    public SparkJobResult runSparkScript(String appName,
                                         Queue<String> messageQueue, Queue<String> commandQueue,
                                         SparkScriptLanguage language, String script, Set<String> additionalLocalFilesPath, Set<String> additionalHDFSFilesPath, boolean enableHiveContext) throws OperatorException, IOException {
        return runSparkScript(Optional.empty(), appName, messageQueue, commandQueue, language, script, additionalLocalFilesPath, additionalHDFSFilesPath, enableHiveContext);
    }

    /**
     * Uploads the script text as a temporary HDFS file and submits it as the application resource.
     * It ships the language's dependencies and additional files and always uses the connection's
     * allocation policy.
     */
    public SparkJobResult runSparkScript(Optional<ObsavoOperator> op, String appName,
                                          Queue<String> messageQueue, Queue<String> commandQueue,
                                          SparkScriptLanguage language, String script, Set<String> additionalLocalFilesPath, Set<String> additionalHDFSFilesPath, boolean enableHiveContext) throws OperatorException, IOException {

        // checking the script dependencies on HDFS
        mapReduceHDFSHandler.checkSparkScriptDependenciesOnHDFS(language, op.orElse(null));

        // pushing additional local files to HDFS
        String[] localFilesOnHDFSPath = new String[0];
        // Local files are pushed only when an operator is present. Without one, the local set is
        // ignored, and a null or empty set pushes nothing.
        if (op.isPresent() && !(additionalLocalFilesPath == null || additionalLocalFilesPath.isEmpty())) {
            localFilesOnHDFSPath = mapReduceHDFSHandler.pushAdditionalSparkScriptFiles(op.get(), additionalLocalFilesPath);
        }

        // collecting additional provided files
        List<String> additionalFiles = Stream.concat(
                Stream.of(localFilesOnHDFSPath),
                additionalHDFSFilesPath.stream()
        ).collect(Collectors.toList());

        // Only Python and R map to a Spark operation. Any other language is rejected before a
        // temporary file is created, so nothing needs closing.
        final SparkOperation sparkOperation;
        switch (language) {
            case PYTHON:
                sparkOperation = SparkOperation.SparkScript_Python;
                break;
            case R:
                sparkOperation = SparkOperation.SparkScript_R;
                break;
            default:
                throw new OperatorException("Unsupported spark language: " + language.getName());
        }
        // Without an operator there are no nest settings to consult, so the script file is always
        // removed when closed.
        boolean cleaning = op.isPresent() ? op.get().getObsavoNest().isCleaningEnabled() : true;
        // The temporary file gets the language's extension, for example the Python extension for a
        // Python script. The finally block closes it on every path, including failed submissions.
        TempHDFSFile tempFile = new TempHDFSFile(this.mapReduceHDFSHandler, cleaning, language.getFileExtension());
        try {
            // The dependencies are fetched before the upload. For Python, the private runSpark may
            // add the qualified additional files to this set before it joins the set into
            // spark.submit.pyFiles.
            Set<String> deps = this.mapReduceHDFSHandler.getSparkScriptDependencies(true, language);
            String primaryFilePath;
            // Upload failures are reported differently by case. With an operator they become a
            // user error naming the file extension; without one the original OperatorException is
            // rethrown.
            try {
                primaryFilePath = this.mapReduceHDFSHandler.pushParameterTempFile(tempFile, script).getFullPath();
            } catch (final OperatorException e) {
                if (op.isPresent()) {
                    throw new UserError(op.get(), "spark.script.script_upload_failed", new Object[]{language.getFileExtension()});
                }
                throw e;
            }
            // The connection's Hive version is the default, and an operator's own Hive
            // configuration takes precedence. The chosen version selects the special Spark
            // properties.
            HiveVersion hiveVersion = this.obsavoConnection.getHiveVersion();
            if (op.isPresent()) {
                hiveVersion = op.get().getHadoopContext().getHiveConfiguration().getHiveVersion();
            }
            Map<String, String> finalSpecialProps = SparkTools.getSpecialSparkPropsForHiveVersion(hiveVersion);
            // Script jobs ship no extra jars, are never pushdown jobs and pass no parameter
            // strings. The fresh parameter file list therefore stays empty and is never closed.
            String applicationId = runSpark(ObsavoTools.getProcessName(op.orElse(null)), this.obsavoConnection.getSparkResourceAllocationPolicy().getId(),
                    this.obsavoConnection.getSparkResourceAllocationPolicy().getResourceAllocationPolicyParms(obsavoConnection.getSparkHeuristicAllocationPercentage()),
                    sparkOperation.getSparkClassName(), appName, finalSpecialProps, Set.of(),
                    language, enableHiveContext, primaryFilePath, deps, additionalFiles,
                    false, "", "", new ArrayList<>());

            return this.mapReduceHDFSHandler.monitorSparkApplication(applicationId, messageQueue, commandQueue);
        } catch (SparkResourceException e) {
            throw new UserError(op.orElse(null), e, "spark.submit", new Object[]{e.getMessage()});
        } catch (HadoopContextActionFailedException e) {
            if (e.getCause() instanceof ObsavoProxyAppServerResponseException) {
                ObsavoProxyAppServerResponseException cause = (ObsavoProxyAppServerResponseException) e.getCause();
                throw new UserError(op.orElse(null), cause, cause.getErrorId(), cause.getLogParameters());
            } else {
                throw new UserError(op.orElse(null), e, "spark.submit", new Object[]{e.getCause().getMessage()});
            }
        } finally {
            tempFile.close();
        }
    }

    public boolean useSparkJarsDirectory() {
        if (this.cachedSparkAssemblyIsDir == null) {
            synchronized (isArchiveLock) {
                if (this.cachedSparkAssemblyIsDir == null) {
                    String sparkAssemblyPath = obsavoConnection.getSparkAssemblyJar();
                    if (sparkAssemblyPath.startsWith(FileSystemSpec.LOCAL.urlScheme()) || sparkAssemblyPath.endsWith("/*")) {
                        this.cachedSparkAssemblyIsDir = true;
                    } else {
                        this.cachedSparkAssemblyIsDir = !mapReduceHDFSHandler.isFile(sparkAssemblyPath);
                    }
                }
            }
        }
        return this.cachedSparkAssemblyIsDir;
    }

    /**
     * Run a Spark application.
     *
     * @param processName                the process name used during operator testing
     * @param resourceAllocationPolicyString
     *                                   id of the resource allocation policy
     * @param resourceAllocationPolicyParms
     *                                   parameters for resource allocation
     * @param sparkClassName             the qualified name of the main class to run
     * @param appName                    the user defined name of the application
     * @return the application id
     */
    private String runSpark(String processName, String resourceAllocationPolicyString, Map<String, Object> resourceAllocationPolicyParms, String sparkClassName, String appName, Map<String, String> specialProps, Set<String> jarDependencyPaths, SparkScriptLanguage language,
                            boolean enableHiveContext, String primaryFilePath,
                            Set<String> scriptDependencies, List<String> additionalFiles,
                            boolean isPushdown, String commonParams, String params, List<TempHDFSFile> parameterFiles) throws IOException, SparkResourceException, OperatorException, HadoopContextActionFailedException {
        // Configuration writes happen in a fixed order, and a later put replaces an earlier one.
        // The order is: library path and file lists, special properties, dist jars, Hive flags,
        // advanced settings (except resource keys), resource sizing, and finally logging and Kryo.
        Map<String, String> sparkConf = new HashMap<>();
        List<String> argumentList = new ArrayList<>();

        // The base directory locates the Spark and common jars for non-script jobs. The file
        // system prefix qualifies every path sent to the cluster.
        String baseHdfsDirectory = this.mapReduceHDFSHandler.getBaseDirectory();
        String fileSystemSpec = this.mapReduceHDFSHandler.getFileSystemSpec();

        final SparkSubmitRequest.SparkSubmitRequestBuilder submitRequestBuilder;
        // With security enabled, a kerberized request carries the client principal and the keytab.
        // The keytab bytes are read from the local disk and Base64-encoded, so an unreadable
        // keytab raises IOException before anything is sent.
        if (this.obsavoConnection.isSecurityEnabled()) {
            submitRequestBuilder = KerberizedSparkSubmitRequest.builder();
            KerberizedSparkSubmitRequest.KerberizedSparkSubmitRequestBuilder kerberizedSubmitRequestBuilder = (KerberizedSparkSubmitRequest.KerberizedSparkSubmitRequestBuilder) submitRequestBuilder;
            kerberizedSubmitRequestBuilder.principal(this.obsavoConnection.getClientPrincipal());
            kerberizedSubmitRequestBuilder.keytab(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(this.obsavoConnection.getKeytabFile()))));
        } else {
            submitRequestBuilder = SparkSubmitRequest.builder();
        }
        submitRequestBuilder.mainClass(sparkClassName);
        submitRequestBuilder.appName(appName);

        // A non-null language marks a script job. The uploaded script then becomes the application
        // resource in place of the Spark jar.
        boolean isSparkScript = !(language == null);
        // setting spark lib
        setSparkLibsPath(sparkConf, getSparkAssemblyLocation());
        // Qualifies each jar path into a new ordered set. The caller's set is never modified, and
        // the common jar can be appended later.
        Set<String> additionalJars = jarDependencyPaths.stream().map(x -> prependWithFileSystemSpec(fileSystemSpec, x)).collect(Collectors.toCollection(LinkedHashSet::new));
        if (isSparkScript) {
            // setting up spark job resource file
            primaryFilePath = prependWithFileSystemSpec(fileSystemSpec, primaryFilePath);
            // The script path was qualified first, so the resource always carries the file system
            // prefix.
            submitRequestBuilder.appResource(primaryFilePath);
            // prefixing the additional file paths with the file system spec
            CollectionUtils.transform(additionalFiles, path -> prependWithFileSystemSpec(fileSystemSpec, path));

            // For Python, the qualified additional files join the script dependencies, and all of
            // them are shipped as one comma-separated spark.submit.pyFiles value.
            if (SparkScriptLanguage.PYTHON == language) {
                scriptDependencies.addAll(additionalFiles);
                sparkConf.put("spark.submit.pyFiles", Joiner.on(",").join(scriptDependencies));
            } else if (SparkScriptLanguage.R == language) {
                // For R, files and archives are shipped through separate dist settings built by
                // addRArguments.
                addRArguments(sparkConf, scriptDependencies, additionalFiles);
            } else {
                throw new IllegalStateException("Invalid Spark script language: " + language);
            }
        } else {
            // Non-script jobs run from the Obsavo Spark jar and ship the common jar alongside it.
            submitRequestBuilder.appResource(prependWithFileSystemSpec(fileSystemSpec, baseHdfsDirectory + MapReduceHDFSHandler.FILENAME_HDFS_OBSAVO_SPARK_3_JAR));
            // The common jar is appended after the caller's jars, so it appears last in
            // spark.yarn.dist.jars.
            additionalJars.add(prependWithFileSystemSpec(fileSystemSpec, baseHdfsDirectory + MapReduceHDFSHandler.FILENAME_HDFS_OBSAVO_COMMON_JAR));
            // Additional files go to spark.yarn.dist.files only when there are some, so an empty
            // list leaves the key unset.
            if (!additionalFiles.isEmpty()) {
                sparkConf.put("spark.yarn.dist.files", additionalFiles.stream().map(x -> prependWithFileSystemSpec(fileSystemSpec, x)).collect(Collectors.joining(",")));
            }
        }

        // handling parameters object pushdown
        handleUserArguments(commonParams, params, argumentList, fileSystemSpec, parameterFiles);

        // adding user defined props
        sparkConf.putAll(specialProps);

        // adding jars that should be copied to the execution environment
        sparkConf.put("spark.yarn.dist.jars", Joiner.on(",").join(additionalJars));

        // Passed on only when the cluster configuration defines it; otherwise no such key is
        // written.
        if (hadoopConfiguration.get("hdp.version") != null) {
            sparkConf.put("hdp.version", hadoopConfiguration.get("hdp.version"));
        }

        // Resource keys found in the advanced settings are collected here rather than written
        // straight into the configuration. The allocation policy then decides whether and how each
        // one applies.
        Map<String, String> userSpecifiedResourceAllocationArguments = new HashMap<>();
        Set<String> sparkResourceAllocationArgumentKeys = new HashSet<>(Arrays.asList("spark.executor.cores",
                "spark.executor.memory", "spark.executor.instances", "spark.task.cpus", "spark.driver.memory", "spark.driver.cores"));

        // The Hive catalog is enabled only for script jobs that ask for it. In every other case,
        // including all non-script jobs, Hive and HBase delegation tokens are switched off
        // instead.
        if (isSparkScript && enableHiveContext) {
            //setting up hive support for SQLContext
            sparkConf.put("spark.sql.catalogImplementation", "hive");
        } else {
            //disabling hive context spark
            sparkConf.put("spark.yarn.security.tokens.hive.enabled", String.valueOf(false));
            sparkConf.put("spark.yarn.security.tokens.hbase.enabled", String.valueOf(false));
        }

        // The resource manager host from the cluster configuration is passed through Spark's
        // hadoop prefix, and only when it is set.
        final String RMHostname = hadoopConfiguration.get("yarn.resourcemanager.hostname");//pass the RM host name
        if (RMHostname != null) {
            sparkConf.put("spark.hadoop.yarn.resourcemanager.hostname", RMHostname);
        }
        sparkConf.put("spark.hadoop.mapred.output.compress", String.valueOf(false));
        // Allows a single attempt, so YARN does not rerun a failed application.
        sparkConf.put("spark.yarn.maxAppAttempts", "1");

        // Advanced settings replace any key written so far, including special properties and dist
        // lists, except the six resource keys, which go to the side map. The test debug entry is
        // added to the same map first.
        Map<String, String> advancedSparkSettingsMap = this.obsavoConnection.getAdvancedSparkSettingMap();
        addSparkTestDebugProperties(advancedSparkSettingsMap, processName);
        for (Map.Entry<String, String> setting : advancedSparkSettingsMap.entrySet()) {
            if (sparkResourceAllocationArgumentKeys.contains(setting.getKey()))
                userSpecifiedResourceAllocationArguments.put(setting.getKey(), setting.getValue());
            else
                sparkConf.put(setting.getKey(), setting.getValue());
        }

        // Driver memory from the advanced settings applies only when the special properties have
        // not set it. The STATIC_HEURISTIC policy later reads this entry and rewrites it.
        if (!sparkConf.containsKey("spark.driver.memory") && userSpecifiedResourceAllocationArguments.containsKey("spark.driver.memory")) {
            sparkConf.put("spark.driver.memory", userSpecifiedResourceAllocationArguments.get("spark.driver.memory"));
        }

        // Sizing runs after all other settings are written, so its values win for the resource
        // keys it sets. The policy is looked up from its id string.
        allocateSparkResources(sparkConf, userSpecifiedResourceAllocationArguments,
                this.mapReduceHDFSHandler.getNodeResources(), SparkResourceAllocationPolicy.getFromId(resourceAllocationPolicyString),
                resourceAllocationPolicyParms, this.mapReduceHDFSHandler.getNumberOfNodes());

        sparkConf.put("spark.logConf", "true");
        // Pushdown jobs merge the Kryo registrator into any existing value instead of replacing
        // it. For example, an existing "a.B" becomes
        // "a.B,eu.obsavo.spark.kryo.ObsavoKryoRegistrator".
        if (isPushdown) {
            sparkConf.merge("spark.kryo.registrator", "eu.obsavo.spark.kryo.ObsavoKryoRegistrator", (x, y) -> String.join(",", x, y));
        }
        submitRequestBuilder.config(sparkConf);
        submitRequestBuilder.appArgs(argumentList);
        final SparkSubmitRequest requestPojo = submitRequestBuilder.build();
        // Submission runs inside the context's doAs, and the application id from the proxy
        // response is the method's result.
        final SparkSubmitResponse subjectResponse = this.hadoopContext.doAs(() -> this.obsavoProxyAppClient.sparkSubmit(requestPojo));
        LogService.getRoot().log(Level.FINE, "Spark application submitted successfully " + subjectResponse);
        return subjectResponse.getApplicationId();
    }

    /**
     * Uploads each non-empty parameter string as its own temporary file with cleaning on. Each
     * file is registered in parameterFiles before its upload, so a failed upload still gets
     * closed. Each file's qualified path becomes the next application argument, common parameters
     * before run parameters.
     */
    private void handleUserArguments(String commonParams, String params, List<String> argumentList, String fileSystemSpec,
                                     List<TempHDFSFile> parameterFiles) throws OperatorException {
        if (commonParams != null && !commonParams.isEmpty()) {
            TempHDFSFile tempFile = new TempHDFSFile(this.mapReduceHDFSHandler, true);
            parameterFiles.add(tempFile);
            this.mapReduceHDFSHandler.pushParameterTempFile(tempFile, commonParams);
            // passing the path of the parameter file as an application argument
            argumentList.add(prependWithFileSystemSpec(fileSystemSpec, tempFile.getFullPath()));
        }
        if (params != null && !params.isEmpty()) {
            TempHDFSFile tempFile = new TempHDFSFile(this.mapReduceHDFSHandler, true);
            parameterFiles.add(tempFile);
            this.mapReduceHDFSHandler.pushParameterTempFile(tempFile, params);
            // passing the path of the parameter file as an application argument
            argumentList.add(prependWithFileSystemSpec(fileSystemSpec, tempFile.getFullPath()));
        }
    }

    /**
     * Adds the prefix only when it is missing. With prefix S, "/tmp/a.py" becomes S + "/tmp/a.py",
     * while S + "/tmp/a.py" is returned unchanged.
     */
    private String prependWithFileSystemSpec(final String fileSystemSpec, final String path) {
        return path.startsWith(fileSystemSpec) ? path : fileSystemSpec + path;
    }


    /**
     * Writes the executor and driver sizing for the policy into sparkConf. STATIC_DEFAULT writes
     * nothing, which leaves Spark's defaults in place and drops the diverted user resource values.
     * Manual and dynamic policies copy user values, and the heuristic policies compute values from
     * the node report and the policy parameters.
     */
    private void allocateSparkResources(Map<String, String> sparkConf, Map<String, String> userSpecifiedResourceAllocationArguments, Map<String, Object> nodeResources,
                                        SparkResourceAllocationPolicy resourceAllocationPolicy, Map<String, Object> resourceAllocationPolicyParms,
                                        Integer numberOfNodes) throws SparkResourceException {
        LogService.getRoot().log(Level.FINEST, "Node resources report: " + nodeResources);
        // The node report must hold these keys with int and boolean values for the casts to
        // succeed.
        int minMemory = (int) nodeResources.get("minMemory");
        int minVirtualCores = (int) nodeResources.get("minVirtualCores");
        int maxMemory = (int) nodeResources.get("maxMemory");
        int maxVirtualCores = (int) nodeResources.get("maxVirtualCores");
        boolean isSingleGiantNode = (boolean) nodeResources.get("singleGiantNode");
        // Example: 10 nodes, 30 percent, 8 minimum cores and 16384 MB minimum memory. This gives 3
        // instances, 3 cores, a ratio of 0.375, 2048m of driver memory when 2048m was requested,
        // and 6144m per executor.
        if (resourceAllocationPolicy.equals(SparkResourceAllocationPolicy.STATIC_HEURISTIC)) {
            // Here the percentage parameter is read as a String and parsed, unlike the int
            // parameters of the pushdown policies.
            int heuristicAllocationPercentage = Integer.parseInt((String)resourceAllocationPolicyParms.get("static_heuristic_parm_percentage"));
            // Rounds up, so any percentage above zero yields at least one instance on a non-empty
            // cluster. For example, 10 nodes at 30 percent gives ceil(3.0) = 3.
            int executorInstances = (int) Math.ceil((double) numberOfNodes * (heuristicAllocationPercentage / 100.0));
            sparkConf.put("spark.executor.instances", String.valueOf(executorInstances));
            // A cluster counts as small when every node gets an executor. Executor memory must
            // then also leave room for the driver on the same node.
            boolean isSmallCluster = executorInstances == numberOfNodes;
            int executorCores = calculateExecutorCores(minVirtualCores, heuristicAllocationPercentage, executorInstances, numberOfNodes, isSmallCluster);
            sparkConf.put("spark.executor.cores", String.valueOf(executorCores));
            // The share of a node's cores given to one executor, reused as the share of node
            // memory. With 3 of 8 cores the ratio is 0.375.
            double ratioForMemory = ((double) executorCores) / minVirtualCores;
            // Driver sizing must run before executor sizing, because the executor calculation
            // subtracts the driver's memory and overhead on small clusters.
            Tuple2<Integer, Integer> driverMemory = calculateAndSetDriverMemory(sparkConf, minMemory, ratioForMemory);
            int executorMemoryMB = calculateExecutorMemory(sparkConf, minMemory, ratioForMemory, isSmallCluster, driverMemory._1, driverMemory._2);
            sparkConf.put("spark.executor.memory", executorMemoryMB + "m");
        } else if (!resourceAllocationPolicy.equals(SparkResourceAllocationPolicy.STATIC_DEFAULT)) {
            if (resourceAllocationPolicy.equals(SparkResourceAllocationPolicy.STATIC_MANUAL)) {
                setManualResourceAllocationProperties(sparkConf, userSpecifiedResourceAllocationArguments);
            } else if (resourceAllocationPolicy.equals(SparkResourceAllocationPolicy.DYNAMIC)) {
                // Dynamic allocation also needs the external shuffle service. The user's manual
                // values are then applied on top.
                sparkConf.put("spark.dynamicAllocation.enabled", "true");
                sparkConf.put("spark.shuffle.service.enabled", "true");
                setManualResourceAllocationProperties(sparkConf, userSpecifiedResourceAllocationArguments);
            } else if (resourceAllocationPolicy.equals(SparkResourceAllocationPolicy.STATIC_HEURISTIC_SINGLE_NODE_PUSHDOWN)) {
                // single node pushdown, auto resource policy
                int heuristicAllocationExecutorPercentage = (int) resourceAllocationPolicyParms.get("static_heuristic_single_node_pushdown_parm_executor_percentage");
                int heuristicAllocationDriverMemory = (int) resourceAllocationPolicyParms.get("static_heuristic_single_node_pushdown_parm_driver_memory");
                // Delegates single-node sizing to SparkResourceAllocation. Its results replace any
                // earlier driver memory, executor and task CPU values.
                SparkResourceAllocation heuristicResult = SparkResourceAllocation.allocateSingleNodePushdown(sparkConf, heuristicAllocationExecutorPercentage, heuristicAllocationDriverMemory,
                        numberOfNodes, maxMemory, maxVirtualCores, isSingleGiantNode);
                sparkConf.put("spark.driver.memory", heuristicResult.driverMemoryMB + "m");
                sparkConf.put("spark.executor.memory", heuristicResult.executorMemoryMB + "m");
                sparkConf.put("spark.executor.instances", String.valueOf(heuristicResult.executorInstances));
                sparkConf.put("spark.executor.cores", String.valueOf(heuristicResult.executorCores));
                sparkConf.put("spark.task.cpus", String.valueOf(heuristicResult.executorCoresPerTask));
                LogService.getRoot().log(Level.FINE, "Driver memory overhead calculated: " + heuristicResult.estimatedDriverMemoryOverhead);
                LogService.getRoot().log(Level.FINE, "Executor memory overhead calculated: " + heuristicResult.estimatedExecutorMemoryOverhead);
            } else if (resourceAllocationPolicy.equals(SparkResourceAllocationPolicy.STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN)) {
                // multi node pushdown, auto resource policy
                ClusterResources rci = (ClusterResources)ExceptionTools.restore(resourceAllocationPolicyParms.get("static_heuristic_multi_node_pushdown_parm_cluster_report"));
                // These parameters must be present with the cast types; a missing key or another
                // type fails the cast before sizing starts.
                int partitions = (int)resourceAllocationPolicyParms.get("static_heuristic_multi_node_pushdown_parm_input_paritions");
                double avgPerMaxPartitionRaito = (double)resourceAllocationPolicyParms.get("static_heuristic_multi_node_pushdown_parm_input_avg_per_max_parition_ratio");
                int maxNodeMemoryPercentage = (int) resourceAllocationPolicyParms.get("static_heuristic_multi_node_pushdown_max_node_memory_percentage");

                int driverMemory = (int) resourceAllocationPolicyParms.get("static_heuristic_single_node_pushdown_parm_driver_memory");
                int parallelization = (int) resourceAllocationPolicyParms.get("static_heuristic_multi_node_pushdown_parm_parallelization");
                int clusterResourcesLimit = (int) resourceAllocationPolicyParms.get("static_heuristic_multi_node_pushdown_cluster_resources_limit");
                // Delegates multi-node sizing to SparkResourceAllocation, using the cluster report
                // and the partition statistics. Its results replace earlier values, like the
                // single-node branch.
                SparkResourceAllocation heuristicResult = SparkResourceAllocation.allocateMultiNodePushdown(sparkConf, rci, partitions, avgPerMaxPartitionRaito,
                        driverMemory, maxNodeMemoryPercentage, parallelization, clusterResourcesLimit);
                sparkConf.put("spark.driver.memory", heuristicResult.driverMemoryMB + "m");
                sparkConf.put("spark.executor.memory", heuristicResult.executorMemoryMB + "m");
                sparkConf.put("spark.executor.instances", String.valueOf(heuristicResult.executorInstances));
                sparkConf.put("spark.executor.cores", String.valueOf(heuristicResult.executorCores));
                sparkConf.put("spark.task.cpus", String.valueOf(heuristicResult.executorCoresPerTask));
                LogService.getRoot().log(Level.FINE, "Driver memory overhead calculated: " + heuristicResult.estimatedDriverMemoryOverhead);
                LogService.getRoot().log(Level.FINE, "Executor memory overhead calculated: " + heuristicResult.estimatedExecutorMemoryOverhead);
            }
        }
        // The requested values are logged only for the heuristic policies, where they were
        // computed rather than given by the user.
        if (Arrays.asList(SparkResourceAllocationPolicy.STATIC_HEURISTIC,
                SparkResourceAllocationPolicy.STATIC_HEURISTIC_SINGLE_NODE_PUSHDOWN,
                SparkResourceAllocationPolicy.STATIC_HEURISTIC_MULTI_NODE_PUSHDOWN).contains(resourceAllocationPolicy)) {
            LogService.getRoot().log(Level.FINE, "Driver memory requested: " + sparkConf.get("spark.driver.memory"));
            LogService.getRoot().log(Level.FINE, "Executor instances requested: " + sparkConf.get("spark.executor.instances"));
            LogService.getRoot().log(Level.FINE, "Executor cores requested: " + sparkConf.get("spark.executor.cores"));
            LogService.getRoot().log(Level.FINE, "Executor cores per task requested: " + sparkConf.get("spark.task.cpus"));
            LogService.getRoot().log(Level.FINE, "Executor memory requested: " + sparkConf.get("spark.executor.memory"));
        }
    }

    /**
     * Copies only the four keys that are present and leaves the rest untouched. spark.task.cpus is
     * not applied here, and driver memory is handled earlier in the private runSpark.
     */
    private void setManualResourceAllocationProperties(Map<String, String> sparkConf, Map<String, String> userSpecifiedResourceAllocationArguments) {
        String executorMemory = userSpecifiedResourceAllocationArguments.get("spark.executor.memory");
        if (executorMemory != null) {
            sparkConf.put("spark.executor.memory", executorMemory);
        }
        String executorInstances = userSpecifiedResourceAllocationArguments.get("spark.executor.instances");
        if (executorInstances != null) {
            sparkConf.put("spark.executor.instances", executorInstances);
        }
        String executorCores = userSpecifiedResourceAllocationArguments.get("spark.executor.cores");
        if (executorCores != null) {
            sparkConf.put("spark.executor.cores", executorCores);
        }
        String driverCores = userSpecifiedResourceAllocationArguments.get("spark.driver.cores");
        if (driverCores != null) {
            sparkConf.put("spark.driver.cores", driverCores);
        }
    }

    /**
     * Scales node memory by the core ratio and rounds down to a multiple of 512 MB. If the
     * executor, its overhead, a 256 MB margin and, on small clusters, the driver's memory would
     * exceed the node's minimum memory, it shrinks the executor. Example: 8192 MB, ratio 0.75,
     * small cluster, driver 1024 + 640 MB. The raw 6144 needs 8678.4 MB, so the result is 6144 −
     * 870.4 → 5273, minus 1664 = 3609 MB.
     */
    private int calculateExecutorMemory(Map<String, String> sparkConf, int minMemory, double ratioForMemory, boolean isSmallCluster, int driverMemoryWithoutOverhead, int driverMemoryOverhead) {
        // −1 marks an unset overhead. The default overhead is then the larger of 384 MB and 10
        // percent of executor memory.
        int executorMemoryOverhead = Integer.parseInt(sparkConf.getOrDefault("spark.yarn.executor.memoryOverhead", "-1"));
        int executorMemoryMB = (int) Math.ceil(minMemory * ratioForMemory);
        // Integer division rounds down to a 512 MB multiple, for example 6200 → 6144.
        executorMemoryMB = executorMemoryMB / 512;
        executorMemoryMB = executorMemoryMB * 512;
        if (((executorMemoryOverhead == -1) ? Math.max(executorMemoryMB + 384, executorMemoryMB * 1.1) : executorMemoryMB + executorMemoryOverhead) + 256.0 + (isSmallCluster ? driverMemoryWithoutOverhead + driverMemoryOverhead : 0) > minMemory) {
            // Removes the overhead and the margin from the executor itself. The result is not
            // rounded to 512 MB again.
            executorMemoryMB = (int) (executorMemoryMB - ((executorMemoryOverhead == -1) ? Math.max(384.0, executorMemoryMB * 0.1) + 256.0 : executorMemoryOverhead + 256));
            executorMemoryMB -= (isSmallCluster ? driverMemoryWithoutOverhead + driverMemoryOverhead : 0);
            // 512 MB is the floor even when the node cannot fit everything.
            executorMemoryMB = Math.max(executorMemoryMB, 512);
        }
        return executorMemoryMB;
    }

    /**
     * Clamps the requested driver memory to the node memory not given to one executor and rounds
     * it down to 512 MB. It writes the value back to spark.driver.memory and returns the memory
     * together with the overhead that includes the 256 MB margin. Example: 16384 MB at ratio 0.375
     * caps the driver at 10240, so a request of 2048 keeps 2048 with an overhead of 640.
     */
    private Tuple2<Integer, Integer> calculateAndSetDriverMemory(Map<String, String> sparkConf, int minMemory, double ratioForMemory) {
        String driverMemoryString = sparkConf.get("spark.driver.memory");
        // Drops the last character, so the value must end in a single unit letter, for example
        // "2048m" → 2048. The number is treated as megabytes.
        Integer driverMemory = Integer.parseInt(driverMemoryString.substring(0, driverMemoryString.length() - 1));
        int driverMemoryWithoutOverhead = 0;
        int driverMemoryOverhead = Integer.parseInt(sparkConf.getOrDefault("spark.yarn.driver.memoryOverhead", "-1"));
        if (driverMemory != null) {
            int requestedDriverMemory = driverMemory;
            // The node memory left after one executor's share. For example, (int)(16384 × 0.625) =
            // 10240.
            int maxDriverMemory = (int) (minMemory * ((1.0 - ratioForMemory) / 1.0));
            driverMemoryWithoutOverhead = Math.max(Math.min(requestedDriverMemory, maxDriverMemory), 512);
            driverMemoryWithoutOverhead = driverMemoryWithoutOverhead / 512;
            driverMemoryWithoutOverhead = driverMemoryWithoutOverhead * 512;

            // The overhead is the configured value, or else the larger of 384 MB and 10 percent of
            // driver memory, plus the 256 MB margin. For example, 2048 MB gives max(384, 204.8) +
            // 256 = 640.
            driverMemoryOverhead = (int) ((driverMemoryOverhead == -1) ? Math.max(384.0, driverMemoryWithoutOverhead * 0.1) + 256.0 : driverMemoryOverhead + 256);
            // If memory plus overhead no longer fits the cap, memory gives way to overhead, down
            // to 512 MB.
            if (driverMemoryWithoutOverhead + driverMemoryOverhead > maxDriverMemory) {
                driverMemoryWithoutOverhead = Math.max(maxDriverMemory - driverMemoryOverhead, 512);
            }
            if (driverMemoryWithoutOverhead < driverMemory) {
                LogService.getRoot().log(Level.FINE, "Setting lower driver memory (" + driverMemoryWithoutOverhead + " Mb) " +
                        "than requested (" + driverMemory + " Mb), because the request exceeded the cluster's resources.");
            }
            sparkConf.put("spark.driver.memory", driverMemoryWithoutOverhead + "m");
        } else {
            driverMemoryOverhead = (int) ((driverMemoryOverhead == -1) ? Math.max(384.0, driverMemoryWithoutOverhead * 0.1) : driverMemoryOverhead);
        }
        return new Tuple2<>(driverMemoryWithoutOverhead, driverMemoryOverhead);
    }

    /**
     * Takes the percentage of a node's minimum cores, rounded up. On a small cluster an executor
     * that would take every core keeps one back, but never goes below one. Example: 4 cores at 100
     * percent gives 4, so a small cluster uses 3, while 4 cores at 60 percent gives ceil(2.4) = 3.
     */
    private int calculateExecutorCores(int minVirtualCores, int heuristicAllocationPercentage, int executorInstances, int numberOfNodes, boolean isSmallCluster) {
        int executorCores = (int) Math.ceil(minVirtualCores * (heuristicAllocationPercentage / 100.0));
        if (isSmallCluster && executorCores == minVirtualCores) {
            executorCores = Math.max(minVirtualCores - 1, 1);
        }
        return executorCores;
    }

    /**
     * Checks the read permission of the spark assembly if it is on HDFS or HDInsight.
     *
     * @return the configured path of the spark assembly
     * @throws UserError if the spark assembly cannot be read
     */
    private String getSparkAssemblyLocation() throws UserError, IOException {
        // The permission check uses the connection's test path, while the returned value is the
        // configured assembly path.
        String sparkAssemblyJar = obsavoConnection.getSparkAssemblyJarToTest();
        // Only paths with the HDFS scheme, or paths accepted by FileSystemSpec's second test, are
        // checked; other paths are returned without any check.
        if (sparkAssemblyJar.startsWith(FileSystemSpec.HDFS.urlScheme()) || FileSystemSpec.isHDInsight(sparkAssemblyJar)) {
            // A jar directory needs plain read permission, while a single archive is checked as a
            // readable binary file. Failure raises user error 1507.
            if (!(useSparkJarsDirectory()
                    ? this.mapReduceHDFSHandler.testReadPermission(sparkAssemblyJar) : this.mapReduceHDFSHandler.testBinaryFileReadPermission(sparkAssemblyJar))) {
                throw new UserError(null, 1507);
            }
        }
        return obsavoConnection.getSparkAssemblyJar();
    }

    /**
     * Modifies the spark conf variables based on connection settings.
     *
     * @param sparkConf     Map of Spark configuration properties
     * @param sparkLibsPath Path of Spark libraries
     */
    private void setSparkLibsPath(Map<String, String> sparkConf, String sparkLibsPath) {
        String key = "spark.yarn.archive";
        boolean isDirectory = useSparkJarsDirectory();
        if (isDirectory) {
            key = "spark.yarn.jars";
            if (!sparkLibsPath.endsWith("/*")) {
                sparkLibsPath += "/*";
            }
        }
        sparkConf.put(key, sparkLibsPath);
    }

    /**
     * Sorts the R job's shipping lists. Additional files ending in ".R" are shipped as plain files
     * and ".zip" files as archives, while files with other endings are dropped. Every script
     * dependency is shipped as an archive. Hash sets remove duplicates but do not keep order.
     */
    private void addRArguments(Map<String, String> sparkConf, Collection<String> rDeps, Collection<String> additionalFiles) {
        Set<String> files = new HashSet<>();
        Set<String> archives = new HashSet<>();

        for (String file : additionalFiles) {
            if (file.endsWith(".R")) {
                files.add(file);
            } else if (file.endsWith(".zip")) {
                archives.add(file);
            }
        }
        for (String dep : rDeps) {
            // A dependency whose path contains "sparkr" gets the "#sparkr" suffix. The part after
            // "#" names the link that the archive is unpacked under in the container's working
            // directory.
            if (dep.contains("sparkr")) {
                dep += "#sparkr";
            }
            archives.add(dep);
        }

        // Both keys are always written; an empty set gives an empty value. This replaces the
        // non-script spark.yarn.dist.files value, which scripts never set.
        sparkConf.put("spark.yarn.dist.files", Joiner.on(",").join(files));
        sparkConf.put("spark.yarn.dist.archives", Joiner.on(",").join(archives));
    }

}
