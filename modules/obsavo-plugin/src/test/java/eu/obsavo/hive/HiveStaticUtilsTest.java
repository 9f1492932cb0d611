package eu.obsavo.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The naming rules for Hive tables and columns (the same as the Spark script helpers in R and Python). */
class HiveStaticUtilsTest {

	@Test
	void canonicalNames() {
		assertEquals("my_col", HiveStaticUtils.getCanonicalAttributeName("My Col"));
		assertEquals("attribute_id", HiveStaticUtils.getCanonicalAttributeName("#Id"));
		// digits only or a keyword: only "_" appended, case kept
		assertEquals("123_", HiveStaticUtils.getCanonicalAttributeName("123"));
		assertEquals("Select_", HiveStaticUtils.getCanonicalAttributeName("Select"));
		assertEquals("", HiveStaticUtils.getCanonicalAttributeName(""));
		assertEquals("obsavo_", HiveStaticUtils.getCanonicalName("Obsavo_", "Obsavo_"));

		assertTrue(HiveStaticUtils.isCanonicalTableName("sales_2024"));
		assertTrue(HiveStaticUtils.isCanonicalTableName("default.sales"));
		assertFalse(HiveStaticUtils.isCanonicalTableName("Sales"));
		assertFalse(HiveStaticUtils.isCanonicalTableName("my table"));
		assertFalse(HiveStaticUtils.isCanonicalTableName("table"));
		assertFalse(HiveStaticUtils.isCanonicalTableName("a.b.c"));
	}
}
