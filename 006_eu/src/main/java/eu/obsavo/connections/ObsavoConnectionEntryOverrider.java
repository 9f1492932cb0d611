package eu.obsavo.connections;

import com.solrevex.io.process.XMLTools;

import eu.obsavo.connections.ObsavoConnectionEntry.XMLTag;
import eu.obsavo.spark.SparkVersion;

import java.security.Key;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The settings an operator overrides in the connection it runs on: values of single fields and
 * rows of the advanced settings tables. Applied to a copy of the connection entry; stored in the
 * operator's parameter as XML with the connection entry's tags.
 */
public class ObsavoConnectionEntryOverrider {

	/** The root tag of the stored XML. */
	static final String OVERRIDE_TAG = "obsavo-connection-override";

	/** The overridable settings, each with the tag the connection entry's XML and editor use. */
	public enum ENTRY_OVERRIDE {
		HIVE_DB(XMLTag.HIVE_DB, ObsavoConnectionEntry::getHiveDB, ObsavoConnectionEntry::setHiveDB),
		SPARK_VERSION(XMLTag.SPARK_VERSION, ObsavoConnectionEntry::getSparkVersion,
				(e, v) -> e.setSparkVersion(SparkVersion.valueOf(v))),
		SPARK_USE_DEFAULT_PATH(XMLTag.SPARK_USE_DEFAULT_PATH, ENTRY_OVERRIDE::isSparkPathDefault, (e, v) -> {
			if (Boolean.parseBoolean(v)) {
				e.setSparkAssemblyJar(e.getHadoopVersion().getDefaultSparkAssemblyJarLocation());
			}
		}),
		SPARK_ASSEMBLY_JAR(XMLTag.SPARK_ASSEMBLY_JAR, ObsavoConnectionEntry::getSparkAssemblyJar, ObsavoConnectionEntry::setSparkAssemblyJar),
		SPARK_RESOURCE_ALLOCATION_POLICY(XMLTag.SPARK_RESOURCE_ALLOCATION_POLICY, ObsavoConnectionEntry::getSparkResourceAllocationPolicy,
				(e, v) -> e.setSparkResourceAllocationPolicy(SparkResourceAllocationPolicy.getFromId(v))),
		SPARK_HEURISTIC_ALLOCATION_PERCENTAGE(XMLTag.SPARK_HEURISTIC_ALLOCATION_PERCENTAGE, ObsavoConnectionEntry::getSparkHeuristicAllocationPercentage,
				(e, v) -> e.setSparkHeuristicAllocationPercentage(Integer.parseInt(v))),
		SPARK_USE_CUSTOM_PYSPARK_LOCATION(XMLTag.SPARK_USE_CUSTOM_PYSPARK_LOCATION, ObsavoConnectionEntry::isUseCustomPySparkLocation,
				(e, v) -> e.setUseCustomPySparkLocation(Boolean.parseBoolean(v))),
		SPARK_CUSTOM_PYSPARK_LOCATION(XMLTag.SPARK_CUSTOM_PYSPARK_LOCATION, ObsavoConnectionEntry::getCustomPySparkLocation, ObsavoConnectionEntry::setCustomPySparkLocation),
		SPARK_USE_CUSTOM_SPARKR_LOCATION(XMLTag.SPARK_USE_CUSTOM_SPARKR_LOCATION, ObsavoConnectionEntry::isUseCustomSparkRLocation,
				(e, v) -> e.setUseCustomSparkRLocation(Boolean.parseBoolean(v))),
		SPARK_CUSTOM_SPARKR_LOCATION(XMLTag.SPARK_CUSTOM_SPARKR_LOCATION, ObsavoConnectionEntry::getCustomSparkRLocation, ObsavoConnectionEntry::setCustomSparkRLocation),
		ADV_HADOOP_SETTINGS(XMLTag.ADV_HADOOP_SETTINGS, ObsavoConnectionEntry::getAdvancedHadoopSettings, null),
		ADV_HIVE_SETTINGS(XMLTag.ADV_HIVE_SETTINGS, ObsavoConnectionEntry::getAdvancedHiveSettings, null),
		ADV_SPARK_SETTINGS(XMLTag.ADV_SPARK_SETTINGS, ObsavoConnectionEntry::getAdvancedSparkSettings, null),
		ADV_OBSAVO_PROXY_SETTINGS(XMLTag.ADV_OBSAVO_PROXY_SETTINGS, ObsavoConnectionEntry::getAdvancedObsavoProxySettings, null);

		private final String xmlParameterTag;
		private final Function<ObsavoConnectionEntry, Object> getter;
		private final BiConsumer<ObsavoConnectionEntry, String> setter;

		ENTRY_OVERRIDE(String xmlParameterTag, Function<ObsavoConnectionEntry, Object> getter, BiConsumer<ObsavoConnectionEntry, String> setter) {
			this.xmlParameterTag = xmlParameterTag;
			this.getter = getter;
			this.setter = setter;
		}

		private static Object isSparkPathDefault(ObsavoConnectionEntry entry) {
			String jar = entry.getSparkAssemblyJar();
			return jar != null && !jar.isEmpty() && jar.equals(entry.getHadoopVersion().getDefaultSparkAssemblyJarLocation());
		}

		public String getXmlParameterTag() {
			return xmlParameterTag;
		}

		/** Whether this is an advanced settings table, overridden row by row. */
		public boolean isKVMMap() {
			return setter == null;
		}

		/** The entry's value (a {@link KeyValueEnableElement.KVEEMap} for the tables). */
		public Object getValue(ObsavoConnectionEntry entry) {
			return getter.apply(entry);
		}

		/** The entry's value as stored in XML (ids and enum names, booleans as true/false); null for tables. */
		public String getXMLValue(ObsavoConnectionEntry entry) {
			if (isKVMMap()) {
				return null;
			}
			Object value = getValue(entry);
			if (value instanceof SparkResourceAllocationPolicy) {
				return ((SparkResourceAllocationPolicy) value).getId();
			} else if (value instanceof Enum) {
				return ((Enum<?>) value).name();
			}
			return value == null ? null : String.valueOf(value);
		}

		public static Set<String> overridingXMLEntryTags() {
			return Arrays.stream(values()).map(ENTRY_OVERRIDE::getXmlParameterTag).collect(Collectors.toSet());
		}

		public static ENTRY_OVERRIDE findByXMLParameterTag(String tag) {
			return Arrays.stream(values()).filter(eo -> eo.xmlParameterTag.equals(tag)).findFirst().orElse(null);
		}
	}

	private final Map<ENTRY_OVERRIDE, String> values = new EnumMap<>(ENTRY_OVERRIDE.class);
	private final Map<ENTRY_OVERRIDE, KeyValueEnableElement.KVEEMap> tables = new EnumMap<>(ENTRY_OVERRIDE.class);

	/** Overrides nothing. */
	public ObsavoConnectionEntryOverrider() {
	}

	/**
	 * The overrides turning base into overridden: the fields whose values differ, and for each
	 * table the rows of overridden that base lacks or has otherwise.
	 */
	public ObsavoConnectionEntryOverrider(ObsavoConnectionEntry base, ObsavoConnectionEntry overridden) {
		for (ENTRY_OVERRIDE eo : ENTRY_OVERRIDE.values()) {
			if (eo.isKVMMap()) {
				KeyValueEnableElement.KVEEMap baseRows = (KeyValueEnableElement.KVEEMap) eo.getValue(base);
				KeyValueEnableElement.KVEEMap changed = new KeyValueEnableElement.KVEEMap();
				for (KeyValueEnableElement row : ((KeyValueEnableElement.KVEEMap) eo.getValue(overridden)).values()) {
					if (!row.equals(baseRows.get(row.key))) {
						changed.add(new KeyValueEnableElement(row.key, row.value, row.enabled));
					}
				}
				if (!changed.isEmpty()) {
					tables.put(eo, changed);
				}
			} else {
				String value = eo.getXMLValue(overridden);
				if (value != null && !value.equals(eo.getXMLValue(base))) {
					values.put(eo, value);
				}
			}
		}
	}

	/** Reads the overrides written by {@link #toXML(Document, Key)}; other tags are ignored. */
	public ObsavoConnectionEntryOverrider(Element element, Key key) {
		for (Element child : XMLTools.getChildElements(element)) {
			ENTRY_OVERRIDE eo = ENTRY_OVERRIDE.findByXMLParameterTag(child.getTagName());
			if (eo == null) {
				continue;
			}
			if (eo.isKVMMap()) {
				KeyValueEnableElement.KVEEMap rows = new KeyValueEnableElement.KVEEMap();
				for (Element row : XMLTools.getChildElements(child, XMLTag.KEY_VALUE_ENABLED_ELEMENT)) {
					rows.add(new KeyValueEnableElement(XMLTools.getTagContents(row, XMLTag.KEY),
							XMLTools.getTagContents(row, XMLTag.VALUE, ""),
							XMLTag.BOOLEAN_TRUE.equals(XMLTools.getTagContents(row, XMLTag.ENABLED))));
				}
				tables.put(eo, rows);
			} else {
				values.put(eo, child.getTextContent());
			}
		}
	}

	public Set<ENTRY_OVERRIDE> getOverriderParameters() {
		Set<ENTRY_OVERRIDE> parameters = new java.util.TreeSet<>(values.keySet());
		parameters.addAll(tables.keySet());
		return parameters;
	}

	public boolean isEmpty() {
		return values.isEmpty() && tables.isEmpty();
	}

	/** A copy of the entry with the overrides applied; the entry itself stays as it is. */
	public ObsavoConnectionEntry override(ObsavoConnectionEntry entry) {
		ObsavoConnectionEntry result = ObsavoConnectionEntry.copyEntry(entry);
		// the default path is applied after an overridden assembly jar, as the editor does
		values.entrySet().stream().filter(e -> e.getKey() != ENTRY_OVERRIDE.SPARK_USE_DEFAULT_PATH)
				.forEach(e -> e.getKey().setter.accept(result, e.getValue()));
		if (values.containsKey(ENTRY_OVERRIDE.SPARK_USE_DEFAULT_PATH)) {
			ENTRY_OVERRIDE.SPARK_USE_DEFAULT_PATH.setter.accept(result, values.get(ENTRY_OVERRIDE.SPARK_USE_DEFAULT_PATH));
		}
		tables.forEach((eo, rows) -> {
			KeyValueEnableElement.KVEEMap target = (KeyValueEnableElement.KVEEMap) eo.getValue(result);
			rows.values().forEach(row -> target.add(new KeyValueEnableElement(row.key, row.value, row.enabled)));
		});
		return result;
	}

	/** The overrides as an element with the connection entry's tags (nothing in it is secret). */
	public Element toXML(Document document, Key key) {
		Element element = document.createElement(OVERRIDE_TAG);
		values.forEach((eo, value) -> XMLTools.setTagContents(element, eo.getXmlParameterTag(), value));
		tables.forEach((eo, rows) -> {
			Element table = XMLTools.addTag(element, eo.getXmlParameterTag());
			for (KeyValueEnableElement row : rows.values()) {
				Element e = XMLTools.addTag(table, XMLTag.KEY_VALUE_ENABLED_ELEMENT);
				XMLTools.setTagContents(e, XMLTag.KEY, row.key);
				XMLTools.setTagContents(e, XMLTag.VALUE, row.value);
				XMLTools.setTagContents(e, XMLTag.ENABLED, row.enabled ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);
			}
		});
		return element;
	}
}
