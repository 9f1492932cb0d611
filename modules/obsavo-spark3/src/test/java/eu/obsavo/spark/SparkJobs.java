package eu.obsavo.spark;

import eu.obsavo.transfer.TransferObject;
import eu.obsavo.transfer.parameter.CommonParameter;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What the client does around a Spark job, on the local file system: example sets written as Hive
 * text tables, parameter files as SparkHandler writes them (one Base64 JSON transfer object per
 * file, passed by path), and the job's output directories read back line by line over all part
 * files, as HDFSDirectoryReader reads them. Every job runs on Spark's local master.
 */
final class SparkJobs {

	/** Hive's default field separator and null string, as the client's tables have them. */
	static final String SEPARATOR = "\u0001";
	static final String NULL = "\\N";

	private SparkJobs() {
	}

	static void useLocalMaster() {
		System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.app.name", "obsavo-spark3-test");
		System.setProperty("spark.ui.enabled", "false");
		System.setProperty("spark.driver.host", "127.0.0.1");
		System.setProperty("spark.driver.bindAddress", "127.0.0.1");
		System.setProperty("spark.sql.shuffle.partitions", "2");
		System.setProperty("spark.default.parallelism", "2");
	}

	/** Writes the transfer object as the client's parameter file and returns its path. */
	static String argFile(Path dir, String name, TransferObject pto) throws IOException {
		Path file = dir.resolve(ParameterTransferObject.ARG_FILE_PREFIX + "_" + name);
		Files.writeString(file, pto.toBase64Json());
		return file.toString();
	}

	/** Writes the rows as a Hive text table file into the directory; null fields as the null string. */
	static String table(Path dir, String[]... rows) throws IOException {
		Files.createDirectories(dir);
		String content = Stream.of(rows)
				.map(row -> Stream.of(row).map(v -> v == null ? NULL : v).collect(Collectors.joining(SEPARATOR)))
				.collect(Collectors.joining("\n", "", "\n"));
		Files.writeString(dir.resolve("000000_0"), content);
		return dir.toString();
	}

	static String[] row(Object... values) {
		String[] row = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			row[i] = values[i] == null ? null : String.valueOf(values[i]);
		}
		return row;
	}

	/** The common parameters of a learner job as AbstractSparkLearner.setupCommonParams sets them. */
	static ParameterTransferObject<CommonParameter> common(String inputDir, Path modelDir, Path exampleSetDir, String[] columns,
			Boolean[] nominal, Boolean[] feature, Integer labelIndex) {
		ParameterTransferObject<CommonParameter> pto = new ParameterTransferObject<>();
		pto.setParameter(CommonParameter.INPUT_DIR, inputDir);
		pto.setParameter(CommonParameter.MODEL_OUTPUT_DIR, modelDir.toString() + "/");
		pto.setParameter(CommonParameter.EXAMPLE_SET_OUTPUT_DIR, exampleSetDir.toString() + "/");
		pto.setParameter(CommonParameter.INPUT_FORMAT, CommonParameter.FileFormat.TEXTFILE.name());
		pto.setParameter(CommonParameter.FIELD_SEPARATOR, SEPARATOR);
		pto.setParameter(CommonParameter.SPARK_VERSION, SparkVersion.SPARK_3.name());
		pto.setParameter(CommonParameter.NULL_STRING, NULL);
		if (labelIndex != null) {
			pto.setParameter(CommonParameter.LABEL_INDEX, labelIndex);
		}
		pto.setParameter(CommonParameter.IS_FEATURE, feature);
		pto.setParameter(CommonParameter.COLUMN_NAMES, columns);
		pto.setParameter(CommonParameter.IS_NOMINAL, nominal);
		pto.setParameter(CommonParameter.NEGATIVE_VALUES, new String[columns.length]);
		pto.setParameter(CommonParameter.POSITIVE_VALUES, new String[columns.length]);
		return pto;
	}

	/** All lines of the part files of a job's output directory, in file order. */
	static List<String> lines(Path dir) {
		try (Stream<Path> files = Files.list(dir)) {
			List<String> lines = new ArrayList<>();
			for (Path file : files.filter(f -> f.getFileName().toString().startsWith("part-")).sorted().collect(Collectors.toList())) {
				lines.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
			}
			return lines;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The model as the client reads it: all lines joined, then TransferObject.fromJson. */
	static <T extends TransferObject> T model(Path dir, Class<T> mtoClass) {
		return TransferObject.fromJson(String.join("", lines(dir)), mtoClass);
	}
}
