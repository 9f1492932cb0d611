package eu.obsavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.tools.Ontology;

import java.time.Duration;
import java.util.Set;

import org.junit.jupiter.api.Test;

import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;

class ObsavoToolsTest {

	/** Numbers written into HiveQL: plain decimal notation whatever the locale, no exponent. */
	@Test
	void hiveNumberLiterals() {
		assertEquals("0.5", ObsavoTools.formatHiveDouble(0.5));
		assertEquals("0.00001", ObsavoTools.formatHiveDouble(1e-5));
		assertEquals("12000000000.0", ObsavoTools.formatHiveDouble(1.2e10));
		assertEquals("-3.0", ObsavoTools.formatHiveDouble(-3));
		assertEquals("CAST('NaN' AS DOUBLE)", ObsavoTools.formatHiveDouble(Double.NaN));
		assertEquals("CAST('-Infinity' AS DOUBLE)", ObsavoTools.formatHiveDouble(Double.NEGATIVE_INFINITY));
		assertEquals("3", ObsavoTools.formatHiveInteger(2.5));
		assertEquals("-2", ObsavoTools.formatHiveInteger(-2.4));
	}

	/** Temporary tables are recognised by name, and their age is read from the name. */
	@Test
	void temporaryTableNames() {
		long now = System.currentTimeMillis();
		String old = "obsavo_tmp_" + (now - Duration.ofDays(3).toMillis()) + "_ab12cd3";
		String fresh = "obsavo_tmp_" + now + "_x9y8z7w";
		assertTrue(ObsavoTools.isTemporaryTableByName(old));
		assertFalse(ObsavoTools.isTemporaryTableByName("obsavo_sales"));
		assertFalse(ObsavoTools.isTemporaryTableByName("obsavo_tmp_123_ab12cd3"));
		assertEquals(Set.of(old), ObsavoTools.getTempFilesOrTablesOlderThan(Duration.ofDays(1), Set.of(old, fresh, "sales")));
		// temporary HDFS folders and upload files are named with it; their patterns must know them
		assertTrue(TempHDFSDirectory.USER_DIRECTORY_PATTERN.matcher(TempHDFSDirectory.USER_DIRECTORY_PREFIX + ObsavoTools.getRandomString()).matches());
	}

	/** Aliases don't collide with attribute names; result arrays of Hive come back unescaped. */
	@Test
	void aliasesAndArrays() {
		Attributes attributes = new SimpleAttributes();
		attributes.add(new AttributeRole(AttributeFactory.createAttribute("rn", Ontology.INTEGER)));
		assertEquals("RN1", ObsavoTools.newUniqueAlias("RN", attributes));
		assertEquals("cnt", ObsavoTools.newUniqueAlias("cnt", attributes));
		assertArrayEquals(new String[]{"a", "b\"c", "d,e"}, ObsavoTools.splitEscapedStringArray("\"a\",\"b\\\"c\",\"d,e\""));
		// a numerical array (the confidences of score_naive_bayes) has no quotes
		assertArrayEquals(new String[]{"0.5", "1.0E-3"}, ObsavoTools.splitEscapedStringArray("0.5,1.0E-3"));
	}
}
