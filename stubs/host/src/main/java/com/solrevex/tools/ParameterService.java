// Stand-in for the host application: the host's settings (preferences) store.
// Values set here are kept in memory; saveParameters() writes them to solrevex.properties in the host
// config dir (system property "solrevex.config.dir", default ~/.solrevex), which init() reads back.
// A key with no stored value falls back to the system property of the same name.
package com.solrevex.tools;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

public final class ParameterService {

	public static final String PROPERTY_CONFIG_DIR = "solrevex.config.dir";

	private static final Properties PARAMETERS = new Properties();
	private static boolean initialized;

	private ParameterService() {}

	/** The host's config dir (created on demand by saveParameters). */
	/** The user's configuration directory (created on first use, as the host does at its start). */
	public static File getUserConfigDir() {
		File dir = new File(System.getProperty(PROPERTY_CONFIG_DIR, System.getProperty("user.home") + File.separator + ".solrevex"));
		dir.mkdirs();
		return dir;
	}

	private static File getParametersFile() {
		return new File(getUserConfigDir(), "solrevex.properties");
	}

	/** Reads the saved settings; values set before keep priority. Runs once. */
	public static synchronized void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		File file = getParametersFile();
		if (file.isFile()) {
			Properties saved = new Properties();
			try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				saved.load(in);
			} catch (IOException e) {
				LogService.getRoot().log(Level.WARNING, "Cannot read settings " + file + ": " + e, e);
			}
			for (String key : saved.stringPropertyNames()) {
				PARAMETERS.putIfAbsent(key, saved.getProperty(key));
			}
		}
	}

	/** The stored value, else the system property of that name, else null. */
	public static synchronized String getParameterValue(String key) {
		init();
		String value = PARAMETERS.getProperty(key);
		return value != null ? value : System.getProperty(key);
	}

	/** Stores the value (null removes it). */
	public static synchronized void setParameterValue(String key, String value) {
		init();
		if (value == null) {
			PARAMETERS.remove(key);
		} else {
			PARAMETERS.setProperty(key, value);
		}
	}

	/** The keys with a stored value and the "solrevex." system properties, sorted. */
	public static synchronized Set<String> getParameterKeys() {
		init();
		Set<String> keys = new TreeSet<>(PARAMETERS.stringPropertyNames());
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("solrevex.")) {
				keys.add(key);
			}
		}
		return keys;
	}

	/** Writes the stored values to the settings file in the config dir. */
	public static synchronized void saveParameters() {
		init();
		File file = getParametersFile();
		try {
			Files.createDirectories(file.getParentFile().toPath());
			try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				PARAMETERS.store(out, "host settings");
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot write settings " + file + ": " + e, e);
		}
	}
}
