package eu.obsavo.spark;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * The main class SparkHandler names in the submit request is a runner of obsavo-spark3.jar, the
 * application resource of every job but the script jobs (whose resource is the script, run by
 * Spark's own runner for the language).
 */
class SparkOperationTest {

	@Test
	void everyJobButTheScriptsRunsAMainClassOfTheSparkJar() {
		for (SparkOperation operation : SparkOperation.values()) {
			if (operation == SparkOperation.SparkScript_Python || operation == SparkOperation.SparkScript_R) {
				assertTrue(operation.getSparkClassName().startsWith("org.apache.spark.deploy."), operation.getSparkClassName());
				continue;
			}
			URL runner = getClass().getClassLoader().getResource(operation.getSparkClassName().replace('.', '/') + ".class");
			assertNotNull(runner, operation + ": " + operation.getSparkClassName());
			assertTrue(runner.toString().contains("obsavo-spark3"), operation + " is not in obsavo-spark3.jar: " + runner);
		}
	}
}
