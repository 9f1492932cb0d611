/*
 * Tests build an entry from the shared client configuration fixture, then change its Spark policy
 * and percentage and add a disabled Hive setting. The entry is then written as XML and read back
 * in four ways: on its own with a generated key, and as a list through the on-site connection
 * service with the user's key. It also goes through the editor model, and through an overrider
 * that holds only the differences between a base and a changed copy. setUp reuses
 * EntryFromConfigurationBuilderTest's version setup so that createEntry finds its Hadoop version.
 */
package eu.obsavo.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.cipher.KeyGeneratorTool;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.tabs.TabKey;
import eu.obsavo.connections.service.ObsavoOnSiteConnectionService;

import java.nio.file.Path;
import java.security.Key;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A connection entry and an operator's overrides of it, written as XML and read back.
 */
class ObsavoConnectionEntryXmlTest {

	/**
	 * A single key, created once in setUp and shared by all tests; writing and reading with the
	 * same key is what lets the values read back.
	 */
	private static Key key;

	@BeforeAll
	static void setUp() throws Exception {
		EntryFromConfigurationBuilderTest.hadoopVersions();
		key = KeyGeneratorTool.createSecretKey();
	}

	private static ObsavoConnectionEntry importedEntry() throws Exception {
		ObsavoConnectionEntry entry = EntryFromConfigurationBuilder.createEntry(
				List.of(EntryFromConfigurationBuilderTest.clientConfiguration().toString()), "cluster").entry;
		// These changes set fields the import alone leaves at their defaults (a non-default
		// policy, percentage 45, and a Hive setting with false as its third argument), so their
		// round trip is checked as well.
		entry.setSparkResourceAllocationPolicy(SparkResourceAllocationPolicy.STATIC_HEURISTIC);
		entry.setSparkHeuristicAllocationPercentage(45);
		entry.addAdvancedHiveSetting(new KeyValueEnableElement("hive.exec.parallel", "true", false));
		return entry;
	}

	@Test
	void anEntryReadsBackAsWritten() throws Exception {
		ObsavoConnectionEntry entry = importedEntry();
		Document document = XMLTools.createDocumentBuilder().newDocument();
		// The constructor taking an element and a key reads what toXML wrote with that same key.
		ObsavoConnectionEntry read = new ObsavoConnectionEntry(entry.toXML(document, key), key);

		assertTrue(read.isTheSameAs(entry));
		assertEquals(SparkResourceAllocationPolicy.STATIC_HEURISTIC, read.getSparkResourceAllocationPolicy());
		assertEquals(45, read.getSparkHeuristicAllocationPercentage());
		assertEquals(entry.getAdvancedHadoopSettings(), read.getAdvancedHadoopSettings());
		assertEquals(new KeyValueEnableElement("hive.exec.parallel", "true", false), read.getAdvancedHiveSettings().get("hive.exec.parallel"));
	}

	/** The connections file holds no key beside the entries: they read back with the user's key. */
	@Test
	void theConnectionsFileReadsBackWithTheUsersKeyItDoesNotHold(@TempDir Path configDir) throws Exception {
		// setProperty returns the previous value; the finally block restores it, or clears the
		// property if there was none, so later tests see the property unchanged.
		String configDirBefore = System.setProperty(ParameterService.PROPERTY_CONFIG_DIR, configDir.toString());
		try {
			ObsavoConnectionEntry entry = importedEntry();
			Element entries = ObsavoOnSiteConnectionService.toXML(List.of(entry), ObsavoTools.getUserKey()).getDocumentElement();
			assertFalse(entries.hasAttribute("key"));
			// parseEntries is given only the element and no key, so the entries read back only if
			// the user key is found again under the same config directory.
			assertTrue(ObsavoOnSiteConnectionService.parseEntries(entries).iterator().next().isTheSameAs(entry));
		} finally {
			if (configDirBefore == null) {
				System.clearProperty(ParameterService.PROPERTY_CONFIG_DIR);
			} else {
				System.setProperty(ParameterService.PROPERTY_CONFIG_DIR, configDirBefore);
			}
		}
	}

	/** The XML editor applies an entry to a model that shows one already: its advanced settings replace the rows. */
	@Test
	void anEntryReadIntoTheEditorAgainKeepsEachAdvancedSettingOnce() throws Exception {
		ObsavoConnectionEntry entry = importedEntry();
		ConnectionEditorModel model = new ConnectionEditorModel(entry, Set.of());
		// The entry is applied twice to a model that was already built from it, so appending
		// instead of replacing would leave more rows than the entry has Hive settings.
		model.updateConnectionFromConnectionEntry(entry);
		model.updateConnectionFromConnectionEntry(entry);
		assertEquals(entry.getAdvancedHiveSettings().values().size(), model.getTab(TabKey.HIVE).getAdvancedParameterTableModel().getRowCount());
	}

	@Test
	void overridesReadBackAndApplyToACopy() throws Exception {
		ObsavoConnectionEntry base = importedEntry();
		// copyEntry gives a separate entry, so the changes below leave base as it was, which the
		// last assertions check.
		ObsavoConnectionEntry overridden = ObsavoConnectionEntry.copyEntry(base);
		overridden.setHiveDB("analytics");
		overridden.setSparkResourceAllocationPolicy(SparkResourceAllocationPolicy.DYNAMIC);
		overridden.getAdvancedSparkSettings().add(new KeyValueEnableElement("spark.executor.cores", "4", true));

		// Built from the base and the changed copy, the overrider must record just the three
		// fields changed above, as the expected set states.
		ObsavoConnectionEntryOverrider overrider = new ObsavoConnectionEntryOverrider(base, overridden);
		assertEquals(EnumSet.of(ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.HIVE_DB,
				ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.SPARK_RESOURCE_ALLOCATION_POLICY,
				ObsavoConnectionEntryOverrider.ENTRY_OVERRIDE.ADV_SPARK_SETTINGS), overrider.getOverriderParameters());

		Element xml = overrider.toXML(XMLTools.createDocumentBuilder().newDocument(), key);
		// Reading back needs the same key as toXML; applying the overrides read back to the base
		// must give an entry equal to the changed copy.
		ObsavoConnectionEntryOverrider read = new ObsavoConnectionEntryOverrider(xml, key);
		assertTrue(read.override(base).isTheSameAs(overridden));
		// the base entry itself is left as it was
		assertEquals(SparkResourceAllocationPolicy.STATIC_HEURISTIC, base.getSparkResourceAllocationPolicy());
		assertEquals(null, base.getAdvancedSparkSettings().get("spark.executor.cores"));
		// An overrider built with no arguments has no overrides.
		assertTrue(new ObsavoConnectionEntryOverrider().isEmpty());
	}
}
