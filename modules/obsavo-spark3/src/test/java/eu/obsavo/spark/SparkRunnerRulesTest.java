/*
 * Runs the learner, k-means, data generation and parameter transfer jobs on the local master with
 * small hand-made tables. It checks how nominal values get their indices, which inputs are
 * refused, and how a refusal reaches the client. Each job takes its parameter files by path and
 * writes either a model or an error line into its output directory. The helpers read that output
 * back as the client would. A failure shows up twice: as a SparkException whose message starts
 * with "INPUT", and as the first line of the output directory.
 */
package eu.obsavo.spark;

import static eu.obsavo.spark.SparkJobs.argFile;
import static eu.obsavo.spark.SparkJobs.common;
import static eu.obsavo.spark.SparkJobs.lines;
import static eu.obsavo.spark.SparkJobs.model;
import static eu.obsavo.spark.SparkJobs.row;
import static eu.obsavo.spark.SparkJobs.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.BlobTO;
import eu.obsavo.transfer.model.LogisticRegressionMTO;
import eu.obsavo.transfer.model.TreeModelMTO;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.GenerateDataParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;
import eu.obsavo.transfer.parameter.SparkKMeansParameter;
import eu.obsavo.transfer.parameter.SparkLogisticRegressionParameter;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkException;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the Spark jobs rest on: how nominal values get their indices, which rows and values
 * the learners refuse and how that reaches the client (the error text in the output directory,
 * "INPUT" marking a problem of the data), how input directories and formats are read, and the
 * parameters of the HDFS loop job.
 */
class SparkRunnerRulesTest {

	/**
	 * JUnit creates a fresh directory for each test, so the shared names "in", "model" and "es"
	 * never collide between tests.
	 */
	@TempDir
	Path dir;

	/**
	 * Set once for the class; the properties stay set for every test that follows.
	 */
	@BeforeAll
	static void localMaster() {
		SparkJobs.useLocalMaster();
	}

	/** What SparkTools.handleSparkFailure shows of a failed job: the first line, after "INPUT" if present. */
	private String clientError(Path outputDir) {
		// Only the first line across the sorted part files counts. Everything after the first
		// "INPUT" is kept, leading space included. "INPUT The attribute 'x' has missing values."
		// becomes " The attribute 'x' has missing values.", which is why the expected texts below
		// start with a space.
		String error = lines(outputDir).get(0);
		return error.contains("INPUT") ? error.substring(error.indexOf("INPUT") + "INPUT".length()) : error;
	}

	/**
	 * The last column is the label and every other column is a feature. For columns x and label,
	 * features are [true, false] and the label index is 1.
	 */
	private ParameterTransferObject<CommonParameter> labelled(String input, String[] columns, Boolean[] nominal) {
		Boolean[] feature = new Boolean[columns.length];
		Arrays.fill(feature, true);
		feature[columns.length - 1] = false;
		return common(input, dir.resolve("model"), dir.resolve("es"), columns, nominal, feature, columns.length - 1);
	}

	/**
	 * No regularisation and 100 iterations, so the five-row tables below can separate cleanly.
	 */
	private static ParameterTransferObject<SparkLogisticRegressionParameter> logisticParams() {
		ParameterTransferObject<SparkLogisticRegressionParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkLogisticRegressionParameter.ITERATIONS, 100);
		params.setParameter(SparkLogisticRegressionParameter.REG_PARAM, 0.0);
		params.setParameter(SparkLogisticRegressionParameter.ADD_INTERCEPT, true);
		params.setParameter(SparkLogisticRegressionParameter.USE_FEATURE_SCALING, true);
		params.setParameter(SparkLogisticRegressionParameter.CONVERGENCE_TOL, 1e-6);
		params.setParameter(SparkLogisticRegressionParameter.NUM_CORRECTIONS, 10);
		params.setParameter(SparkLogisticRegressionParameter.UPDATER, SparkLogisticRegressionParameter.Updater.SIMPLE_UPDATER.name());
		return params;
	}

	@Test
	void binominalLabelKeepsTheClientsNegativeAndPositiveValue() throws Exception {
		// "bad" sorts first, but the client names it the positive value: it must get index 1
		String input = table(dir.resolve("in"), row(1.0, "good"), row(2.0, "good"), row(3.0, "good"), row(7.0, "bad"), row(8.0, "bad"));
		// Only the label is nominal. The negative and positive value arrays below run parallel to
		// the columns, with null for x.
		ParameterTransferObject<CommonParameter> common = labelled(input, new String[] { "x", "label" }, new Boolean[] { false, true });
		common.setParameter(CommonParameter.NEGATIVE_VALUES, new String[] { null, "good" });
		common.setParameter(CommonParameter.POSITIVE_VALUES, new String[] { null, "bad" });

		SparkLogisticRegressionRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", logisticParams()) });

		LogisticRegressionMTO mto = model(dir.resolve("model"), LogisticRegressionMTO.class);
		// The mapping lists the negative value first, so "good" gets index 0 and "bad" gets index
		// 1 even though "bad" sorts first.
		assertEquals(List.of("good", "bad"), mto.getNominalMapping().get("label"));
		// The rows labelled "bad" have the larger x values (7 and 8 against 1 to 3). With "bad" at
		// index 1, a positive weight shows the indices were not swapped.
		assertTrue(mto.getWeightsMap().get("x") > 0);
	}

	@Test
	void regressionLeavesRowsWithoutLabelOutAndKeepsTheMissingValueLast() throws Exception {
		// No negative or positive values are sent here, so the label's values are found from the
		// data; the row at x = 5 has no label.
		String input = table(dir.resolve("in"), row(1.0, "no"), row(2.0, "no"), row(5.0, null), row(8.0, "yes"), row(9.0, "yes"));
		ParameterTransferObject<CommonParameter> common = labelled(input, new String[] { "x", "label" }, new Boolean[] { false, true });

		SparkLogisticRegressionRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", logisticParams()) });

		// the client accepts a null third value of a binominal mapping
		assertEquals(Arrays.asList("no", "yes", null), model(dir.resolve("model"), LogisticRegressionMTO.class).getNominalMapping().get("label"));
	}

	@Test
	void binaryLearnerRefusesALabelWithThreeValues() throws Exception {
		// Three distinct labels, so the binary learner must refuse the data before training.
		String input = table(dir.resolve("in"), row(1.0, "a"), row(2.0, "b"), row(3.0, "c"));
		ParameterTransferObject<CommonParameter> common = labelled(input, new String[] { "x", "label" }, new Boolean[] { false, true });

		SparkException e = assertThrows(SparkException.class, () -> SparkSupportVectorMachineRunner
				.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", SparkRunnersTest.svmParams()) }));

		// The error text lands in the model output directory, and it lists the offending values in
		// sorted order.
		assertEquals(" The label attribute 'label' must have exactly two different values, but it has 3: [a, b, c]", clientError(dir.resolve("model")));
		// The thrown message keeps the "INPUT" prefix that clientError strips from the file.
		assertTrue(e.getMessage().startsWith("INPUT"));
	}

	@Test
	void treeRefusesMissingLabelValues() throws Exception {
		// Only the second row lacks a label. The check must run before training, because the data
		// is otherwise valid.
		String input = table(dir.resolve("in"), row("sunny", 1.0, "yes"), row("rain", 2.0, null), row("rain", 3.0, "no"));
		ParameterTransferObject<CommonParameter> common = labelled(input, new String[] { "outlook", "t", "play" }, new Boolean[] { true, false, true });

		assertThrows(SparkException.class, () -> SparkDecisionTreeMLRunner
				.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", SparkRunnersTest.treeParams()) }));

		// Only the start of the message is fixed; anything may follow it.
		assertTrue(clientError(dir.resolve("model")).startsWith(" The label attribute 'play' has missing values."), clientError(dir.resolve("model")));
	}

	@Test
	void treeRefusesANominalValueOutsideTheClientsMapping() throws Exception {
		// the client sent the values of the binominal "outlook", so discovery is skipped
		String input = table(dir.resolve("in"), row("sunny", 1.0, "yes"), row("fog", 2.0, "no"), row("rain", 3.0, "no"));
		ParameterTransferObject<CommonParameter> common = labelled(input, new String[] { "outlook", "t", "play" }, new Boolean[] { true, false, true });
		// Values are sent for column index 0, so the row with "fog" falls outside the client's two
		// values.
		common.setParameter(CommonParameter.NEGATIVE_VALUES, new String[] { "rain", null, null });
		common.setParameter(CommonParameter.POSITIVE_VALUES, new String[] { "sunny", null, null });

		assertThrows(SparkException.class, () -> SparkDecisionTreeMLRunner
				.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", SparkRunnersTest.treeParams()) }));

		// Columns are counted from 1 in the message: outlook sits at index 0 in the arrays but is
		// called column 1.
		assertEquals(" The value 'fog' of the attribute 'outlook' (column 1) is not among its known values [rain, sunny].", clientError(dir.resolve("model")));
	}

	@Test
	void treeReadsParquetInputByColumnPosition() throws Exception {
		// Hive's Parquet files may name columns differently; the values are taken by position and cast
		StructType schema = new StructType().add("_col0", DataTypes.StringType).add("_col1", DataTypes.IntegerType).add("_col2", DataTypes.StringType);
		// This session is stopped before the runner runs, so the runner does not pick up this
		// session.
		SparkSession spark = SparkSession.builder().getOrCreate();
		try {
			spark.createDataFrame(Arrays.stream(SparkRunnersTest.weatherRows())
					.map(r -> RowFactory.create(r[0], (int) Double.parseDouble(r[1]), r[2])).collect(java.util.stream.Collectors.toList()), schema)
					.coalesce(1).write().parquet(dir.resolve("in").toString());
		} finally {
			spark.stop();
		}
		ParameterTransferObject<CommonParameter> common = labelled(dir.resolve("in").toString(), new String[] { "outlook", "temperature", "play" },
				new Boolean[] { true, false, true });
		common.setParameter(CommonParameter.INPUT_FORMAT, CommonParameter.FileFormat.PARQUET.name());

		SparkDecisionTreeMLRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", SparkRunnersTest.treeParams()) });

		TreeModelMTO mto = model(dir.resolve("model"), TreeModelMTO.class);
		// "rain" comes before "sunny" in the mapping of the nominal outlook read from Parquet.
		assertEquals(List.of("rain", "sunny"), mto.getNominalMapping().get("outlook"));
		// The root's class counts must add up to nine, so every row reached the tree.
		assertEquals(9, mto.getRoot().getCounterMap().values().stream().mapToInt(Integer::intValue).sum());
	}

	private static ParameterTransferObject<SparkKMeansParameter> kMeansParams() {
		ParameterTransferObject<SparkKMeansParameter> params = new ParameterTransferObject<>();
		// Two clusters to match the two groups of x values, near 0 and near 9; the fixed seed
		// keeps the run repeatable.
		params.setParameter(SparkKMeansParameter.K, 2);
		params.setParameter(SparkKMeansParameter.MAX_ITERATIONS, 10);
		params.setParameter(SparkKMeansParameter.RANDOM_SEED, 5);
		params.setParameter(SparkKMeansParameter.INITIALIZATION_MODE, "random");
		params.setParameter(SparkKMeansParameter.EPSILON, 1e-4);
		return params;
	}

	@Test
	void kMeansReadsATableStoredInPartitionDirectories() throws Exception {
		// The rows sit in two subdirectories and none directly in "in". Each row's second field
		// repeats the value in its directory name.
		table(dir.resolve("in/p=1"), row(0.0, 1), row(0.5, 1));
		table(dir.resolve("in/p=2"), row(9.0, 2), row(9.5, 2));
		// A null label index means no label; only x is a feature.
		ParameterTransferObject<CommonParameter> common = common(dir.resolve("in").toString(), dir.resolve("model"), dir.resolve("es"),
				new String[] { "x", "p" }, new Boolean[] { false, false }, new Boolean[] { true, false }, null);

		SparkKMeansRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", kMeansParams()) });

		// All four rows from both subdirectories must appear in the example set output, two from
		// each.
		assertEquals(4, lines(dir.resolve("es")).size());
	}

	@Test
	void kMeansRefusesMissingValues() throws Exception {
		// The missing value is in x, the first feature, so the message names x.
		String input = table(dir.resolve("in"), row(0.0, 1.0), row(null, 2.0), row(9.0, 3.0));
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "x", "y" }, new Boolean[] { false, false }, new Boolean[] { true, true }, null);

		assertThrows(SparkException.class,
				() -> SparkKMeansRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", kMeansParams()) }));

		// For k-means the error is also read from the model directory, just as for the learners.
		assertTrue(clientError(dir.resolve("model")).startsWith(" The attribute 'x' has missing values."), clientError(dir.resolve("model")));
	}

	@Test
	void generateDataReportsAFailureInItsExceptionDirectory() throws Exception {
		ParameterTransferObject<GenerateDataParameter> params = new ParameterTransferObject<>();
		params.setParameter(GenerateDataParameter.OUTPUT_FORMAT, "textfile");
		// The data goes to OUTPUT_DIR, but a failure is written to EX_DIR, which the assertion
		// below reads.
		params.setParameter(GenerateDataParameter.OUTPUT_DIR, dir.resolve("out").toString());
		params.setParameter(GenerateDataParameter.EX_DIR, dir.resolve("ex").toString());
		params.setParameter(GenerateDataParameter.NR_OF_EXAMPLES, 5);
		params.setParameter(GenerateDataParameter.NR_OF_ATTRS, 2);
		// needs three attributes
		params.setParameter(GenerateDataParameter.LABELGEN_FUNCTION, "polynomial");
		params.setParameter(GenerateDataParameter.RANGE, 1.0);
		params.setParameter(GenerateDataParameter.OFFSET, 0.0);
		params.setParameter(GenerateDataParameter.NUMBER_OF_PARTITIONS, 1);

		// The failure only appears once the job runs, so it surfaces as a SparkException from the
		// runner.
		assertThrows(SparkException.class, () -> GenerateDataRunner.main(new String[] { argFile(dir, "params", params) }));

		assertTrue(clientError(dir.resolve("ex")).contains("This function needs at least 3 arguments."), clientError(dir.resolve("ex")));
	}

	@Test
	void loopJobParametersTravelWithTheirTypes() {
		// as the loop operator sends them: the error handling by name, the process XML as a blob
		BlobParameterTransferObject<ProcessPushdownParameter> sent = new BlobParameterTransferObject<>();
		// The error handling travels as a plain string, the enum constant's name, rather than as
		// the enum.
		sent.setParameter(ProcessPushdownParameter.HANDLE_ERROR, HandleErrorType.IGNORE_ERROR.name());
		sent.setParameter(ProcessPushdownParameter.PROCESS_XML, new BlobTO<>("<process version=\"1\"/>"));

		// Round trip through Base64 JSON; the receiver needs the parameter enum class to rebuild
		// the keys.
		BlobParameterTransferObject<ProcessPushdownParameter> received = new BlobParameterTransferObject<>(sent.toBase64Json(),
				ProcessPushdownParameter.class);

		// fromString must map the sent name back to the same constant.
		assertEquals(HandleErrorType.IGNORE_ERROR, HandleErrorType.fromString(received.getParameterAsString(ProcessPushdownParameter.HANDLE_ERROR)));
		// The blob payload must arrive byte for byte, quotes included.
		assertEquals("<process version=\"1\"/>", received.getParameterAsBlobTO(ProcessPushdownParameter.PROCESS_XML).getPayload());
	}

	@Test
	void parametersBuiltFromAMapCanStillBeSet() {
		// Map.of returns an unmodifiable map. The setParameter below only succeeds if the transfer
		// object keeps its own modifiable copy.
		ParameterTransferObject<GenerateDataParameter> params = new ParameterTransferObject<>(
				Map.<GenerateDataParameter, Object>of(GenerateDataParameter.OUTPUT_FORMAT, "textfile"));
		params.setParameter(GenerateDataParameter.OUTPUT_FORMAT, "parquet");
		// The later value replaces the one the object was built with.
		assertEquals("parquet", params.getParameterAsString(GenerateDataParameter.OUTPUT_FORMAT));
	}
}
