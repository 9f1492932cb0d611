package eu.obsavo.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Memory sizes as Spark's settings write them, read by the connection's resource estimates.
 */
class ConfigurationMapBuilderTest {

	@Test
	void memorySizesAreReadAsSparkWritesThem() {
		ConfigurationMapBuilder.ConfigurationMap conf = new ConfigurationMapBuilder.ConfigurationMap();
		conf.set("a", "512m");
		conf.set("b", "2g");
		conf.set("c", "1024");
		conf.set("d", "100b");
		conf.set("e", " 3GB ");
		conf.set("f", "64k");
		long mib = 1024L * 1024;
		assertEquals(512 * mib, conf.getMemoryAsBytes("a", 0));
		assertEquals(2048 * mib, conf.getMemoryAsBytes("b", 0));
		// a number without unit counts as MiB, as for spark.driver.memory
		assertEquals(1024 * mib, conf.getMemoryAsBytes("c", 0));
		assertEquals(100, conf.getMemoryAsBytes("d", 0));
		assertEquals(3072 * mib, conf.getMemoryAsBytes("e", 0));
		assertEquals(64 * 1024, conf.getMemoryAsBytes("f", 0));
		assertEquals(7, conf.getMemoryAsBytes("missing", 7));
	}
}
