/*
 * Runs each Spark job's main method end to end against files in a per-test temporary directory,
 * then checks what the job wrote. Every test follows the same order: SparkJobs helpers write the
 * input rows and the parameter objects to files, the runner's main receives those file paths as
 * its arguments, and the result is read back either as text lines from an output directory or as a
 * model object from the model directory. The local master is selected once for the whole class,
 * before any test runs. SparkJobs.SEPARATOR splits each output line into its fields.
 */
package eu.obsavo.spark;

import static eu.obsavo.spark.SparkJobs.argFile;
import static eu.obsavo.spark.SparkJobs.common;
import static eu.obsavo.spark.SparkJobs.lines;
import static eu.obsavo.spark.SparkJobs.model;
import static eu.obsavo.spark.SparkJobs.row;
import static eu.obsavo.spark.SparkJobs.table;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.transfer.model.EdgeTO;
import eu.obsavo.transfer.model.ForestMTO;
import eu.obsavo.transfer.model.KMeansMTO;
import eu.obsavo.transfer.model.LessEqualsSplitConditionTO;
import eu.obsavo.transfer.model.LinearRegressionMTO;
import eu.obsavo.transfer.model.LogisticRegressionMTO;
import eu.obsavo.transfer.model.NominalSplitConditionTO;
import eu.obsavo.transfer.model.SupportVectorMachineMTO;
import eu.obsavo.transfer.model.TreeModelMTO;
import eu.obsavo.transfer.model.TreeTO;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.GenerateDataParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.PySparkTestParameter;
import eu.obsavo.transfer.parameter.SparkDecisionTreeMLParameter;
import eu.obsavo.transfer.parameter.SparkIsolationForestParameter;
import eu.obsavo.transfer.parameter.SparkKMeansParameter;
import eu.obsavo.transfer.parameter.SparkLinearRegressionParameter;
import eu.obsavo.transfer.parameter.SparkLogisticRegressionParameter;
import eu.obsavo.transfer.parameter.SparkRandomForestParameter;
import eu.obsavo.transfer.parameter.SparkSupportVectorMachineParameter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.apache.spark.SparkContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each Spark main class once, end to end on the local master: parameter files written as the
 * client writes them, input written as the client's Hive text tables, and the output read back as
 * the client reads it. Each job starts and stops its own Spark context, so they run one by one.
 */
class SparkRunnersTest {

	/**
	 * JUnit injects a fresh directory for each test method, so the in, out, es and model
	 * subdirectories never carry files from one test into another.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void localMaster() {
		// Runs once, before the first test, so every main called below picks up the master chosen
		// here.
		SparkJobs.useLocalMaster();
	}

	@Test
	void countJobWritesLineCountAndSparkVersion() throws Exception {
		// Three one-column rows, so the job should report the row count 3, then ';', then the
		// running Spark version.
		String input = table(dir.resolve("in"), row("a"), row("b"), row("c"));
		ParameterTransferObject<CommonParameter> pto = new ParameterTransferObject<>();
		pto.setParameter(CommonParameter.INPUT_DIR, input);
		pto.setParameter(CommonParameter.EXAMPLE_SET_OUTPUT_DIR, dir.resolve("out").toString());

		SparkTestCountJobRunner.main(new String[] { argFile(dir, "common", pto) });

		// SPARK_VERSION lives in a Scala package object, which Java reaches through
		// package$.MODULE$.
		assertEquals(List.of("3;" + org.apache.spark.package$.MODULE$.SPARK_VERSION()), lines(dir.resolve("out")));
	}

	@Test
	void kMeansClustersRowsAndDeliversCenters() throws Exception {
		// Two tight groups, around (0.1, 0.05) and (10.1, 10.0), each holding one "x" and one "y"
		// id, so only position can separate them.
		String input = table(dir.resolve("in"), row(0.0, 0.1, "x"), row(0.2, 0.0, "y"), row(10.0, 10.1, "x"), row(10.2, 9.9, "y"));
		// Across this class the first flag array is true exactly on the string columns and the
		// second on the input columns. The last argument is the label's column index, or null when
		// there is no label.
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "a", "b", "id" }, new Boolean[] { false, false, true }, new Boolean[] { true, true, false }, null);
		ParameterTransferObject<SparkKMeansParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkKMeansParameter.K, 2);
		params.setParameter(SparkKMeansParameter.MAX_ITERATIONS, 20);
		params.setParameter(SparkKMeansParameter.RANDOM_SEED, 1992);
		params.setParameter(SparkKMeansParameter.INITIALIZATION_MODE, "k-means||");
		params.setParameter(SparkKMeansParameter.EPSILON, 1e-4);

		SparkKMeansRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", params) });

		List<String> rows = lines(dir.resolve("es"));
		assertEquals(4, rows.size());
		// Each output line holds the three input fields followed by the cluster name at index 3.
		// The test relies on the rows coming back in input order.
		String[] first = rows.get(0).split(SparkJobs.SEPARATOR);
		assertEquals(Arrays.asList("0.0", "0.1", "x"), Arrays.asList(first).subList(0, 3));
		String lowCluster = first[3];
		// The second row belongs to the same low group as the first, so it must carry the same
		// cluster name.
		assertEquals(lowCluster, rows.get(1).split(SparkJobs.SEPARATOR)[3]);
		String highCluster = rows.get(2).split(SparkJobs.SEPARATOR)[3];
		// The third row, (10.0, 10.1), is in the far group, so it must get a different name of the
		// form cluster_<n>.
		assertTrue(!lowCluster.equals(highCluster) && highCluster.startsWith("cluster_"), rows.toString());

		double[][] centers = model(dir.resolve("model"), KMeansMTO.class).getClusterCenters();
		// row i is the center of "cluster_i"
		double[] low = centers[Integer.parseInt(lowCluster.substring("cluster_".length()))];
		double[] high = centers[Integer.parseInt(highCluster.substring("cluster_".length()))];
		// Each center is the mean of its group: low is ((0.0 + 0.2) / 2, (0.1 + 0.0) / 2) = (0.1,
		// 0.05), and high is ((10.0 + 10.2) / 2, (10.1 + 9.9) / 2) = (10.1, 10.0).
		assertArrayEquals(new double[] { 0.1, 0.05 }, low, 1e-9);
		assertArrayEquals(new double[] { 10.1, 10.0 }, high, 1e-9);
	}

	@Test
	void linearRegressionLearnsWeights() throws Exception {
		List<String[]> rows = new ArrayList<>();
		// 21 points, x = 0, 0.05, ..., 1.0, with y exactly 3x, so a line through the origin fits
		// them with weight 3.
		for (int i = 0; i <= 20; i++) {
			double x = i / 20.0;
			rows.add(row(x, 3 * x));
		}
		// Each row is a String[], so the list becomes the String[][] that table takes as its rows.
		String input = table(dir.resolve("in"), rows.toArray(new String[0][]));
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "x", "y" }, new Boolean[] { false, false }, new Boolean[] { true, false }, 1);
		ParameterTransferObject<SparkLinearRegressionParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkLinearRegressionParameter.METHOD, SparkLinearRegressionParameter.Method.LINEAR_REGRESSION.name());
		params.setParameter(SparkLinearRegressionParameter.ITERATIONS, 500);
		params.setParameter(SparkLinearRegressionParameter.REG_PARAM, 0.0);
		// No intercept is needed because y = 3x passes through the origin. Without an intercept,
		// the single weight alone has to reach 3.
		params.setParameter(SparkLinearRegressionParameter.ADD_INTERCEPT, false);
		params.setParameter(SparkLinearRegressionParameter.USE_FEATURE_SCALING, false);
		params.setParameter(SparkLinearRegressionParameter.STEP_SIZE, 1.0);
		params.setParameter(SparkLinearRegressionParameter.MINI_BATCH_FRACTION, 1.0);
		params.setParameter(SparkLinearRegressionParameter.CONVERGENCE_TOL, 0.0);

		SparkLinearRegressionRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", params) });

		LinearRegressionMTO mto = model(dir.resolve("model"), LinearRegressionMTO.class);
		// The fit is iterative, so the weight only has to land within 0.05 of 3.
		assertEquals(3.0, mto.getWeightsMap().get("x"), 0.05);
		// No column here is nominal, so there are no nominal value mappings.
		assertTrue(mto.getNominalMapping().isEmpty());
	}

	@Test
	void logisticRegressionSeparatesBinominalLabel() throws Exception {
		// "no" covers x from 1 to 3 and "yes" covers x from 7 to 9, so the midpoint between the
		// groups is x = 5.
		String input = table(dir.resolve("in"), row(1.0, "no"), row(2.0, "no"), row(3.0, "no"), row(7.0, "yes"), row(8.0, "yes"), row(9.0, "yes"));
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "x", "label" }, new Boolean[] { false, true }, new Boolean[] { true, false }, 1);
		ParameterTransferObject<SparkLogisticRegressionParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkLogisticRegressionParameter.ITERATIONS, 100);
		params.setParameter(SparkLogisticRegressionParameter.REG_PARAM, 0.0);
		params.setParameter(SparkLogisticRegressionParameter.ADD_INTERCEPT, true);
		params.setParameter(SparkLogisticRegressionParameter.OPTIMIZER, SparkLogisticRegressionParameter.Optimizer.OPTIMIZER_LBFGS.name());
		params.setParameter(SparkLogisticRegressionParameter.USE_FEATURE_SCALING, true);
		params.setParameter(SparkLogisticRegressionParameter.CONVERGENCE_TOL, 1e-6);
		params.setParameter(SparkLogisticRegressionParameter.NUM_CORRECTIONS, 10);
		params.setParameter(SparkLogisticRegressionParameter.UPDATER, SparkLogisticRegressionParameter.Updater.SIMPLE_UPDATER.name());

		SparkLogisticRegressionRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", params) });

		LogisticRegressionMTO mto = model(dir.resolve("model"), LogisticRegressionMTO.class);
		// The label's values are mapped in the listed order: "no" to index 0 and "yes" to index 1.
		assertEquals(List.of("no", "yes"), mto.getNominalMapping().get("label"));
		// "yes" has index 1 and the larger x: the weight is positive and x = 5 lies on the boundary
		double weight = mto.getWeightsMap().get("x");
		assertTrue(weight > 0, "weight " + weight);
		// The boundary is where intercept + weight * x = 0, that is x = -intercept / weight. The
		// tolerance of 1.0 accepts any value from 4 to 6.
		assertEquals(5.0, -mto.getIntercept() / weight, 1.0);
	}

	@Test
	void supportVectorMachineSeparatesBinominalLabel() throws Exception {
		// The classes lie symmetrically around x = 0, so a model without intercept can separate
		// them by the sign of its one weight.
		String input = table(dir.resolve("in"), row(-2.0, "a"), row(-1.5, "a"), row(-1.0, "a"), row(1.0, "b"), row(1.5, "b"), row(2.0, "b"));
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "x", "label" }, new Boolean[] { false, true }, new Boolean[] { true, false }, 1);

		SparkSupportVectorMachineRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", svmParams()) });

		SupportVectorMachineMTO mto = model(dir.resolve("model"), SupportVectorMachineMTO.class);
		assertEquals(List.of("a", "b"), mto.getNominalMapping().get("label"));
		// "b" maps to index 1 and lies at positive x, so its weight must be positive.
		assertTrue(mto.getWeightsMap().get("x") > 0);
	}

	/**
	 * A fixed parameter set. ADD_INTERCEPT false suits the data above, whose classes are split at
	 * zero.
	 */
	static ParameterTransferObject<SparkSupportVectorMachineParameter> svmParams() {
		ParameterTransferObject<SparkSupportVectorMachineParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkSupportVectorMachineParameter.ITERATIONS, 50);
		params.setParameter(SparkSupportVectorMachineParameter.REG_PARAM, 0.01);
		params.setParameter(SparkSupportVectorMachineParameter.ADD_INTERCEPT, false);
		params.setParameter(SparkSupportVectorMachineParameter.USE_FEATURE_SCALING, false);
		params.setParameter(SparkSupportVectorMachineParameter.UPDATER, SparkSupportVectorMachineParameter.Updater.L2_UPDATER.name());
		params.setParameter(SparkSupportVectorMachineParameter.STEP_SIZE, 1.0);
		params.setParameter(SparkSupportVectorMachineParameter.MINI_BATCH_FRACTION, 1.0);
		params.setParameter(SparkSupportVectorMachineParameter.CONVERGENCE_TOL, 0.001);
		return params;
	}

	@Test
	void decisionTreeSplitsOnNominalAndNumericalAttributes() throws Exception {
		// The same rows as the random forest test: every sunny row is "yes", while rain rows are
		// "no" at 10 and 12 and "yes" at 25 and 28.
		String input = table(dir.resolve("in"), weatherRows());
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "outlook", "temperature", "play" }, new Boolean[] { true, false, true }, new Boolean[] { true, true, false }, 2);

		SparkDecisionTreeMLRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", treeParams()) });

		TreeModelMTO mto = model(dir.resolve("model"), TreeModelMTO.class);
		// Sunny appears first in the rows yet maps after rain, so nominal values are ordered
		// alphabetically rather than by appearance.
		assertEquals(List.of("rain", "sunny"), mto.getNominalMapping().get("outlook"));
		assertEquals(List.of("no", "yes"), mto.getNominalMapping().get("play"));
		TreeTO root = mto.getRoot();
		// The root splits on outlook, with exactly one edge per value.
		assertEquals(2, root.getChildren().size());
		// sunny decides alone; under rain the temperature does (the colder side: no)
		EdgeTO sunny = root.getChildren().stream()
				.filter(e -> "sunny".equals(((NominalSplitConditionTO) e.getSplitCondition()).getValueString())).findFirst().get();
		assertEquals("yes", sunny.getChild().getLabel());
		// All five sunny rows reach that leaf, and all of them are "yes".
		assertEquals(Integer.valueOf(5), sunny.getChild().getCounterMap().get("yes"));
		EdgeTO rain = root.getChildren().stream().filter(e -> e != sunny).findFirst().get();
		// The first child edge of the rain node is taken as the cold side. Only the rain rows at
		// 10 and 12 are "no", so a cold side labelled "no" holds them.
		EdgeTO cold = rain.getChild().getChildren().get(0);
		assertEquals("temperature", cold.getSplitCondition().getAttributeName());
		assertTrue(cold.getSplitCondition() instanceof LessEqualsSplitConditionTO);
		assertEquals("no", cold.getChild().getLabel());
	}

	/**
	 * Rows are outlook, temperature and play, with the label last.
	 */
	static String[][] weatherRows() {
		return new String[][] { row("sunny", 5.0, "yes"), row("sunny", 8.0, "yes"), row("sunny", 10.0, "yes"), row("sunny", 12.0, "yes"),
				row("sunny", 25.0, "yes"), row("rain", 10.0, "no"), row("rain", 12.0, "no"), row("rain", 25.0, "yes"), row("rain", 28.0, "yes") };
	}

	/**
	 * Settings sized for nine rows: up to 32 bins and depth 5, a minimum gain of 0.0 and one
	 * instance per node, so small splits are not held back.
	 */
	static ParameterTransferObject<SparkDecisionTreeMLParameter> treeParams() {
		ParameterTransferObject<SparkDecisionTreeMLParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkDecisionTreeMLParameter.IMPURITY, "gini");
		params.setParameter(SparkDecisionTreeMLParameter.MAX_BINS, 32);
		params.setParameter(SparkDecisionTreeMLParameter.MAX_DEPTH, 5);
		params.setParameter(SparkDecisionTreeMLParameter.MIN_INFO_GAIN, 0.0);
		params.setParameter(SparkDecisionTreeMLParameter.MIN_INSTANCES_PER_NODE, 1);
		params.setParameter(SparkDecisionTreeMLParameter.SKIP_DISCOVER, true);
		params.setParameter(SparkDecisionTreeMLParameter.CACHE_NODE_IDS, false);
		params.setParameter(SparkDecisionTreeMLParameter.MAX_MEMORY_IN_MB, 256);
		return params;
	}

	@Test
	void randomForestDeliversEveryTree() throws Exception {
		String input = table(dir.resolve("in"), weatherRows());
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "outlook", "temperature", "play" }, new Boolean[] { true, false, true }, new Boolean[] { true, true, false }, 2);
		ParameterTransferObject<SparkRandomForestParameter> params = new ParameterTransferObject<>();
		// All features are used per split and the full sample rate applies, with a fixed seed.
		params.setParameter(SparkRandomForestParameter.FEATURE_SUBSET_STRATEGY, "all");
		params.setParameter(SparkRandomForestParameter.IMPURITY, "gini");
		params.setParameter(SparkRandomForestParameter.MAX_BINS, 32);
		params.setParameter(SparkRandomForestParameter.MAX_DEPTH, 4);
		params.setParameter(SparkRandomForestParameter.MIN_INFO_GAIN, 0.0);
		params.setParameter(SparkRandomForestParameter.MIN_INSTANCES_PER_NODE, 1);
		params.setParameter(SparkRandomForestParameter.NUM_TREES, 3);
		params.setParameter(SparkRandomForestParameter.SEED, 7L);
		params.setParameter(SparkRandomForestParameter.SUBSAMPLING_RATE, 1.0);
		params.setParameter(SparkRandomForestParameter.SKIP_DISCOVER, false);
		params.setParameter(SparkRandomForestParameter.CACHE_NODE_IDS, false);
		params.setParameter(SparkRandomForestParameter.MAX_MEMORY_IN_MB, 256);

		SparkRandomForestRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", params) });

		ForestMTO mto = model(dir.resolve("model"), ForestMTO.class);
		// The forest must return all three trees requested by NUM_TREES, each weighted 1.
		assertEquals(3, mto.getTrees().length);
		assertArrayEquals(new double[] { 1, 1, 1 }, mto.getWeights());
		for (TreeModelMTO tree : mto.getTrees()) {
			// Each tree carries its own nominal mapping, which must match the label's value order.
			assertEquals(List.of("no", "yes"), tree.getNominalMapping().get("play"));
			assertTrue(List.of("no", "yes").contains(tree.getRoot().getLabel()));
		}
	}

	@Test
	void isolationForestFlagsTheOutlier() throws Exception {
		List<String[]> rows = new ArrayList<>();
		// 30 rows in a tight box, a from 1.0 to 1.4 and b from 2.0 to 2.2, plus one row at (40,
		// -30) far outside it.
		for (int i = 0; i < 30; i++) {
			rows.add(row("r" + i, 1.0 + (i % 5) * 0.1, 2.0 + (i % 3) * 0.1));
		}
		rows.add(row("far", 40.0, -30.0));
		String input = table(dir.resolve("in"), rows.toArray(new String[0][]));
		ParameterTransferObject<CommonParameter> common = common(input, dir.resolve("model"), dir.resolve("es"),
				new String[] { "id", "a", "b" }, new Boolean[] { true, false, false }, new Boolean[] { false, true, true }, null);
		ParameterTransferObject<SparkIsolationForestParameter> params = new ParameterTransferObject<>();
		params.setParameter(SparkIsolationForestParameter.NUM_TREES, 50);
		params.setParameter(SparkIsolationForestParameter.MAX_SAMPLES, 256);
		params.setParameter(SparkIsolationForestParameter.CONTAMINATION, 0.05);
		params.setParameter(SparkIsolationForestParameter.MAX_DEPTH, 10);
		params.setParameter(SparkIsolationForestParameter.RANDOM_SEED, 42);

		SparkIsolationForestRunner.main(new String[] { argFile(dir, "common", common), argFile(dir, "params", params) });

		// input columns, then the score, then the outlier flag, as the client's output table has them
		List<String> outliers = new ArrayList<>();
		for (String line : lines(dir.resolve("es"))) {
			String[] fields = line.split(SparkJobs.SEPARATOR);
			// Five fields per line: id, a, b, score and flag.
			assertEquals(5, fields.length, line);
			double score = Double.parseDouble(fields[3]);
			// Every score must fall in the range (0, 1].
			assertTrue(score > 0 && score <= 1, line);
			if (Boolean.parseBoolean(fields[4])) {
				outliers.add(fields[0]);
			}
		}
		// Exactly one row, the far one, may be flagged; the list holds the ids collected from
		// fields[0].
		assertEquals(List.of("far"), outliers);
	}

	@Test
	void generateDataWritesLabeledRows() throws Exception {
		ParameterTransferObject<GenerateDataParameter> params = new ParameterTransferObject<>();
		// Plain text output, so lines can read the rows back directly.
		params.setParameter(GenerateDataParameter.OUTPUT_FORMAT, CommonParameter.FileFormat.TEXTFILE.name());
		params.setParameter(GenerateDataParameter.OUTPUT_DIR, dir.resolve("out").toString());
		params.setParameter(GenerateDataParameter.EX_DIR, dir.resolve("ex").toString());
		params.setParameter(GenerateDataParameter.NR_OF_EXAMPLES, 25);
		params.setParameter(GenerateDataParameter.NR_OF_ATTRS, 2);
		params.setParameter(GenerateDataParameter.LABELGEN_FUNCTION, GenerateDataFunction.TOTAL.name());
		// RANGE 20 with OFFSET -10 bounds each attribute to the interval from -10 to 10, as the
		// loop below checks.
		params.setParameter(GenerateDataParameter.RANGE, 20.0);
		params.setParameter(GenerateDataParameter.OFFSET, -10.0);
		// The 25 rows go into two partitions, and lines must gather all of them.
		params.setParameter(GenerateDataParameter.NUMBER_OF_PARTITIONS, 2);

		GenerateDataRunner.main(new String[] { argFile(dir, "params", params) });

		List<String> rows = lines(dir.resolve("out"));
		assertEquals(25, rows.size());
		for (String line : rows) {
			// Each line must parse into two attributes followed by the label.
			double[] v = Arrays.stream(line.split(SparkJobs.SEPARATOR)).mapToDouble(Double::parseDouble).toArray();
			assertEquals(3, v.length);
			assertTrue(v[0] >= -10 && v[0] <= 10 && v[1] >= -10 && v[1] <= 10, line);
			// TOTAL labels each row with the sum of its attributes; for example, 3.5 and -1.25
			// give 2.25.
			assertEquals(v[0] + v[1], v[2], 1e-9);
		}
	}

	@Test
	void systemConfigurationDetectionPrintsPySparkFilesWithHash() throws Exception {
		Path lib = Files.createDirectories(dir.resolve("spark/python/lib"));
		Files.writeString(lib.resolve("pyspark.zip"), "pyspark");
		Files.writeString(lib.resolve("py4j-0.10.9.7-src.zip"), "py4j");
		Files.writeString(lib.resolve("other.zip"), "other");
		ParameterTransferObject<PySparkTestParameter> params = new ParameterTransferObject<>();
		// The first search path does not exist, so the detection must move on to the second.
		params.setParameter(PySparkTestParameter.SEARCH_PATH, new String[] { dir.resolve("missing").toString(), dir.resolve("spark").toString() });

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Standard output is captured because the detection reports through System.out. The
		// finally block restores it even when main throws, so later tests print normally.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			SparkSystemConfigurationDetection.main(new String[] { argFile(dir, "params", params) });
		} finally {
			System.setOut(stdout);
		}

		String printed = out.toString(StandardCharsets.UTF_8);
		// The expected hash is the lowercase hex SHA-256 of the bytes of "pyspark", the file's
		// content.
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("pyspark".getBytes(StandardCharsets.UTF_8)));
		// The pyspark line must match exactly, hash and full path included.
		assertTrue(printed.contains("obsavo-pysp-json = {\"hash\":\"" + hash + "\", \"fullPath\":\"" + lib.resolve("pyspark.zip") + "\"}"), printed);
		// Only the start of the py4j line is checked.
		assertTrue(printed.contains("obsavo-py4j-json = {\"hash\":\""), printed);
		// other.zip must not be reported, and the closing message shows that main ran to its end.
		assertTrue(!printed.contains("other.zip") && printed.contains("Ending SparkSystemConfigurationDetection"), printed);
	}
}
