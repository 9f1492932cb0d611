package eu.obsavo.spark;

import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.regression.LabeledPoint;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Shared part of the Spark main classes of the learners. The client (AbstractSparkLearner and
 * SparkHandler) passes two argument files: the common parameters (CommonParameter) first, the
 * algorithm parameters second, each a Base64 JSON ParameterTransferObject. {@link #init(String[])}
 * reads the first into the static fields below and returns the content of the second.
 * <p>
 * The model goes as plain JSON into the model output directory, where the client reads all lines
 * back and parses them with TransferObject.fromJson. On failure that directory gets the error text
 * instead, and the job fails; an error text holding the {@link #INPUT_EXCEPTION_MARKER} is shown as
 * an input problem.
 * <p>
 * All members are static: the runners' main methods call init, then their own steps, then close.
 * Static fields are not shipped to the executors, so functions sent to them copy what they need.
 */
public abstract class AbstractSparkRunner {

	/** Marks an error text as a problem of the input data (see SparkTools.handleSparkFailure). */
	public static final String INPUT_EXCEPTION_MARKER = "INPUT";

	private static SparkSession sparkSession;
	private static JavaSparkContext sc;
	private static String inputDir;
	private static String modelOutputDirectory;
	private static CommonParameter.FileFormat inputFormat;
	private static String nullString;

	protected static String exampleSetOutputDirectory;
	protected static String fieldSeparator;
	/** All columns of the input table, in table order; the arrays below are indexed the same way. */
	protected static String[] columnNames;
	protected static Boolean[] isNominal;
	/** Table index of the label, null if the input has no label. */
	protected static Integer labelIndex;
	protected static String labelName;
	/** Names and table indices of the regular attributes, in table order. */
	protected static String[] featureColumns;
	protected static int[] featuresIndex;
	/** True for the columns whose values the client sent (binominal: negative, then positive). */
	protected static boolean[] mappingProvided;
	/** Value lists of the nominal columns by table index; list position is the value's index. */
	protected static Map<Integer, List<String>> knownNominalMappings;

	/**
	 * Starts the Spark context and reads the common parameters.
	 *
	 * @param encodedArgs the paths of the common and of the algorithm parameter file
	 * @return the algorithm parameters (Base64 JSON)
	 */
	protected static String init(String[] encodedArgs) throws SparkException {
		SparkConf conf = SparkConfInitializer.initializeSparkConf(new SparkConf());
		sparkSession = SparkSession.builder().config(conf).getOrCreate();
		sc = JavaSparkContext.fromSparkContext(sparkSession.sparkContext());

		ParameterTransferObject<CommonParameter> commonPto = new ParameterTransferObject<>(
				RunnerTools.readFromArgFile(encodedArgs[0]), CommonParameter.class);
		System.out.println("commonPto:\n" + commonPto);

		modelOutputDirectory = commonPto.getParameterAsString(CommonParameter.MODEL_OUTPUT_DIR);
		exampleSetOutputDirectory = commonPto.getParameterAsString(CommonParameter.EXAMPLE_SET_OUTPUT_DIR);
		inputDir = commonPto.getParameterAsString(CommonParameter.INPUT_DIR);
		inputFormat = CommonParameter.FileFormat.getByName(commonPto.getParameterAsString(CommonParameter.INPUT_FORMAT));
		fieldSeparator = commonPto.getParameterAsString(CommonParameter.FIELD_SEPARATOR);
		nullString = commonPto.getParameterAsString(CommonParameter.NULL_STRING);
		columnNames = commonPto.getParameterAsStringArray(CommonParameter.COLUMN_NAMES);
		isNominal = commonPto.getParameterAsBooleanArray(CommonParameter.IS_NOMINAL);
		Boolean[] isFeature = commonPto.getParameterAsBooleanArray(CommonParameter.IS_FEATURE);
		labelIndex = commonPto.getParameterAsInteger(CommonParameter.LABEL_INDEX);
		labelName = labelIndex == null ? null : columnNames[labelIndex];

		List<String> featureNames = new ArrayList<>();
		List<Integer> featureIndices = new ArrayList<>();
		for (int i = 0; i < columnNames.length; i++) {
			if (Boolean.TRUE.equals(isFeature[i])) {
				featureNames.add(columnNames[i]);
				featureIndices.add(i);
			}
		}
		featureColumns = featureNames.toArray(new String[0]);
		featuresIndex = featureIndices.stream().mapToInt(Integer::intValue).toArray();

		String[] negativeValues = commonPto.getParameterAsStringArray(CommonParameter.NEGATIVE_VALUES);
		String[] positiveValues = commonPto.getParameterAsStringArray(CommonParameter.POSITIVE_VALUES);
		mappingProvided = new boolean[columnNames.length];
		knownNominalMappings = new HashMap<>();
		for (int i = 0; i < columnNames.length; i++) {
			if (negativeValues != null && positiveValues != null && negativeValues[i] != null && positiveValues[i] != null) {
				// negative first: its index 0 is the false class, the positive one's 1 the true class
				knownNominalMappings.put(i, new ArrayList<>(Arrays.asList(negativeValues[i], positiveValues[i])));
				mappingProvided[i] = true;
			}
		}

		return RunnerTools.readFromArgFile(encodedArgs[1]);
	}

	/**
	 * The input rows split into their fields, in table order; missing values are null.
	 */
	protected static JavaRDD<String[]> getInputAsRDD() {
		String path = resolveInputPath();
		if (inputFormat == CommonParameter.FileFormat.PARQUET) {
			final int columnCount = columnNames.length;
			return sparkSession.read().parquet(path).javaRDD().map(row -> {
				String[] fields = new String[columnCount];
				for (int i = 0; i < columnCount; i++) {
					fields[i] = row.isNullAt(i) ? null : String.valueOf(row.get(i));
				}
				return fields;
			});
		}
		final String separatorPattern = Pattern.quote(fieldSeparator);
		final String nullValue = nullString;
		return sc.textFile(path).map(line -> {
			String[] fields = line.split(separatorPattern, -1);
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].equals(nullValue)) {
					fields[i] = null;
				}
			}
			return fields;
		});
	}

	private static String resolveInputPath() {
		try {
			return RunnerTools.resolveInputDir(sc, inputDir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The input as a data frame with the table's column names: nominal columns as strings, the
	 * others as doubles, missing values as null.
	 */
	protected static Dataset<Row> getInputAsDataFrame() {
		StructType schema = new StructType();
		for (int i = 0; i < columnNames.length; i++) {
			schema = schema.add(columnNames[i], isNominal[i] ? DataTypes.StringType : DataTypes.DoubleType, true);
		}
		if (inputFormat == CommonParameter.FileFormat.PARQUET) {
			Dataset<Row> parquet = sparkSession.read().parquet(resolveInputPath());
			Column[] columns = new Column[columnNames.length];
			for (int i = 0; i < columnNames.length; i++) {
				columns[i] = parquet.col(parquet.columns()[i]).cast(schema.fields()[i].dataType()).as(columnNames[i]);
			}
			return parquet.select(columns);
		}
		final Boolean[] nominal = isNominal;
		JavaRDD<Row> rows = getInputAsRDD().map(fields -> {
			Object[] values = new Object[nominal.length];
			for (int i = 0; i < nominal.length; i++) {
				String value = i < fields.length ? fields[i] : null;
				values[i] = value == null || nominal[i] ? value : Double.valueOf(value);
			}
			return RowFactory.create(values);
		});
		return sparkSession.createDataFrame(rows, schema);
	}

	/**
	 * One dense vector of the regular attributes per row, in row order.
	 */
	protected static JavaRDD<Vector> getFeaturesAsVectorRDD(JavaRDD<String[]> splittedLines) {
		final int[] indices = featuresIndex;
		final String[] names = featureColumns;
		return splittedLines.map(fields -> toFeatureVector(fields, indices, names));
	}

	/**
	 * Labeled points of the rows: a nominal label becomes the index of its value in the label's
	 * mapping, a numerical one is parsed.
	 */
	protected static JavaRDD<LabeledPoint> getLabeledPointRDD(JavaRDD<String[]> splittedLines, Map<Integer, List<String>> distinctValues) {
		final int[] indices = featuresIndex;
		final String[] names = featureColumns;
		final int label = labelIndex;
		final List<String> labelMapping = isNominal[labelIndex] ? new ArrayList<>(distinctValues.get(labelIndex)) : null;
		return splittedLines.map(fields -> {
			String value = fields[label];
			double labelValue = labelMapping == null ? Double.parseDouble(value) : labelMapping.indexOf(value);
			return new LabeledPoint(labelValue, toFeatureVector(fields, indices, names));
		});
	}

	private static Vector toFeatureVector(String[] fields, int[] indices, String[] names) {
		double[] values = new double[indices.length];
		for (int i = 0; i < indices.length; i++) {
			String value = fields[indices[i]];
			if (value == null) {
				throw new IllegalArgumentException(createInputException("The attribute '" + names[i]
						+ "' has missing values. Please remove or replace them before using this operator."));
			}
			values[i] = Double.parseDouble(value);
		}
		return Vectors.dense(values);
	}

	/**
	 * The values of the label, see {@link #discoverMapping(int, Collection)}. Without scanning the
	 * data when the client sent them and skipping is allowed.
	 */
	protected static Map<Integer, List<String>> discoverLabelMappings(JavaRDD<String[]> splittedLines, boolean skipDiscoverIfPossible) {
		Map<Integer, List<String>> mappings = new HashMap<>();
		if (skipDiscoverIfPossible && mappingProvided[labelIndex]) {
			mappings.put(labelIndex, knownNominalMappings.get(labelIndex));
		} else {
			final int label = labelIndex;
			mappings.put(labelIndex, discoverMapping(labelIndex, splittedLines.map(fields -> fields[label]).distinct().collect()));
		}
		return mappings;
	}

	/**
	 * The values of the label and of the nominal regular attributes, by table index, like
	 * {@link #discoverLabelMappings(JavaRDD, boolean)}. They also become the known mappings.
	 */
	protected static Map<Integer, List<String>> discoverLabelAndNominalFeatureMappings(Dataset<Row> dataFrame, boolean skipDiscoverIfPossible) {
		List<Integer> columns = new ArrayList<>();
		if (labelIndex != null && isNominal[labelIndex]) {
			columns.add(labelIndex);
		}
		for (int index : featuresIndex) {
			if (isNominal[index]) {
				columns.add(index);
			}
		}
		Map<Integer, List<String>> mappings = new HashMap<>();
		for (int index : columns) {
			if (skipDiscoverIfPossible && mappingProvided[index]) {
				mappings.put(index, knownNominalMappings.get(index));
			} else {
				List<String> values = new ArrayList<>();
				for (Row row : dataFrame.select(columnNames[index]).distinct().collectAsList()) {
					values.add(row.getString(0));
				}
				mappings.put(index, discoverMapping(index, values));
			}
		}
		return mappings;
	}

	/**
	 * The known values of the column first (the client's negative and positive value), then the
	 * other values found in sorted order, then null if values are missing.
	 */
	private static List<String> discoverMapping(int index, Collection<String> foundValues) {
		List<String> mapping = new ArrayList<>(knownNominalMappings.getOrDefault(index, Collections.emptyList()));
		TreeSet<String> sorted = new TreeSet<>();
		for (String value : foundValues) {
			if (value != null && !mapping.contains(value)) {
				sorted.add(value);
			}
		}
		mapping.addAll(sorted);
		if (foundValues.contains(null)) {
			mapping.add(null);
		}
		knownNominalMappings.put(index, mapping);
		return mapping;
	}

	/**
	 * Fails if the input has no label or if the label has missing values.
	 */
	protected static void checkMissingLabel(Map<Integer, List<String>> distinctValues) throws SparkException {
		checkLabelExists();
		List<String> labelValues = distinctValues.get(labelIndex);
		if (labelValues != null && labelValues.contains(null)) {
			throw new SparkException(createInputException("The label attribute '" + labelName
					+ "' has missing values. Please remove the examples without label before using this operator."));
		}
	}

	/**
	 * Fails if the input has no label; otherwise returns the rows that have a label value.
	 */
	protected static JavaRDD<String[]> checkMissingLabel(JavaRDD<String[]> splittedLines, Map<Integer, List<String>> distinctValues) throws SparkException {
		checkLabelExists();
		final int label = labelIndex;
		return splittedLines.filter(fields -> fields[label] != null);
	}

	private static void checkLabelExists() throws SparkException {
		if (labelIndex == null) {
			throw new SparkException(createInputException("The input example set has no label attribute."));
		}
	}

	/**
	 * Fails unless the label has exactly two values (a missing value does not count).
	 */
	protected static void checkBinominalLabel(Map<Integer, List<String>> distinctValues) throws SparkException {
		List<String> values = new ArrayList<>(distinctValues.get(labelIndex));
		values.remove(null);
		if (values.size() != 2) {
			throw new SparkException(createInputException("The label attribute '" + labelName
					+ "' must have exactly two different values, but it has " + values.size() + ": " + values));
		}
	}

	/**
	 * Table-index keys become column names, as the model transfer objects carry them.
	 */
	protected static Map<String, List<String>> convertNominalMappings(Map<Integer, List<String>> mappings) {
		Map<String, List<String>> converted = new HashMap<>();
		for (Map.Entry<Integer, List<String>> entry : mappings.entrySet()) {
			converted.put(columnNames[entry.getKey()], entry.getValue());
		}
		return converted;
	}

	/**
	 * The text of an exception about the input data, e.g. "INPUT The label attribute ...".
	 */
	public static String createInputException(String message) {
		return INPUT_EXCEPTION_MARKER + " " + message;
	}

	/**
	 * Writes the model as JSON into the model output directory, as a single text file.
	 */
	protected static void persistModel(ModelTransferObject mto) {
		sc.parallelize(Collections.singletonList(mto.toJson()), 1).saveAsTextFile(modelOutputDirectory);
	}

	/**
	 * Writes the error into the model output directory and fails the job.
	 */
	public static void processException(Exception ex) throws SparkException {
		processException(ex, modelOutputDirectory, sc);
	}

	/**
	 * Writes the error text into the given directory, where the client reads it after the job
	 * failed, and fails the job. The client shows the first line only, so the exception and its
	 * causes go there: Spark's "Job aborted." keeps the reason in a cause. Without a context or a
	 * directory (init failed early) the error is only rethrown.
	 */
	public static void processException(Exception ex, String exceptionDirectory, JavaSparkContext sparkContext) throws SparkException {
		ex.printStackTrace();
		if (sparkContext != null && exceptionDirectory != null) {
			StringBuilder text = new StringBuilder(firstLine(ex));
			List<Throwable> chain = new ArrayList<>(Collections.singletonList(ex));
			for (Throwable cause = ex.getCause(); cause != null && !chain.contains(cause); cause = cause.getCause()) {
				chain.add(cause);
				text.append(" Caused by: ").append(firstLine(cause));
			}
			try {
				sparkContext.parallelize(Collections.singletonList(text.toString()), 1).saveAsTextFile(exceptionDirectory);
			} catch (Exception writeException) {
				writeException.printStackTrace();
			}
		}
		if (ex instanceof SparkException) {
			throw (SparkException) ex;
		}
		throw new SparkException(ex.toString(), ex);
	}

	private static String firstLine(Throwable throwable) {
		return throwable.toString().split("\\R", 2)[0];
	}

	/**
	 * Stops the Spark context started by init.
	 */
	protected static void close() {
		if (sc != null) {
			sc.stop();
			sc.close();
		}
		sc = null;
		sparkSession = null;
	}
}
