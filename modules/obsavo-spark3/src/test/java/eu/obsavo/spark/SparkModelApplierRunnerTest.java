/*
 * Runs SparkModelApplierRunner against a Hive-enabled local session whose query calls a table
 * function that is absent from the test class path. It checks that the job throws and writes
 * exactly one line naming that function's class into the exception directory.
 */
package eu.obsavo.spark;

import static eu.obsavo.spark.SparkJobs.argFile;
import static eu.obsavo.spark.SparkJobs.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkModelApplyParameter;

import java.nio.file.Path;
import java.util.List;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model apply job on the local master with a local Hive metastore: the input table in the
 * client's database, the parameters and the query as SparkSqlModelApplier writes them, the failure
 * read back from the exception directory as SparkTools.handleSparkFailure reads it.
 */
class SparkModelApplierRunnerTest {

	@TempDir
	Path dir;

	@Test
	void withoutTheApplyFunctionOnTheClassPathTheJobReportsItToTheClient() throws Exception {
		// There is no class-level setup here, so the local master properties are set in the test
		// itself.
		SparkJobs.useLocalMaster();
		// The warehouse and Derby metastore live under the temporary directory, so the database
		// created below starts empty on each run.
		System.setProperty("spark.sql.warehouse.dir", dir.resolve("warehouse").toString());
		System.setProperty("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + dir.resolve("metastore") + ";create=true");
		try {
			// The table must exist before the runner starts, so it is created through a session
			// built from the same system properties.
			SparkSession spark = SparkSession.builder().enableHiveSupport().getOrCreate();
			spark.sql("CREATE DATABASE obsavo");
			spark.sql("CREATE TABLE obsavo.input_table (a1 DOUBLE, a2 STRING) STORED AS PARQUET");
			spark.sql("INSERT INTO obsavo.input_table VALUES (1.0, 'x'), (2.0, 'y')");

			ParameterTransferObject<SparkModelApplyParameter> pto = new ParameterTransferObject<>();
			pto.setParameter(SparkModelApplyParameter.DEFAULT_DB, "obsavo");
			pto.setParameter(SparkModelApplyParameter.INPUT_TABLE, "input_table");
			pto.setParameter(SparkModelApplyParameter.OUTPUT_TABLE, "result_table");
			pto.setParameter(SparkModelApplyParameter.OUTPUT_TABLE_FORMAT, "parquet");
			pto.setParameter(SparkModelApplyParameter.EXCEPTION_DIRECTORY, dir.resolve("exception").toString());
			// The query reads from spark_apply_model_input rather than from input_table itself.
			// The lateral view passes the model path, the column names, 0 and the column values to
			// spark_apply_model.
			pto.setParameter(SparkModelApplyParameter.QUERY, "SELECT a1, a2, prediction_label FROM spark_apply_model_input t"
					+ " LATERAL VIEW spark_apply_model ('" + dir.resolve("model") + "', array('a1','a2'), 0, a1, a2)  tmp as prediction_label");
			String args = argFile(dir, "model_apply", pto);

			// Any exception type is accepted; what matters is the text left in the exception
			// directory.
			assertThrows(Exception.class, () -> SparkModelApplierRunner.main(new String[] { args }));

			List<String> exception = lines(dir.resolve("exception"));
			assertEquals(1, exception.size());
			assertTrue(exception.get(0).contains("eu.obsavo.datahandler.hive.udf.GenericUDTFApplyModel"), exception.get(0));
		} finally {
			// Only these two properties are cleared, because the local master properties are
			// shared with other tests in the JVM.
			System.clearProperty("spark.sql.warehouse.dir");
			System.clearProperty("spark.hadoop.javax.jdo.option.ConnectionURL");
		}
	}
}
