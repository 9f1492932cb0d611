/*
 * Finds pyspark.zip and py4j source zips on the machine that runs it and prints each file's
 * SHA-256 hash and path as a tagged JSON line on standard output. It reads the search path from
 * the parameter file and dumps the environment and system properties for diagnosis. It then picks
 * a start directory and walks the whole tree below it, following links. Errors are printed, not
 * rethrown, and the end message is printed in every case. Unlike the other runners, it never calls
 * init, persistModel or close.
 */
package eu.obsavo.spark;

import eu.obsavo.tools.CommonUtils;
import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.PySparkTestParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.spark.SparkException;

public class SparkSystemConfigurationDetection extends AbstractSparkRunner {

	/**
	 * The tag takes the first four letters of the file name: "obsavo-pysp-json = " for pyspark.zip
	 * and "obsavo-py4j-json = " for the py4j zip.
	 */
	private static final String FILE_ID = "obsavo-%s-json = ";
	/**
	 * Key under which each JSON line carries the file's path.
	 */
	private static final String FILE_LOCATION_JSON_KEY = "fullPath";

	public static void main(String[] encodedArgs) throws SparkException {

		try {
			System.out.println("Starting SparkSystemConfigurationDetection");

			String json = RunnerTools.readFromArgFile(encodedArgs[0]);
			ParameterTransferObject<PySparkTestParameter> pto = new ParameterTransferObject<PySparkTestParameter>(json,
					PySparkTestParameter.class);

			String[] searchPath = pto.getParameterAsStringArray(PySparkTestParameter.SEARCH_PATH);

			System.out.printf("Parameters - search path: %s%n", Arrays.toString(searchPath));

			System.out.printf("------- System environment properties -----%n%s%n----------%n", System.getenv());

			System.out.printf("-------- System Properties ----------%n%s%n----------------%n", System.getProperties());

			// a simple solution, traverse all listRoots [*]
			// drives for windows
			// start at "/" for unix and mac systems
			Path startPath = File.listRoots()[0].toPath();
			// use the first search path entry that is an existing directory
			for (String path : searchPath) {
				Path p = Paths.get(path);
				if (Files.isDirectory(p)) {
					startPath = p;
					break;
				}
			}
			Path finalStartPath = startPath;

			System.out.printf("Searching for pyspark files starting at %s %n", finalStartPath);

			// Both names are used with String.matches, so the whole file name must match and each
			// dot matches any character. The second pattern accepts any name that starts with
			// "py4j" and ends with "-src", any one character, then "zip".
			String pySparkFileRegex = "pyspark.zip";
			String py4jSparkFile = "py4j.*-src.zip";

			// follow links paramter
			EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);

			// A depth of Integer.MAX_VALUE means no depth limit. When links are followed, a cycle
			// is reported to visitFileFailed as a FileSystemLoopException, which returns CONTINUE
			// here.
			Files.walkFileTree(finalStartPath, opts, Integer.MAX_VALUE, new FileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					String fileName = file.getFileName().toString();
					if (fileName.matches(pySparkFileRegex) || fileName.matches(py4jSparkFile)) {
						String hash;
						try {
							// A hashing failure does not stop the walk. The error text is printed
							// in place of the hash.
							hash = CommonUtils.getHash(file.toString(), "SHA-256");
						} catch (Exception e) {
							e.printStackTrace();
							hash = "hash not calculated : " + e.getMessage();
						}
						// Both patterns need at least four characters, so the substring cannot
						// fail. "pyspark.zip" yields the tag "pysp" and a py4j zip yields "py4j".
						String fileId = String.format(FILE_ID, fileName.substring(0, 4));
						System.out.printf("%s{\"%s\":\"%s\", \"%s\":\"%s\"}%n", fileId, "hash", hash,
								FILE_LOCATION_JSON_KEY, file.toString());
					}

					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
					return FileVisitResult.CONTINUE;
				}
			});

		} catch (Exception ex) {
			System.out.printf("Error -- %s %n", ex.getMessage());
		} finally {
			System.out.println("Ending SparkSystemConfigurationDetection");
		}
	}

}
