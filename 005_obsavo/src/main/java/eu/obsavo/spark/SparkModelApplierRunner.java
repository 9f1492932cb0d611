package eu.obsavo.spark;

import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkModelApplyParameter;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Applies a model in Spark SQL (SparkSqlModelApplier): the client's query reads the input table as
 * spark_apply_model_input and scores it with spark_apply_model, the model-apply table function of
 * the extension's UDF jar that the client ships with the job; the result becomes the output table
 * in the requested format (text: a Hive text table). A failure is left in the exception directory
 * for the client.
 */
public class SparkModelApplierRunner {

	/** The names the client's query uses for the input and the model-apply function. */
	static final String INPUT_VIEW = "spark_apply_model_input";
	static final String APPLY_FUNCTION = "spark_apply_model";
	static final String APPLY_FUNCTION_CLASS = "eu.obsavo.datahandler.hive.udf.GenericUDTFApplyModel";
	/** The output format the client names for a Hive text table. */
	static final String TEXT_FORMAT = "text";

	public static void main(String[] encodedArgs) throws Exception {
		ParameterTransferObject<SparkModelApplyParameter> pto = new ParameterTransferObject<>(RunnerTools.readFromArgFile(encodedArgs[0]),
				SparkModelApplyParameter.class);
		System.out.println("pto:\n" + pto);

		SparkSession spark = SparkSession.builder().config(SparkConfInitializer.initializeSparkConf(new SparkConf())).enableHiveSupport().getOrCreate();
		try {
			spark.catalog().setCurrentDatabase(pto.getParameterAsString(SparkModelApplyParameter.DEFAULT_DB));
			spark.table(pto.getParameterAsString(SparkModelApplyParameter.INPUT_TABLE)).createOrReplaceTempView(INPUT_VIEW);
			spark.sql("CREATE TEMPORARY FUNCTION " + APPLY_FUNCTION + " AS '" + APPLY_FUNCTION_CLASS + "'");
			DataFrameWriter<Row> writer = spark.sql(pto.getParameterAsString(SparkModelApplyParameter.QUERY)).write();
			String format = pto.getParameterAsString(SparkModelApplyParameter.OUTPUT_TABLE_FORMAT);
			// Spark's own text source holds one string column: a text table is written as Hive writes it
			if (TEXT_FORMAT.equals(format)) {
				writer.format("hive").option("fileFormat", "textfile");
			} else {
				writer.format(format);
			}
			writer.saveAsTable(pto.getParameterAsString(SparkModelApplyParameter.OUTPUT_TABLE));
		} catch (Exception e) {
			AbstractSparkRunner.processException(e, pto.getParameterAsString(SparkModelApplyParameter.EXCEPTION_DIRECTORY),
					JavaSparkContext.fromSparkContext(spark.sparkContext()));
		} finally {
			spark.stop();
		}
	}
}
