package eu.obsavo.connections;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a cluster's client configuration files (Hadoop *-site.xml files, spark-defaults.conf,
 * .properties files) into a {@link FinalizedConfigurationMapWithLocation}, which records for each
 * property the file it was read from. As in Hadoop, a property marked final in one file is not
 * changed by a later file.
 */
public class ConfigurationMapBuilder {

	/**
	 * Reads every entry of the archive whose path matches the pattern (the whole path, as a
	 * regular expression).
	 */
	public void addProperties(ArchiveInputStream<?> archive, FinalizedConfigurationMapWithLocation conf, String pattern) throws IOException {
		Pattern entryPattern = Pattern.compile(pattern);
		ArchiveEntry entry;
		while ((entry = archive.getNextEntry()) != null) {
			if (!entry.isDirectory() && entryPattern.matcher(entry.getName()).matches()) {
				addProperties(new ByteArrayInputStream(archive.readAllBytes()), conf, entry.getName());
			}
		}
	}

	/**
	 * Reads one configuration file; its format follows its name (.xml: Hadoop configuration,
	 * .conf: Spark's "key value" lines, anything else: Java properties).
	 */
	public void addProperties(InputStream in, FinalizedConfigurationMapWithLocation conf, String location) throws IOException {
		String name = location.toLowerCase(Locale.ROOT);
		if (name.endsWith(".xml")) {
			addXmlProperties(in, conf, location);
		} else if (name.endsWith(".conf")) {
			String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			for (String line : text.split("\\R")) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#")) {
					continue;
				}
				String[] keyValue = trimmed.split("[\\s=]+", 2);
				conf.put(keyValue[0], new ValueOrigin(keyValue.length > 1 ? keyValue[1].trim() : "", location));
			}
		} else {
			Properties properties = new Properties();
			properties.load(new StringReader(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)));
			for (String key : properties.stringPropertyNames()) {
				conf.put(key, new ValueOrigin(properties.getProperty(key), location));
			}
		}
	}

	private static void addXmlProperties(InputStream in, FinalizedConfigurationMapWithLocation conf, String location) throws IOException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot parse configuration file " + location + ": " + e.getMessage(), e);
		}
		NodeList properties = document.getDocumentElement().getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			String key = childText(property, "name");
			if (key == null) {
				continue;
			}
			String value = childText(property, "value");
			conf.put(key.trim(), new ValueOrigin(value == null ? "" : value.trim(), location), "true".equals(childText(property, "final")));
		}
	}

	private static String childText(Element element, String tag) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tag.equals(child.getNodeName())) {
				return child.getTextContent();
			}
		}
		return null;
	}

	/** A property's value and the file it was read from. */
	public static class ValueOrigin {

		public final String value;
		public final String location;

		public ValueOrigin(String value, String location) {
			this.value = value;
			this.location = location;
		}

		@Override
		public String toString() {
			return value + " (" + location + ")";
		}
	}

	/**
	 * The properties read so far, each with its origin; a later file overrides a value unless it
	 * was marked final. Values that a later file changed are remembered as overridden.
	 */
	public static class FinalizedConfigurationMapWithLocation {

		private final Map<String, ValueOrigin> values = new LinkedHashMap<>();
		private final Set<String> finalKeys = new HashSet<>();
		private final Map<String, List<ValueOrigin>> overridden = new LinkedHashMap<>();

		public void put(String key, ValueOrigin origin) {
			put(key, origin, false);
		}

		public void put(String key, ValueOrigin origin, boolean isFinal) {
			ValueOrigin previous = values.get(key);
			if (previous != null && finalKeys.contains(key)) {
				if (!previous.value.equals(origin.value)) {
					overridden.computeIfAbsent(key, k -> new ArrayList<>()).add(origin);
				}
				return;
			}
			if (previous != null && !previous.value.equals(origin.value)) {
				overridden.computeIfAbsent(key, k -> new ArrayList<>()).add(previous);
			}
			values.put(key, origin);
			if (isFinal) {
				finalKeys.add(key);
			}
		}

		public ValueOrigin get(String key) {
			return values.get(key);
		}

		/** The properties that had different values in several files, with the values not used. */
		public Map<String, List<ValueOrigin>> getConflicts() {
			return overridden;
		}

		public ConfigurationMap createConfigurationMap() {
			ConfigurationMap map = new ConfigurationMap();
			values.forEach((key, origin) -> map.put(key, origin.value));
			return map;
		}
	}

	/** Configuration properties by name, read the way Hadoop's and Spark's configurations read them. */
	public static class ConfigurationMap extends HashMap<String, String> {

		private static final long serialVersionUID = 1L;

		public void set(String key, String value) {
			put(key, value);
		}

		public String get(String key, String defaultValue) {
			String value = get(key);
			return value == null ? defaultValue : value;
		}

		public boolean getBoolean(String key, boolean defaultValue) {
			String value = get(key);
			return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
		}

		public int getInt(String key, int defaultValue) {
			String value = get(key);
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}

		public long getLong(String key, long defaultValue) {
			String value = get(key);
			return value == null ? defaultValue : Long.parseLong(value.trim());
		}

		/**
		 * A memory size as Spark writes it ("512m", "2g", "1024k"; a plain number counts as MiB,
		 * as Spark reads its memory settings), in bytes.
		 */
		public long getMemoryAsBytes(String key, long defaultValue) {
			String value = get(key);
			if (value == null || value.trim().isEmpty()) {
				return defaultValue;
			}
			String v = value.trim().toLowerCase(Locale.ROOT);
			if (v.endsWith("b")) {
				v = v.substring(0, v.length() - 1);
				if (Character.isDigit(v.charAt(v.length() - 1))) {
					return Long.parseLong(v);
				}
			}
			long unit = 1024L * 1024;
			char last = v.charAt(v.length() - 1);
			switch (last) {
				case 'k':
					unit = 1024L;
					break;
				case 'm':
					unit = 1024L * 1024;
					break;
				case 'g':
					unit = 1024L * 1024 * 1024;
					break;
				case 't':
					unit = 1024L * 1024 * 1024 * 1024;
					break;
				default:
					return Long.parseLong(v) * unit;
			}
			return Long.parseLong(v.substring(0, v.length() - 1).trim()) * unit;
		}
	}
}
