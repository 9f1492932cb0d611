package eu.obsavo;

import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ObsavoPropertyUtil {
	/**
	 * Loads a property file from the Hadoop versions resource folder.
	 * @param file property file
	 * @return the loaded properties, empty if loading failed
	 */
	private static Properties loadPropertyFile(String file) {
		Properties properties = new Properties();
		try (InputStream in = ObsavoVersion.class.getClassLoader().getResourceAsStream(ObsavoVersion.PATH_HADOOP_VERSIONS + file)) {
			// A missing resource gives a null stream. Properties.load then throws
			// NullPointerException, which is not caught here.
			properties.load(in);
		} catch (IOException e) {
			LogService.getRoot().warning("Error when loading property file: " + file);
			e.printStackTrace();
		}
		return properties;
	}


	/**
	 * Reads a property value from a property file. If key not found, then empty list is returned.
	 * @param properties loaded property file
	 * @param key property key/name
	 * @return the list of values (e.g. jar libraries) that belongs to key
	 */
	private static List<String> getPropertyAsList(Properties properties, String key) {
		List<String> values = new ArrayList<>();

		String propertyValue = properties.getProperty(key);
		if (propertyValue != null) {
			// The value is split on commas without trimming, so "a.jar, b.jar" yields "a.jar" and
			// " b.jar". Trailing empty entries are dropped, so "a.jar,b.jar," yields two entries.
			values.addAll(Arrays.asList(propertyValue.split("\\,")));
		}
		return values;
	}

	/**
	 * Reads a property value from a property file. If key not found, then empty list is returned.
	 * @param file property file
	 * @param key property key/name
	 * @return the list of values (e.g. jar libraries) that belongs to key
	 */
	public static List<String> getPropertyAsList(String file, String key) {
		return ObsavoPropertyUtil.getPropertyAsList(ObsavoPropertyUtil.loadPropertyFile(file), key);
	}

	/**
	 * Same as getPropertyAsList, but as an array. The file is loaded again on every call.
	 */
	public static String[] getPropertyAsArray(String file, String key) {
		List<String> values = getPropertyAsList(loadPropertyFile(file), key);
		return values.toArray(new String[] {});
	}
}
