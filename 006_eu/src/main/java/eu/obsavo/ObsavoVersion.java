package eu.obsavo;

import com.solrevex.tools.LogService;

import java.io.InputStream;
import java.util.Properties;

/**
* Class with methods for accessing the Obsavo version property file.
*/
public class ObsavoVersion {

/**
 * Volatile is required for the double-checked locking below, so other threads see a fully loaded
 * Properties object.
 */
private static volatile Properties obsavoVersionProperties = null;
private static Object obsavoVersionPropertiesLock  = new Object();

/**
 * The trailing slash is needed because ObsavoPropertyUtil appends the file name directly to this
 * prefix.
 */
public static final String PATH_HADOOP_VERSIONS = "eu/obsavo/hadoopversions/";
public static final String PATH_OBSAVO_VERSION = "eu/obsavo/obsavo.properties";

/**
 * Key of the Obsavo version property.
 */
public static final String PROPERTY_KEY_OBSAVO_VERSION = "obsavo.version";

/**
 * Key of the Hive jar version property.
 */
public static final String PROPERTY_KEY_HIVE_JAR_VERSION = "hive.jar.version";

/**
 * Default value of undefined JobHistory port.
 */
public static final int DEFAULT_UNDEFINED_JOBHISTOY_PORT = 10020;

/**
 * Retrieves 'property' by 'key' from "eu/obsavo/obsavo.properties".
 *
 * @param key
 *            Key of property
 * @return Requested property
 */
private static String getObsavoVersionProperty(final String key) {
	if (obsavoVersionProperties == null) {
		synchronized (obsavoVersionPropertiesLock ) {
			if (obsavoVersionProperties == null) {
				try {
					// Loading into a local and publishing only after load completes means no
					// thread sees a half-filled object.
					Properties props = new Properties();
					try (InputStream in = ObsavoVersion.class.getClassLoader().getResourceAsStream(PATH_OBSAVO_VERSION)) {
						props.load(in);
					}
					ObsavoVersion.obsavoVersionProperties = props;
				} catch (Exception e) {
					// On failure the field stays null: each later call retries the load, and
					// getProperty below throws NullPointerException.
					LogService.getRoot().warning("Cannot load obsavo version properties from " + PATH_OBSAVO_VERSION);
				}
			}
		}
	}
	// Returns null for an absent key.
	return ObsavoVersion.obsavoVersionProperties.getProperty(key);
}

public static String getHiveJarVersion() {
	return getObsavoVersionProperty(PROPERTY_KEY_HIVE_JAR_VERSION);
}

public static String getObsavoVersion() {
	return getObsavoVersionProperty(PROPERTY_KEY_OBSAVO_VERSION);
}

public static boolean isSnapshotVersion(){
		String obsavoVersion = getObsavoVersion();

		// This is a case-insensitive match, so "9.10.0-SNAPSHOT" gives true. It throws
		// NullPointerException if the version key is absent.
		return obsavoVersion.toLowerCase().contains("snapshot");
}
}
