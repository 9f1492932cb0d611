/*
 * Builds connection-test failures whose message is looked up in the GUI resource bundle, using a
 * key and arguments derived from an ErrorType and the HadoopContext under test. Each ErrorType
 * maps to a key suffix in a static table; getI18nKey joins that suffix to a fixed base. The
 * private static getI18nArgs picks the placeholder values for each type from the context's
 * connection entry and Hadoop settings. The constructors call these static helpers before any
 * field is set, then store the context and type. getMessageLabel later renders the stored message,
 * the cause and the optional test type as an HTML fragment.
 */
package eu.obsavo.exception;

import static eu.obsavo.exception.ConnectionException.ErrorType.*;

import com.google.common.base.Strings;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.I18N;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.connections.service.test.connection.TestJavaVersion;
import eu.obsavo.datahandler.HadoopContext;

import java.util.HashMap;
import java.util.Map;

/**
 * An exception that can occur during testing of a connection.
 *
 */
public class ConnectionException extends OperatorException {

	private static final long serialVersionUID = 34534863324L;
	

	/**
	 * Types of error that can occur during connection testing.
	 * 
	 *
	 */
	public enum ErrorType {
		/**
		 * The declared order carries no meaning here; each constant is resolved only through the
		 * I18NKEYS table and the switch in getI18nArgs.
		 */
		DNS, HIVE, HDFS, OBSAVO_JAR, HIVE_JAR, RM_LIB_JAR, MAPREDUCE, HDFS_UPLOAD, HIVE_IMPORT, HIVE_QUERY, HIVE_UDF_QUERY, HIVE_UDAF_QUERY, PIG, KERBEROS_ERROR, UNKNOWN,
		HIVE_TIMEOUT, HDFS_TIMEOUT, OBSAVO_JAR_TIMEOUT, HIVE_JAR_TIMEOUT, RM_LIB_JAR_TIMEOUT, MR_TIMEOUT, HDFS_UPLOAD_TIMEOUT, HIVE_IMPORT_TIMEOUT, HIVE_QUERY_TIMEOUT, HIVE_UDF_QUERY_TIMEOUT, HIVE_UDAF_QUERY_TIMEOUT, PIG_TIMEOUT,
		HDFS_TEMP_PERMISSION, HDFS_STAGING_PERMISSION, SPARK_STAGING_PERMISSION, CLOUD, REQ_SETTING, SECURITY_PRINCIPAL, SECURITY_KERBEROS, SECURITY_KDC, 
		SPARK_ASSEMBLY_NOT_FOUND, SPARK_ASSEMBLY_TIMEOUT, SPARK_TIMEOUT, SPARK_JOB, SPARK_VERSION, NAMENODE_NETWORK, NAMENODE_NETWORK_TIMEOUT,
		YARN_SERVICES_NETWORK, YARN_SERVICES_NETWORK_TIMEOUT, HIVE_LOAD, HIVE_LOAD_TIMEOUT, HIVE_EXPORT, HIVE_EXPORT_TIMEOUT, HIVE_JOB_KILL, HIVE_JOB_KILL_TIMEOUT, 
		DISTRIBUTED_CACHE, DISTRIBUTED_CACHE_TIMEOUT, DATANODE_NETWORK, DATANODE_NETWORK_TIMEOUT, NO_ACTIVE_NODES, CREATE_PERMANENT_UDFS, JAVA_VERSION_ERROR, NO_AVAILABLE_CONNECTION_TIMEOUT,
		OBSAVO_PROXY, AUTHENTICATION, CLUSTER_REPORT, OBSAVO_PROXY_CHANNEL, OBSAVO_PROXY_CHANNEL_TIMEOUT, OBSAVO_PROXY_APP_SERVER, OBSAVO_PROXY_APP_SERVER_TIMEOUT,
		PROXY_SOCKS5_CONNECT, PROXY_SOCKS5_CONNECT_TIMEOUT
	}

	/**
	 * Service names passed as message arguments for MapReduce, cluster report, no-active-node and
	 * webapp-related errors.
	 */
	public static final String RESOURCEMANAGER_SERVICE = "ResourceManager";
	public static final String NODEMANAGER_SERVICE = "NodeManager";

	/**
	 * Prefix shared by every message key; the per-type suffix from I18NKEYS and the ".label"
	 * ending are appended in getI18nKey.
	 */
	private static final String I18NKEYBASE = "gui.dialog.manage_obsavo_connections.status";


	/**
	 * Filled once by the static block below and only read afterwards. Timeout variants use
	 * suffixes under "timeout.", so a type and its timeout get sibling keys such as "hive_load"
	 * and "timeout.hive_load".
	 */
	private static final Map<ErrorType, String> I18NKEYS = new HashMap<>();
	static {
		I18NKEYS.put(DNS,                      "dns_error");
		I18NKEYS.put(HIVE,                     "hive_error");
		I18NKEYS.put(HDFS,                     "hdfs_error");
		I18NKEYS.put(OBSAVO_JAR,               "radoopjar_error");
		I18NKEYS.put(HIVE_JAR,                 "hivejar_error");
		I18NKEYS.put(RM_LIB_JAR,               "rmlibjar_error");
		I18NKEYS.put(MAPREDUCE,                "mapreduce_error");
		I18NKEYS.put(HDFS_UPLOAD,              "hdfs_upload_error");
		I18NKEYS.put(HIVE_IMPORT,              "hive_import_error");
		I18NKEYS.put(HIVE_QUERY,               "hive_query_error");
		I18NKEYS.put(HIVE_UDF_QUERY,           "hive_udf_query_error");
		I18NKEYS.put(HIVE_UDAF_QUERY,          "hive_udaf_query_error");
		I18NKEYS.put(PIG,                      "pig_error");
		I18NKEYS.put(KERBEROS_ERROR,           "kerberos_error");
		I18NKEYS.put(UNKNOWN,                  "unknown_error");
		I18NKEYS.put(HIVE_TIMEOUT,             "timeout.hive");
		I18NKEYS.put(HDFS_TIMEOUT,             "timeout.hdfs");
		I18NKEYS.put(OBSAVO_JAR_TIMEOUT,       "timeout.radoopjar");
		I18NKEYS.put(HIVE_JAR_TIMEOUT,         "timeout.hivejar");
		I18NKEYS.put(RM_LIB_JAR_TIMEOUT,       "timeout.rmlibjar");
		I18NKEYS.put(MR_TIMEOUT,               "timeout.mapreduce");
		I18NKEYS.put(HDFS_UPLOAD_TIMEOUT,      "timeout.hdfs_upload");
		I18NKEYS.put(HIVE_IMPORT_TIMEOUT,      "timeout.hive_import");
		I18NKEYS.put(HIVE_QUERY_TIMEOUT,       "timeout.hive_query");
		I18NKEYS.put(HIVE_UDF_QUERY_TIMEOUT,   "timeout.hive_udf_query");
		I18NKEYS.put(HIVE_UDAF_QUERY_TIMEOUT,  "timeout.hive_udaf_query");
		I18NKEYS.put(PIG_TIMEOUT,              "timeout.pig");
		I18NKEYS.put(HDFS_TEMP_PERMISSION,     "hdfs_error_permission_temp");
		I18NKEYS.put(HDFS_STAGING_PERMISSION,  "hdfs_error_permission_staging");
		I18NKEYS.put(SPARK_STAGING_PERMISSION, "spark_error_permission_staging");
		I18NKEYS.put(CLOUD,                    "cloud_error");
		I18NKEYS.put(REQ_SETTING,              "req_setting");
		I18NKEYS.put(SECURITY_PRINCIPAL,       "security_principal"); 	
	    I18NKEYS.put(SECURITY_KERBEROS,        "security_kerberos");
	    I18NKEYS.put(SPARK_ASSEMBLY_NOT_FOUND, "spark.assembly");
	    I18NKEYS.put(SPARK_ASSEMBLY_TIMEOUT,   "timeout.spark.assembly");
	    I18NKEYS.put(SPARK_TIMEOUT,            "timeout.spark");
	    I18NKEYS.put(SPARK_JOB,                "spark.job");
	    I18NKEYS.put(SPARK_VERSION,            "spark.version");	  
	    I18NKEYS.put(NAMENODE_NETWORK,         "network.namenode");
	    I18NKEYS.put(NAMENODE_NETWORK_TIMEOUT, "timeout.network.namenode");
	    I18NKEYS.put(YARN_SERVICES_NETWORK,         "network.yarnservices");
	    I18NKEYS.put(YARN_SERVICES_NETWORK_TIMEOUT, "timeout.network.yarnservices");
	    I18NKEYS.put(HIVE_LOAD,                "hive_load");
	    I18NKEYS.put(HIVE_LOAD_TIMEOUT,        "timeout.hive_load");
	    I18NKEYS.put(HIVE_EXPORT,              "hive_export");
	    I18NKEYS.put(HIVE_EXPORT_TIMEOUT,      "timeout.hive_export");
	    I18NKEYS.put(HIVE_JOB_KILL,            "job_kill");
	    I18NKEYS.put(HIVE_JOB_KILL_TIMEOUT,    "timeout.job_kill");
	    I18NKEYS.put(DISTRIBUTED_CACHE,        "distributed_cache");
	    I18NKEYS.put(DISTRIBUTED_CACHE_TIMEOUT,"timeout.distributed_cache");
	    I18NKEYS.put(DATANODE_NETWORK,         "network.datanode");
	    I18NKEYS.put(DATANODE_NETWORK_TIMEOUT, "timeout.network.datanode");  
    	I18NKEYS.put(NO_ACTIVE_NODES,          "no_active_nodes");
    	I18NKEYS.put(CREATE_PERMANENT_UDFS,    "create_permanent_udfs");
    	I18NKEYS.put(JAVA_VERSION_ERROR,       "java_version_error");
    	I18NKEYS.put(NO_AVAILABLE_CONNECTION_TIMEOUT, "timeout.no_available_connection");
    	I18NKEYS.put(OBSAVO_PROXY,             "obsavo_proxy");
    	I18NKEYS.put(AUTHENTICATION,     "authentication");
    	I18NKEYS.put(CLUSTER_REPORT,     "cluster_report");
    	 
    	I18NKEYS.put(OBSAVO_PROXY_CHANNEL,              "obsavo_proxy_channel");
    	I18NKEYS.put(OBSAVO_PROXY_CHANNEL_TIMEOUT,      "timeout.obsavo_proxy_channel");
    	I18NKEYS.put(SECURITY_KDC,                      "security_kdc");
    	I18NKEYS.put(OBSAVO_PROXY_APP_SERVER,           "obsavo_proxy_app_server");
    	I18NKEYS.put(OBSAVO_PROXY_APP_SERVER_TIMEOUT,   "timeout.obsavo_proxy_app_server");
    	I18NKEYS.put(PROXY_SOCKS5_CONNECT,              "proxy_socks5_connect");
    	I18NKEYS.put(PROXY_SOCKS5_CONNECT_TIMEOUT,      "timeout.proxy_socks5_connect");
	}

	/**
	 * The error type.
	 */
	private ErrorType errorType;

	/**
	 * Type of the test, which produced the error.
	 */
	private ObsavoTestType testType = null;

	
	/**
	 * May be null if a constructor was given a null type; such an instance cannot be built through
	 * the two bundle-based constructors, which switch on the type.
	 */
	public ErrorType getErrorType() {
		return errorType;
	}

	/**
	 * Sets the type of the test that produced the error.
	 * 
	 * @param testType
	 */
	public void setTestType(ObsavoTestType testType) {
		this.testType = testType;
	}

	/**
	 * @return Type of the test that produced the error.
	 */
	public ObsavoTestType getTestType() {
		return testType;
	}

	/**
	 * @return Key used to format the error message.
	 */
	public String getI18nKey() {
		// Uses the type stored by the constructor, so it names the same key that produced the
		// message in the first two constructors.
		return getI18nKey(errorType);
	}
	
	public static String getI18nKey(ErrorType errorT) {
		// Every ErrorType needs an entry in I18NKEYS, or the key becomes "...status.null.label".
		// For example, HIVE_TIMEOUT gives
		// "gui.dialog.manage_obsavo_connections.status.timeout.hive.label".
		return I18NKEYBASE + "." + I18NKEYS.get(errorT) + ".label";
	}

	/**
	 * @return Parameters of the error message (if there are any)
	 */
	public Object[] getI18nArgs() {
		// Rebuilds the arguments from the stored context and the current cause message, so it
		// needs the context kept by the constructor; for most types a null context leads to a
		// NullPointerException here.
		return getI18nArgs(hadoopContext, errorType, getCause() == null ? null : getCause().getMessage());
	}

	/**
	 * Returns the placeholder values for the message of the given type. Types without a case (for
	 * example DNS or HDFS) and UNKNOWN return null, so the message is formatted with no arguments.
	 * The message parameter is read only for HIVE_LOAD.
	 */
	private static Object[] getI18nArgs(HadoopContext hadoopContext, ErrorType errorT, String message) {
		// Used only by the REQ_SETTING case to collect setting names.
		StringBuilder res = new StringBuilder();

		switch(errorT) {
		case HIVE:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case MAPREDUCE:
			return new String[]{ RESOURCEMANAGER_SERVICE };
		case HIVE_IMPORT:
			return getWebappErrorMessageParams(hadoopContext, true, false);
		case HIVE_QUERY:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case HIVE_UDF_QUERY:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case HIVE_UDAF_QUERY:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case PIG:
			return getWebappErrorMessageParams(hadoopContext, false, false);
		case HIVE_TIMEOUT:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case MR_TIMEOUT:
			return new String[]{ RESOURCEMANAGER_SERVICE };
		case HIVE_IMPORT_TIMEOUT:
			return getWebappErrorMessageParams(hadoopContext, true, true);
		case HIVE_QUERY_TIMEOUT:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case HIVE_UDF_QUERY_TIMEOUT:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case HIVE_UDAF_QUERY_TIMEOUT:
			return new String[] { hadoopContext.getConnectionEntry().getHiveVersion().toString() };
		case PIG_TIMEOUT:
			return getWebappErrorMessageParams(hadoopContext, false, true);
		case HDFS_TEMP_PERMISSION:
			return new String[] { hadoopContext.getConnectionEntry().getHdfsDirectory(),
					hadoopContext.getMapReduceHDFSHandler().getUsername()
			};
		// Each pair is a setting name and its value; names whose value is null or empty are joined
		// with ", ". For example, pairs (a, ""), (b, "x"), (c, null) give "a, c". The first
		// argument explains why those settings are missing, chosen by whether the Hive version is
		// Impala.
		case REQ_SETTING:
			String impalaMessage = "are missing, and must be manually defined for an Impala connection";
			String hiveMessage = "must be defined, but a connection error prevented the automatic retrieval of these properties";
			for (String[] p : hadoopContext.getRequiredDynamicSettingsForLogging()) {
				if (p[1] == null || p[1].isEmpty())  {
					res.append(res.length() == 0 ? "" : ", ").append(p[0]);
				}
			}

			return new String[] {
					hadoopContext.getConnectionEntry().getHiveVersion().isImpala() ? impalaMessage : hiveMessage,
							res.toString() };
		case SPARK_TIMEOUT:
			return getWebappErrorMessageParams(hadoopContext, false, true);
		case SPARK_JOB:
			return getWebappErrorMessageParams(hadoopContext, false, false);
		// Both the plain and the timeout variant use the same single argument.
		case HIVE_EXPORT:
		case HIVE_EXPORT_TIMEOUT:
			// The directory with a trailing slash followed by the user name. For example,
			// "/tmp/obsavo/" and "hive" give "/tmp/obsavo/hive".
			return new String[] { hadoopContext.getConnectionEntry().getHdfsDirectoryWithTrailSlash() +
					ObsavoTools.getNonEmptyUsername(hadoopContext.getConnectionEntry()) };
		case NO_ACTIVE_NODES:
			return new String[] { NODEMANAGER_SERVICE };
		case CREATE_PERMANENT_UDFS:
			return new String[] { hadoopContext.getConnectionEntry().getUdfStorageDB() };
		case JAVA_VERSION_ERROR:
			return new String[] { TestJavaVersion.JavaVersion.JAVA_VERSION_REQUIRED.toString() };
		case SPARK_ASSEMBLY_NOT_FOUND:
			// Reports which kind of Spark assembly was searched for, following the handler's
			// jars-directory setting.
			return new String[] { hadoopContext.getSparkHandler().useSparkJarsDirectory() ? "jar directory" : "archive file" };
		case OBSAVO_PROXY:
			return new String[] { hadoopContext.getConnectionEntry().getProxySource(),
					hadoopContext.getConnectionEntry().getProxyName() };
		case AUTHENTICATION: 
			// An empty array, unlike the null from the default case, so formatting gets an
			// explicit zero-argument list.
			return new String[] {  };
		case HIVE_LOAD:
			// Returns one element on every path so the message always has its placeholder filled.
			// Advice text is given only when there is a cause message and either the proxy check
			// server is used or the Hadoop RPC socket factory is set to the SOCKS socket factory.
			if (message == null) {
				return new String[] { "" };
			} else {
				if (hadoopContext.getConnectionEntry().shouldUseObsavoProxyCheckServer() ||
						"org.apache.hadoop.net.SocksSocketFactory".equals(hadoopContext.getConnectionEntry().getAdvancedHadoopSettings().getEnabledValueOrNull("hadoop.rpc.socket.factory.class.default"))) {
					return new String[] { "If you are using a Obsavo Proxy or a SOCKS Proxy, set ''dfs.client.use.legacy.blockreader'' to ''true''. For details, see https://issues.apache.org/jira/browse/HDFS-3068" };
				} else {
					return new String[] { "" };
				}
			}
		case CLUSTER_REPORT: 
			return new String[]{ RESOURCEMANAGER_SERVICE };
		// UNKNOWN is grouped with default so it returns null like every type without a case.
		case UNKNOWN:
		default:
			return null;
		}
	}

	/**
	 * Combines the exception message with the cause: when both are present the cause's toString is
	 * put in parentheses after the message, and when the message is null or empty the cause's
	 * toString is used alone. A cause whose message is null is ignored.
	 */
	public String getMessageLabel(int limit) {
		String errorMessage;
		if (getCause() != null && getCause().getMessage() != null) {
			errorMessage = !Strings.isNullOrEmpty(getMessage()) ? getMessage() + " (" + getCause().toString() + ")" : getCause().toString();
		} else {
			errorMessage = getMessage();
		}
		// Truncates only for a positive limit; for example a 25-character message with limit 10
		// becomes its first 10 characters followed by "...". Zero or a negative limit keeps the
		// full text.
		if (limit > 0 && errorMessage != null && errorMessage.length() > limit) {
			errorMessage = errorMessage.substring(0, limit) + "...";
		}
		// Prefixes a bold "Test 'name' failed" line, with the apostrophes written as HTML
		// entities, only when a test type was set through setTestType.
		return (getTestType() != null ? "<b>Test &#39;" + getTestType().getName() + "&#39; failed</b>:<br/>" : "") + errorMessage;
	}

	/**
	 * Set by every constructor and read by the instance getI18nArgs; the constructors pass it to
	 * the static helpers directly because this field is not yet set while super runs.
	 */
	private HadoopContext hadoopContext;

	public ConnectionException(HadoopContext hadoopContext, ErrorType errorType) {
		// Resolves key and arguments before the superclass constructor, with no cause message, so
		// HIVE_LOAD gets an empty argument here.
		super(I18N.getMessage(I18N.getGUIBundle(), getI18nKey(errorType), getI18nArgs(hadoopContext, errorType, null)));
		this.hadoopContext = hadoopContext;
		this.errorType = errorType;
	}

	public ConnectionException(HadoopContext hadoopContext, ErrorType errorType, Throwable cause) {
		// Passes the cause's message to the argument builder so HIVE_LOAD can decide whether to
		// add proxy advice; a null cause is treated as no message.
		super(I18N.getMessage(I18N.getGUIBundle(), getI18nKey(errorType), getI18nArgs(hadoopContext, errorType, cause == null ? null : cause.getMessage())), cause);
		this.hadoopContext = hadoopContext;
		this.errorType = errorType;
	}
	
	public ConnectionException(HadoopContext hadoopContext, ErrorType errorType, String message) {
		// Delegates with a null cause.
		this(hadoopContext, errorType, message, null);
	}
	
	public ConnectionException(HadoopContext hadoopContext, ErrorType errorType, String message, Throwable cause) {
		// Uses the given message as is, with no bundle lookup; the type is stored only for
		// getErrorType and the later key and argument lookups.
		super(message, cause);
		this.hadoopContext = hadoopContext;
		this.errorType = errorType;
	}
	
	/**
	 * Builds the arguments shared by the webapp-related errors. The timeout flag adds the job
	 * history address and the Hive version flag puts the version first. For example, a Hive
	 * version with no timeout gives the version, "ResourceManager" and the ResourceManager part.
	 */
	private static String[] getWebappErrorMessageParams(HadoopContext hadoopContext, boolean needHiveVersion, boolean forTimeout) {
		// Read on every call even when needHiveVersion is false, so the connection entry must have
		// a Hive version either way.
		String hiveVersion = hadoopContext.getConnectionEntry().getHiveVersion().toString();
				String rmWebappAddress = hadoopContext.getAdditionalHadoopInfo("yarn.resourcemanager.webapp.address");
		// An unknown address becomes an empty string rather than null, so the message simply omits
		// the location instead of printing a null.
		String rm = rmWebappAddress == null ? "" : " at http://" + rmWebappAddress;
		String jhsWebappAddress = hadoopContext.getAdditionalHadoopInfo("mapreduce.jobhistory.webapp.address");
		String jhs = jhsWebappAddress == null ? "" : " at http://" + jhsWebappAddress;
		if (needHiveVersion && forTimeout) {
			return new String[] {
					hiveVersion, RESOURCEMANAGER_SERVICE, rm, jhs
			};
		} else if (forTimeout) {
			return new String[] {
					RESOURCEMANAGER_SERVICE, rm, jhs
			};
		} else if (needHiveVersion) {
			return new String[] {
					hiveVersion, RESOURCEMANAGER_SERVICE, rm
			};
		} else {
			return new String[] {
					RESOURCEMANAGER_SERVICE, rm
			};
		}
	}
}
