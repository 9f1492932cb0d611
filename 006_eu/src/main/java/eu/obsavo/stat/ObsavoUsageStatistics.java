package eu.obsavo.stat;

import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.util.Collection;

/**
 * The usage events the extension records with the host's action statistics: each event is a type (one of these
 * constants, or a name built from one), a value and an argument.
 */
public enum ObsavoUsageStatistics {

	PLUGIN_START, NEW_CONNECTION, TEST, QUICK_TEST, CLUSTER_SIZE, HADOOP_VERSION, HIVE_JDBC, SECURITY, SPARK_VERSION,
	HADOOP_DATA_VIEW;

	private static final String TYPE_PREFIX = "obsavo.";

	public static void log(ObsavoUsageStatistics type, String value, String argument) {
		log(type.name(), value, argument);
	}

	public static void log(String type, String value, String argument) {
		ActionStatisticsCollector.getInstance().log(TYPE_PREFIX + type.toLowerCase(), value, argument);
	}

	/** The result of a connection test run: the status, with the entry's details and the tests run as argument. */
	public static void logTestResult(String testTypeName, String entryDetails, Collection<?> tests, Enum<?> status) {
		logTestResult(testTypeName, entryDetails, tests, status, null);
	}

	/** As above; the details name e.g. the tests that gave warnings. */
	public static void logTestResult(String testTypeName, String entryDetails, Collection<?> tests, Enum<?> status, String details) {
		log(testTypeName, status.name(), entryDetails + "|" + tests + (details == null ? "" : "|" + details));
	}

	/** A connection test run that ended with an exception: its class is logged with the test details. */
	public static void logTestException(String testTypeName, String entryDetails, Enum<?> status, Collection<?> tests, Throwable e) {
		logTestResult(testTypeName, entryDetails, tests, status, e == null ? null : e.getClass().getSimpleName());
	}
}
