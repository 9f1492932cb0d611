package eu.obsavo.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.cipher.KeyGeneratorTool;

import java.security.Key;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A connection entry and an operator's overrides of it, written as XML and read back.
 */
class ObsavoConnectionEntryXmlTest {

	private static Key key;

	@BeforeAll
	static void setUp() throws Exception {
		EntryFromConfigurationBuilderTest.hadoopVersions();
		key = KeyGeneratorTool.createSecretKey();
	}

	private static ObsavoConnectionEntry importedEntry() throws Exception {
		ObsavoConnectionEntry entry = EntryFromConfigurationBuilder.createEntry(
				List.of(EntryFromConfigurationBuilderTest.clientConfiguration().toString()), "cluster").entry;
		entry.setSparkResourceAllocationPolicy(SparkResourceAllocationPolicy.STATIC_HEURISTIC);
		entry.setSparkHeuristicAllocationPercentage(45);
		entry.addAdvancedHiveSetting(new KeyValueEnableElement("hive.exec.parallel", "true", false));
		return entry;
	}

	@Test
	void anEntryReadsBackAsWritten() throws Exception {
		ObsavoConnectionEntry entry = importedEntry();
		Document document = XMLTools.createDocumentBuilder().newDocument();
		ObsavoConnectionEntry read = new ObsavoConnectionEntry(entry.toXML(document, key), key);

		assertTrue(read.isTheSameAs(entry));
		assertEquals(SparkResourceAllocationPolicy.STATIC_HEURISTIC, read.getSparkResourceAllocationPolicy());
		assertEquals(45, read.getSparkHeuristicAllocationPercentage());
		assertEquals(entry.getAdvancedHadoopSettings(), read.getAdvancedHadoopSettings());
		assertEquals(new KeyValueEnableElement("hive.exec.parallel", "true", false), read.getAdvancedHiveSettings().get("hive.exec.parallel"));
	}

	@Test
	void overridesReadBackAndApplyToACopy() throws Exception {
		ObsavoConnectionEntry base = importedEntry();
		ObsavoConnectionEntry overridden = ObsavoConnectionEntry.copyEntry(base);
		overridden.setHiveDB("analytics");
		overridden.setSparkResourceAllocationPolicy(SparkResourceAllocationPolicy.DYNAMIC);
		overridden.getAdvancedSparkSettings().add(new KeyValueEnableElement("spark.executor.cores", "4", true));

		ObsavoConnectionEntryOverrider overrider = new ObsavoConnectionEntryOverrider(base, overridden);
		assertEquals(EnumSet.of(ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.HIVE_DB,
				ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.SPARK_RESOURCE_ALLOCATION_POLICY,
				ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.ADV_SPARK_SETTINGS), overrider.getOverriderParameters());

		Element xml = overrider.toXML(XMLTools.createDocumentBuilder().newDocument(), key);
		ObsavoConnectionEntryOverrider read = new ObsavoConnectionEntryOverrider(xml, key);
		assertTrue(read.override(base).isTheSameAs(overridden));
		// the base entry itself is left as it was
		assertEquals(SparkResourceAllocationPolicy.STATIC_HEURISTIC, base.getSparkResourceAllocationPolicy());
		assertEquals(null, base.getAdvancedSparkSettings().get("spark.executor.cores"));
		assertTrue(new ObsavoConnectionEntryOverrider().isEmpty());
	}
}
