package eu.obsavo.spark;

/**
 * The Spark jobs the extension submits, each with the main class the submit request names. The
 * runners are in obsavo-spark3.jar; a script job's application resource is the script itself, run
 * by Spark's own runner for its language.
 */
public enum SparkOperation {
	MultiNodePushdown("eu.obsavo.spark.MultiNodePushdownRunner", true),
	LoopHdfs("eu.obsavo.spark.hdfs.loop.LoopHdfsRunner", true),
	KMeans("eu.obsavo.spark.SparkKMeansRunner", false),
	LinearRegression("eu.obsavo.spark.SparkLinearRegressionRunner", false),
	LogisticRegression("eu.obsavo.spark.SparkLogisticRegressionRunner", false),
	SupportVectorMachine("eu.obsavo.spark.SparkSupportVectorMachineRunner", false),
	DecisionTreeML("eu.obsavo.spark.SparkDecisionTreeMLRunner", false),
	RandomForest("eu.obsavo.spark.SparkRandomForestRunner", false),
	IsolationForest("eu.obsavo.spark.SparkIsolationForestRunner", false),
	GenerateData("eu.obsavo.spark.GenerateDataRunner", false),
	ModelApplier("eu.obsavo.spark.SparkModelApplierRunner", false),
	SparkSystemConfigurationDetection("eu.obsavo.spark.SparkSystemConfigurationDetection", false),
	SparkTestCount("eu.obsavo.spark.SparkTestCountJobRunner", false),
	SparkScript_Python("org.apache.spark.deploy.PythonRunner", false),
	SparkScript_R("org.apache.spark.deploy.RRunner", false);

	private final String sparkClassName;
	private final boolean pushdown;

	SparkOperation(String sparkClassName, boolean pushdown) {
		this.sparkClassName = sparkClassName;
		this.pushdown = pushdown;
	}

	/** The main class of the job. */
	public String getSparkClassName() {
		return sparkClassName;
	}

	/** Whether the job runs processes of the host inside Spark (and so needs the Kryo registrator). */
	public boolean isPushdown() {
		return pushdown;
	}
}
