package eu.obsavo.connections.service.test.integration;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The Spark connection test's verdict on what the count job wrote ("count;version").
 */
class TestSparkOutputTest {

	@Test
	void passesOnlyWhenTheJobCountedTheUploadedLines() {
		long lines = TestUpload.TEST_DATA.split("\n").length;
		assertNull(TestSpark.checkCountOutput(lines + ";3.5.1\n", lines));
		assertNotNull(TestSpark.checkCountOutput((lines - 1) + ";3.5.1", lines));
		// the job writes its exception instead when it fails
		assertNotNull(TestSpark.checkCountOutput("org.apache.spark.SparkException: Job aborted", lines));
		assertNotNull(TestSpark.checkCountOutput(null, lines));
	}
}
