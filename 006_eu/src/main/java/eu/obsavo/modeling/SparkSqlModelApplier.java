/*
 * Applies a prediction or clustering model to a Hive-backed example set by running a Spark job
 * that evaluates one generated SQL query. apply checks the Spark version, remaps the input to the
 * model's training header, and uploads the model to a temporary HDFS file. It then builds the
 * query with generateApplyStatements and packs tables, output format, exception directory and
 * query into a transfer object. It also sets Spark properties for jars, the HiveServer2 JDBC
 * connection and the metastore, starts a monitoring thread sharing two queues with the Spark
 * handler, and runs the job. The temporary model file is closed in a finally block on every exit
 * path, and metadata and role handling are delegated to ModelAppliers.
 */
package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoPluginPool;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;
import eu.obsavo.operator.meta.PushdownOperator;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.spark.SparkTools;
import eu.obsavo.spark.SparkJobResult;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.spark.SparkVersion;
import eu.obsavo.tools.LogCollectionMethod;
import eu.obsavo.tools.LogCollectionTools;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkModelApplyParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

class SparkSqlModelApplier extends AbstractModelApplier {

    private static Logger log = LogService.getRoot();

    /**
     * The input table is aliased spark_apply_model_input and each row is fed through the
     * spark_apply_model table function. Its arguments are the model file path, the quoted
     * attribute names, the class list and the attribute values, and its output columns are
     * appended after the input attributes.
     */
    private static final String PREDICTION_QUERY_TEMPLATE = "SELECT <attribute_list>, <model_output_columns> FROM spark_apply_model_input t"
        + " LATERAL VIEW spark_apply_model ('<param_file>',"
        + " array(<quoted_attribute_list>), <class_list>, <attribute_list>)  tmp as <model_output_columns>";

    protected SparkSqlModelApplier() {
        super(MetaData.class, Model.class);
    }

    /**
     * Returns the relative cost of applying the given {@link Model} in Hive or Spark.
     *
     * Returns a fixed value.
     *
     * @param modelUsageType {@link ParameterTypeModelParam.ModelUsageType} if the model is attached to {@link ObsavoOperator} or not
     * @return the cost
     */
    @Override
    public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
        // The same cost is returned for every usage type.
        return 1;
    }

    @Override
    public HadoopExampleSetMetaData modifyMetaData(MetaData modelMetaData, HadoopExampleSetMetaData hadoopExampleSetMetaData) {
        return ModelAppliers.modifyMetaDataForModel(modelMetaData, hadoopExampleSetMetaData);
    }

    @Override
    public Map<String, String> getGeneratedRoles(ObsavoOperator op, Model model) {
        return ModelAppliers.getGeneratedRolesForModel(op, model);
    }

    /**
     * Returns {@code true} if the given model inherits from either {@link PredictionModel} or {@link ClusterModel}.
     *
     * @param modelClass {@link Model} to be tested.
     * @return whether the model class is supported
     */
    @Override
    public boolean supports(Class<? extends Model> modelClass) {
        // Both the base class check and the PredictionModel or ClusterModel subtype check must
        // pass.
        return super.supports(modelClass) && (PredictionModel.class.isAssignableFrom(modelClass)
                || ClusterModel.class.isAssignableFrom(modelClass));
    }

    @Override
    public String apply(ObsavoOperator operator, Model model, HadoopExampleSet hes, Map<String, String> modelApplyParamValues)
            throws OperatorException {

        // Runs before anything is uploaded, so an unsupported Spark runtime fails without leaving
        // a temporary model file.
        SparkTools.checkSparkVersionRuntime(operator, SparkVersion.get30AndAbove());

        HadoopContext hadoopContext = operator.getHadoopContext();

        // Declared outside the try so the finally block can close it, and it stays null if a
        // failure happens before the upload.
        TempHDFSFile hdfsModelFile = null;
        try {
            // Maps the input attributes onto the model's training header so that the generated
            // query refers to the columns the model expects.
            HadoopExampleSet remappedHes = HadoopExampleSetFactory.remapHadoopExampleSet(hes, model.getTrainingHeader(), true);
            checkCompatibility(remappedHes, model);

            // pushing model file to HDFS
            hdfsModelFile = hadoopContext.getMapReduceHDFSHandler().pushObjectToTempFile(operator, model);
            log.fine("Model file: " + hdfsModelFile.getFullPathWithSpec());

            // The Spark job writes into this directory, and handleSparkFailure reads from it when
            // the job does not succeed.
            TempHDFSDirectory exceptionDirectory = operator.getTempHdfsDirectory();
            String resultTableName = operator.getTempTableName();
            log.fine("Result table: " + resultTableName);

            // The returned list holds a single query, and only that first element is passed to the
            // job.
            List<String> statements = generateApplyStatements(operator, model, hdfsModelFile, remappedHes, resultTableName);

            ParameterTransferObject<SparkModelApplyParameter> pto = new ParameterTransferObject<>();
            pto.setParameter(SparkModelApplyParameter.DEFAULT_DB, hadoopContext.getHiveConfiguration().getHiveDB());
            pto.setParameter(SparkModelApplyParameter.INPUT_TABLE, HadoopExampleSet.getTableName(remappedHes));
            pto.setParameter(SparkModelApplyParameter.OUTPUT_TABLE, resultTableName);
            ObsavoFileFormat outputFileFormat = hadoopContext.getFileFormat();
            // A default format is resolved to the Hive handler's concrete default, so the job
            // always receives an explicit format name.
            if (outputFileFormat.isDefault()) {
                outputFileFormat = FileFormatHive.getFromString(hadoopContext.getHiveHandler().getFormattedDefaultFileFormat(hadoopContext.getMapReduceHDFSHandler()));
            }
            pto.setParameter(SparkModelApplyParameter.OUTPUT_TABLE_FORMAT, toSparkFormat(outputFileFormat.name()));
            pto.setParameter(SparkModelApplyParameter.EXCEPTION_DIRECTORY, exceptionDirectory.getFullPath());
            pto.setParameter(SparkModelApplyParameter.QUERY, statements.get(0));

            Map<String, String> specialProps = new HashMap<>();
            // Turns off Spark's Hadoop output-spec validation, so writing output is not rejected
            // because an output path already exists.
            specialProps.put("spark.hadoop.validateOutputSpecs", "false");

            // The jar list is the pushdown dependencies plus the copied H2O extension and the UDF
            // jar. Each path is prefixed with the file system spec and joined with commas, so two
            // paths become "fsSpec/path1,fsSpec/path2".
            List<String> solrevexPushdownJarFiles = hadoopContext.getUDFHandler().ensurePushdownDependenciesOnHDFS(operator, operator.getLogger());
            String hdfsH2oPath = PushdownOperator.copyExtension(hadoopContext.getConnectionEntry().getHdfsSharedDir(), ObsavoPluginPool.findH2OPlugin(), hadoopContext.getUploadService(), operator);
            solrevexPushdownJarFiles.add(hdfsH2oPath);
            String obsavoUdfJarFile = hadoopContext.getUDFHandler().ensureHiveJarOnHDFS(operator.getLogger());
            solrevexPushdownJarFiles.add(obsavoUdfJarFile);
            String fsSpec = hadoopContext.getMapReduceHDFSHandler().getFileSystemSpec();
            String sparkJars = solrevexPushdownJarFiles.stream()
                    .map(f -> fsSpec + f)
                    .collect(Collectors.joining(","));
            specialProps.put("spark.jars", sparkJars);
            // The HiveServer2 JDBC URL includes the trust store chosen by getTrustStore, which may
            // be null when none is configured.
            specialProps.put("spark.sql.hive.hiveserver2.jdbc.url",JdbcConnectionTools.getConnectionStringForHwc(hadoopContext.getHiveConfiguration(), getTrustStore(hadoopContext)));
            specialProps.put("spark.sql.hive.hiveserver2.jdbc.url.principal", hadoopContext.getConnectionEntry().getAdvancedHiveSettings().getValue("hive.server2.authentication.kerberos.principal"));
            // The ZooKeeper quorum is only passed when Hive high availability is enabled.
            if (hadoopContext.getHiveConfiguration().isHiveHighAvailability()) {
                specialProps.put("spark.hadoop.hive.zookeeper.quorum", hadoopContext.getHiveConfiguration().getZookeeperQuorum());
            }
            specialProps.put("spark.hadoop.hive.metastore.uris", hadoopContext.getAdditionalHadoopInfo("hive.metastore.uris"));
            specialProps.put("spark.kryo.registrator","com.qubole.spark.hiveacid.util.HiveAcidKyroRegistrator");
            log.fine("SpecialProps: "+specialProps);
            // A pending stop request aborts here, before the monitoring thread starts or the job
            // is submitted.
            operator.checkForStop();

            // Both queues are shared between the monitoring thread and runSpark and carry messages
            // and commands between them.
            ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
            ConcurrentLinkedQueue<String> commandQueue = new ConcurrentLinkedQueue<>();

            try {
                // A kill during thread start-up is reported as a normal process stop.
                SparkTools.startMonitoringThread(operator, messageQueue, commandQueue, true);
            } catch (OperationKilledException e) {
                throw new ProcessStoppedException(operator);
            }
            try {
                log.fine("Submitting Model Apply Job");
                // The returned result carries the final state and the YARN application id used for
                // log collection below.
                SparkJobResult result = hadoopContext.getSparkHandler().runSpark(operator, operator, SparkOperation.ModelApplier,
                        messageQueue, commandQueue, specialProps, null, pto);

                SparkTools.SparkFinalState finalState = result.getFinalState();
                String appId = result.getApplicationId();
                if (finalState.equals(SparkTools.SparkFinalState.SUCCEEDED)) {
                    log.fine("Model Apply Job succeeded");
                } else {
                    log.fine("Model Apply Job failed");
                    // On failure, container stdout is logged first, and then handleSparkFailure
                    // reports the error using the exception directory.
                    try {
                        LogCollectionTools.logStdOut(appId, LogCollectionMethod.ALL_CONTAINERS, hadoopContext);
                        SparkTools.handleSparkFailure(operator, finalState, exceptionDirectory);
                        operator.checkForOperationStop();
                    } catch (IOException e) {
                        // An IOException during failure handling becomes user error 1504 with its
                        // formatted message, or error 1503 when it has no message.
                        if (e.getMessage() != null) {
                            throw new UserError(operator, 1504, new Object[]{ObsavoTools.formatOperatorExceptionMessage(null, e)});
                        } else {
                            throw new UserError(operator, 1503);
                        }
                    }
                }
                return resultTableName;
            } catch (IOException e) {
                // An IOException from submitting or running the job is wrapped with this message.
                throw ObsavoTools.formattedOperatorException("The Spark job could not be submitted.", e);
            }
        } finally {
            // The null check covers failures that happen before the model file was pushed to HDFS.
            if (hdfsModelFile != null) {
                hdfsModelFile.close();
            }
        }
    }

    /**
     * Generate model apply statements.
     *
     * @param op              Obsavo operator
     * @param model           SolreVex model object
     * @param modelFile       temporary HDFS file for the model
     * @param sourceObject    source object (remapped)
     * @param resultObject    target table name
     * @return list of model apply statements
     */
    private static List<String> generateApplyStatements(ObsavoOperator op, Model model, TempHDFSFile modelFile, HadoopExampleSet sourceObject, String resultObject) throws OperatorException {
        // Lets a cluster model reject the remapped input before any query is built.
        if (model instanceof ClusterModel) {
            ((ClusterModel) model).checkCapabilities(sourceObject);
        }

        ExampleSet trainingHeader = model.getTrainingHeader();
        // Only regular training attributes are checked, and each must be nominal or numerical,
        // otherwise user error 1221 names its value type and attribute.
        Iterator<AttributeRole> attrIter = trainingHeader.getAttributes().regularAttributes();
        while (attrIter.hasNext()) {
            Attribute attr = attrIter.next().getAttribute();
            int valueType = attr.getValueType();
            if (!( Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL) || Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL))) {
                throw new UserError(op, 1221, new Object[]{Ontology.VALUE_TYPE_NAMES[valueType], attr.getName()});
            }
        }

        List<String> result = new ArrayList<>();

        String query = PREDICTION_QUERY_TEMPLATE;
        StringBuilder modelOutputColumns = new StringBuilder();
        StringBuilder classValues = new StringBuilder();
        // For cluster models the class list is -1 and the single output column is "cluster", or
        // "label" when the model adds a label.
        if (model instanceof ClusterModel) {
            String cluster;
            if (!((ClusterModel) model).isAddingLabel()) {
                cluster = "cluster";
            } else {
                cluster = "label";
            }
            modelOutputColumns.append(HiveStaticUtils.getCanonicalAttributeName(cluster));
            classValues.append(-1);
        } else {
            // For other models the first output column is "prediction_" plus the canonical label
            // name.
            Attribute label = model.getTrainingHeader().getAttributes().getLabel();
            modelOutputColumns.append("prediction_" + HiveStaticUtils.getCanonicalAttributeName(label.getName()));
            // A nominal label's class list starts with its value count, followed by each value
            // quoted, and one confidence column is added per value. A label with values yes and no
            // gives "2,'yes','no'", while a numerical label gives "0".
            if (label.isNominal()) {
                NominalMapping labelMapping = label.getMapping();
                classValues.append(labelMapping.size());
                for (String value : labelMapping.getValues()) {
                    // Backslashes are escaped before quotes so the backslash added for a quote is
                    // not doubled again; a'b becomes a\'b.
                    classValues.append(",'").append(value.replace("\\", "\\\\").replace("'", "\\'")).append("'");
                    modelOutputColumns.append(",").append(HiveModelApplier.getCanonicalConfidenceAttributeName(op, value));
                }
            } else {
                classValues.append(0);
            }
        }


        // All attribute lists come from the remapped source set, so their column names and order
        // match the model's training header.
        query = query.replace("<attribute_list>", ObsavoTools.getAttributeList(sourceObject.attributes))
                .replace("<quoted_attribute_list>", ObsavoTools.getAttributeList(sourceObject.attributes, "'", false))
                .replace("<regular_list>", ObsavoTools.getAttributeList(sourceObject.attributes, true))
                .replace("<source_name>", HadoopExampleSet.getTableName(sourceObject))
                .replace("<result_name>", resultObject)
                .replace("<param_file>", modelFile.getFullPathWithSpec())
                .replace("<model_output_columns>", modelOutputColumns)
                .replace("<class_list>", classValues);

        result.add(query);

        return result;
    }



    /**
     * Hive's "textfile" becomes Spark's "text", and any other format name is lowercased,
     * case-insensitively.
     */
    private String toSparkFormat(String obsavoFormat) {
        if (obsavoFormat.equalsIgnoreCase("textfile")) {
            return "text";
        }
        return obsavoFormat.toLowerCase();
    }

    /**
     * Returns the value after -Djavax.net.ssl.trustStore= up to the next whitespace, using the
     * first match. "-Xmx1g -Djavax.net.ssl.trustStore=/etc/ts.jks -Dx=y" yields "/etc/ts.jks",
     * while null options or no match yield null.
     */
    private static String getJavaxSslTrustStoreProp(String options) {
        if (options == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("-D" + Pattern.quote("javax.net.ssl.trustStore") + "=([^\\s]+)").matcher(options);
        return  matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Prefers the driver's trust store, then the executor's, then ssl.client.truststore.location,
     * reading only enabled advanced Spark settings.
     */
    private String getTrustStore(HadoopContext hadoopContext) {
        String property = hadoopContext.getConnectionEntry().getAdvancedSparkSettings().getEnabledValueOrNull("ssl.client.truststore.location");
        String driverExtraJavaOptions = hadoopContext.getConnectionEntry().getAdvancedSparkSettings().getEnabledValueOrNull("spark.driver.extraJavaOptions");
        String executorExtraJavaOptions = hadoopContext.getConnectionEntry().getAdvancedSparkSettings().getEnabledValueOrNull("spark.executor.extraJavaOptions");
        String driver = getJavaxSslTrustStoreProp(driverExtraJavaOptions);
        String executor = getJavaxSslTrustStoreProp(executorExtraJavaOptions);
        // Warns when only one of driver and executor sets a trust store, or when both set
        // different ones.
        if ((driver != null || executor != null) && !Objects.equals(driver, executor)) {
            log.warning("Executor and driver truststore is different.");
        }
        String selected = (String) ObjectUtils.firstNonNull(driver, executor, property);
        // A null result is still returned and placed into the JDBC URL, with only a warning
        // logged.
        if (selected == null) {
            log.warning("Could not determine trust store for Spark->Hive Jdbc connection, Spark job might fail.");
        } else {
            log.fine("Using trust store " + selected);
        }
        return selected;
    }

}
