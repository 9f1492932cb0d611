package eu.obsavo;

import com.solrevex.tools.LogService;

import eu.obsavo.context.ObsavoHiveContext;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.spark.ScriptLibServiceHolder;
import eu.obsavo.spark.script.SparkScriptLibService;
import eu.obsavo.tools.ObsavoInitTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.logging.Level;

/**
 * Start and end of the extension's resources over the host's session: the local temporary directory and the
 * pooled Hive statements.
 */
public final class ObsavoLifecycleHandler {

	private ObsavoLifecycleHandler() {
	}

	/**
	 * Called when the plug-in starts: creates the temporary directory (and cleans up what earlier sessions left)
	 * and registers the Hive JDBC drivers, the Hadoop versions of eu/obsavo/hadoopversions and the Spark script
	 * libraries named there.
	 */
	public static void init() {
		LogService.getRoot().log(Level.FINE, "Obsavo temporary directory: " + TempDir.INSTANCE.getPath());
		ObsavoHiveContext.initJDBCVersions();
		try (InputStream scriptLibraries = ObsavoLifecycleHandler.class.getClassLoader()
				.getResourceAsStream(SparkScriptLibService.DEFAULT_SOURCE_LOCATION)) {
			ObsavoInitTools.establishHadoopVersions();
			ScriptLibServiceHolder.INSTANCE.establishSparkScriptLibService(new SparkScriptLibService(scriptLibraries));
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot register the Hadoop versions and the Spark script libraries", e);
		}
	}

	/**
	 * Called when the host shuts down, before the JVM ends: waits for the cleaning threads (the temporary tables
	 * and HDFS directories a Nest drops in the background when it ends, threads named with
	 * ObsavoConf.CLEANING_THREAD_PREFIX), then closes the Hive statement pools they use. The temporary directory
	 * holds the jars the plug-in's class loaders, and the libraries' own JVM shutdown hooks, still read: it is
	 * marked at exit and removed by the next start (TempDir).
	 */
	public static void releaseObsavoResources() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith(ObsavoConf.CLEANING_THREAD_PREFIX)) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		HiveHandler.closeStatementPools();
	}
}
