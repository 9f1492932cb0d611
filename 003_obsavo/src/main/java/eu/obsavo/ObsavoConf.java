/*
 * Holds the configuration key names, default values, class names, file names and text patterns
 * that the program uses when it builds Hadoop, YARN, HDFS, Hive, Tez, MapReduce and Spark
 * settings. The class has no methods and no instance state, and every member is public static
 * final, so there is no call order to keep. Most keys are string literals. Some are built by
 * joining a shared prefix constant, and a few immutable Guava collections are built once when the
 * class initializes. String and primitive constants are compile-time constants, so Java copies
 * their values into each class that reads them, and a changed value takes effect there only after
 * those classes are rebuilt.
 */
package eu.obsavo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains required Hadoop cluster configuration values.
 */
public class ObsavoConf {

	// Solrevex Spark properties
	public static final String SPARK_GC_MONITOR_LOOKBACK_SECONDS = "solrevex.obsavo.spark.lookbacksecs";
	/**
	 * The key text is spelled "gctreshold", and a lookup through this constant finds only a value
	 * stored under exactly that spelling.
	 */
	public static final String SPARK_GC_MONITOR_TRESHOLD = "solrevex.obsavo.spark.gctreshold";
	public static final String SPARK_KRYO_JAVA_SERIALIZER_CLASSES = "solrevex.obsavo.spark.kryo.java.classes";

	// Generic Spark conf
	public static final String SPARK_OBSAVO_KRYO_REGISTRATOR_CLASSNAME = "eu.obsavo.spark.kryo.ObsavoKryoRegistrator";
	/**
	 * The class name is held as text rather than as a Class reference, so loading ObsavoConf does
	 * not need this library on the classpath, and the name is used exactly as written.
	 */
	public static final String SPARK_OBSAVO_KRYO_REGISTRATOR_CLASSNAME_HIVE_ACID = "com.qubole.spark.hiveacid.util.HiveAcidKyroRegistrator";
	public static final String PARTITION_ID = "partition_id";
	public static final String USER_ERROR_FLAG = "_PROCESS_ERROR_FLAG";

	// Paths
	public static final String LOG_STDOUT = "stdout";
	public static final String LOG_STDERR = "stderr";
	public static final String LOG_SYSLOG = "syslog";

	/**
	 * Both values are in minutes: the tolerance of 20 is twice the relogin frequency of 10.
	 */
	public static final int TGT_RELOGIN_FREQ_MINUTES = 10;
	public static final int TGT_RELOGIN_TOLERANCE_MINUTES = 20;


	//
	// Hadoop Configuration properties
	//

	// Common Hadoop Common properties
	public static final String FS_DEFAULT_NAME_KEY =
			"fs.defaultFS";
	/**
	 * This is the older name of the setting in FS_DEFAULT_NAME_KEY, which Hadoop still accepts as
	 * a deprecated alias, so a cluster configuration may carry the value under either key.
	 */
	public static final String FS_DEFAULT_NAME_KEY_DEPR =
			"fs.default.name";

	public static final String FS_HDFS_IMPL = "fs.hdfs.impl";

	public static final String HADOOP_SECURITY_AUTHENTICATION =
			"hadoop.security.authentication";
	/**
	 * This is the value HADOOP_SECURITY_AUTHENTICATION takes when Kerberos is used. Hadoop's other
	 * standard value, "simple", has no constant here.
	 */
	public static final String HADOOP_SECURITY_AUTHENTICATION_KERBEROS =
			"kerberos";
	public static final String HADOOP_SECURITY_AUTHORIZATION =
			"hadoop.security.authorization";

	public static final String HADOOP_SECURITY_AUTH_TO_LOCAL =
			"hadoop.security.auth_to_local";

	public static final String HADOOP_SECURITY_TOKEN_SERVICE_USE_IP =
			"hadoop.security.token.service.use_ip";

	/**
	 * Set to CLASS_OBSAVO_SOCKET_FACTORY for direct connections.
	 */
	public static final String HADOOP_RPC_SOCKET_FACTORY_CLASS_DEFAULT_KEY =
			"hadoop.rpc.socket.factory.class.default";

	/**
	 * This host:port pairs with HADOOP_RPC_SOCKET_FACTORY_CLASS_DEFAULT_KEY, and Hadoop reads it
	 * only when a SOCKS socket factory is configured there.
	 */
	public static final String HADOOP_SOCKS_SERVER_KEY =
			"hadoop.socks.server";

	public static final String HADOOP_REGISTRY_ZK_QUORUM =
			"hadoop.registry.zk.quorum";


	/**
	 * Configuration values are text, so booleans are written as these lowercase strings.
	 * HIVE3_REQUIRED_KEYS_VALUES repeats the text "false" as a literal instead of using this
	 * constant.
	 */
	public static final String PROPERTY_VALUE_TRUE = "true";
	public static final String PROPERTY_VALUE_FALSE = "false";

	public static final String IO_COMPRESSION_CODECS = "io.compression.codecs";

	// Common Hadoop YARN properties
	public static final int DEFAULT_RM_PORT = 8032;
	/**
	 * The ports 8032, 8030 and 8031 are the numbers YARN itself uses by default for the
	 * ResourceManager client address, scheduler address and resource-tracker address.
	 */
	public static final int DEFAULT_RM_SCHEDULER_PORT = 8030;
	public static final int DEFAULT_RM_RESOURCE_TRACKER_PORT = 8031;

	/**
	 * Each prefix ends with a dot, so the keys below are formed by plain concatenation with no
	 * extra separator. For example, RM_PREFIX + "hostname" gives "yarn.resourcemanager.hostname".
	 */
	public static final String YARN_PREFIX = "yarn.";
	public static final String RM_PREFIX = "yarn.resourcemanager.";
	public static final String NM_PREFIX = "yarn.nodemanager.";

	/**
	 * These keys are built from RM_PREFIX, so RM_HA_ENABLED is "yarn.resourcemanager.ha.enabled"
	 * and RM_HA_IDS is "yarn.resourcemanager.ha.rm-ids". Changing RM_PREFIX changes every key
	 * derived from it.
	 */
	public static final String RM_HA_PREFIX = RM_PREFIX + "ha.";
	public static final String RM_HA_ENABLED = RM_HA_PREFIX + "enabled";
	public static final String RM_HA_IDS = RM_HA_PREFIX + "rm-ids";

	public static final String RM_HOSTNAME = RM_PREFIX + "hostname";
	public static final String RM_ADDRESS = RM_PREFIX + "address";
	public static final String RM_SCHEDULER_ADDRESS = RM_PREFIX + "scheduler.address";
	public static final String RM_RESOURCE_TRACKER_ADDRESS = RM_PREFIX + "resource-tracker.address";
	public static final String RM_ADMIN_ADDRESS = RM_PREFIX + "admin.address";
	/**
	 * Despite the RM_ in their names, the scheduler keys sit under "yarn.scheduler." and are
	 * written as literals, not built from RM_PREFIX. The default 8 * 1024 evaluates to 8192
	 * megabytes, matching the "-mb" suffix of the key.
	 */
	public static final String RM_SCHEDULER_MAXIMUM_ALLOCATION_MB = "yarn.scheduler.maximum-allocation-mb";
	public static final int RM_SCHEDULER_MAXIMUM_ALLOCATION_MB_DEFAULT = 8 * 1024;
	public static final String RM_SCHEDULER_MAXIMUM_ALLOCATION_VCORES = "yarn.scheduler.maximum-allocation-vcores";
	/**
	 * Each default follows its key: at most 32 vcores, and at least 1024 MB and 1 vcore.
	 */
	public static final int RM_SCHEDULER_MAXIMUM_ALLOCATION_VCORES_DEFAULT = 32;
	public static final String RM_SCHEDULER_MINIMUM_ALLOCATION_MB = "yarn.scheduler.minimum-allocation-mb";
	public static final int RM_SCHEDULER_MINIMUM_ALLOCATION_MB_DEFAULT = 1024;
	public static final String RM_SCHEDULER_MINIMUM_ALLOCATION_VCORES = "yarn.scheduler.minimum-allocation-vcores";
	public static final int RM_SCHEDULER_MINIMUM_ALLOCATION_VCORES_DEFAULT = 1;
	public static final String YARN_APPLICATION_CLASSPATH = "yarn.application.classpath";
	/**
	 * The value has six entries separated by a comma and a space: the common, HDFS and YARN jar
	 * directories, each followed by its lib subdirectory. The $HADOOP_..._HOME references stay
	 * unexpanded in the text, so they resolve only where an environment defining those variables
	 * evaluates them. Splitting on commas leaves a leading space on every entry after the first.
	 */
	public static final String YARN_APPLICATION_CLASSPATH_DEFAULT = "$HADOOP_COMMON_HOME/share/hadoop/common/*, " +
			"$HADOOP_COMMON_HOME/share/hadoop/common/lib/*, $HADOOP_HDFS_HOME/share/hadoop/hdfs/*, " +
			"$HADOOP_HDFS_HOME/share/hadoop/hdfs/lib/*, $HADOOP_YARN_HOME/share/hadoop/yarn/*, " +
			"$HADOOP_YARN_HOME/share/hadoop/yarn/lib/*";

	public static final String RM_WEBAPP_ADDRESS = RM_PREFIX + "webapp.address";

	/**
	 * These are built from NM_PREFIX, giving "yarn.nodemanager.remote-app-log-dir" and
	 * "yarn.nodemanager.remote-app-log-dir-suffix".
	 */
	public static final String NM_REMOTE_APP_LOG_DIR = NM_PREFIX + "remote-app-log-dir";
	public static final String NM_REMOTE_APP_LOG_DIR_SUFFIX = NM_PREFIX + "remote-app-log-dir-suffix";

	/**
	 * This is the same text RM_PREFIX + "principal" would give, but it is written out, so it does
	 * not follow changes to RM_PREFIX.
	 */
	public static final String RM_PRINCIPAL = "yarn.resourcemanager.principal";

	// Hadoop HDFS Properties

	public static final String DFS_DEFAULT_BITLENGTH = "hadoop.security.key.default.bitlength";
	public static final String DFS_CIPHER_KEY_BITLENGTH = "dfs.encrypt.data.transfer.cipher.key.bitlength";
	public static final String DFS_ENCRYPT_ALGORITHM = "dfs.encrypt.data.transfer.algorithm";
	public static final String DFS_NAMESERVICES = "dfs.nameservices";                  // name service ID
	public static final String DFS_NAMESERVICE_ID = "dfs.nameservice.id";
	public static final String DFS_NAMENODE_RPC_ADDRESS_KEY = "dfs.namenode.rpc-address";
	public static final String DFS_REPLICATION_KEY = "dfs.replication";
	public static final String DFS_CLIENT_USE_DN_HOSTNAME = "dfs.client.use.datanode.hostname";     // use DNS hostnames for connections
	public static final String DFS_USER_HOME_DIR_PREFIX = "dfs.user.home.dir.prefix";               // typically /user
	public static final String DFS_ENCRYPTION_KEY_PROVIDER_URI = "dfs.encryption.key.provider.uri";

	// High Availability specific keys:
	public static final String DFS_HA_NAMENODES_KEY_PREFIX = "dfs.ha.namenodes";   // namenode IDs
	/**
	 * The key text is "dfs.ha.automatic-failover.enabled", which is the automatic failover switch.
	 */
	public static final String DFS_HA_ENABLED_KEY = "dfs.ha.automatic-failover.enabled";
	/**
	 * The two *_KEY_PREFIX keys have no trailing dot. In Hadoop these keys take a "." and a
	 * nameservice ID as a suffix, for example "dfs.ha.namenodes.ns1", so the dot must be added
	 * when they are joined.
	 */
	public static final String DFS_HA_CLIENT_FAILOVER_PROXY_PROVIDER_KEY_PREFIX = "dfs.client.failover.proxy.provider";

	public static final String DFS_NAMENODE_KERBEROS_PRINCIPAL_KEY = "dfs.namenode.kerberos.principal";

	public static final String DFS_NAMENODE_HTTP_ADDRESS_KEY = "dfs.namenode.http-address";
	public static final String HA_ZOOKEEPER_QUORUM = "ha.zookeeper.quorum";


	// Hadoop Azure Filesystem Properties
	public static final String FS_AZURE_ACCOUNT_KEYPROVIDER = "fs.azure.account.keyprovider.";
	public static final String FS_AZURE_SHELLKEYPROVIDER_SCRIPT = "fs.azure.shellkeyprovider.script";
	/**
	 * Like FS_AZURE_ACCOUNT_KEYPROVIDER, this key ends with a dot and is incomplete until a
	 * storage account name is appended. The "fs.azure.account.key.*" pattern in
	 * SENSITIVE_CONFIG_KEYS_DEFAULT covers the resulting keys.
	 */
	public static final String FS_AZURE_ACCOUNT_KEY = "fs.azure.account.key.";

	// Hadoop ADLS properties
	public static final String FS_ABSTRACTFILESYSTEM_ADL_IMPL = "fs.AbstractFileSystem.adl.impl";
	/**
	 * FS_ABSTRACTFILESYSTEM_ADL_IMPL and FS_ADL_IMPL take the class names CLASS_ADL and
	 * CLASS_ADL_FILESYSTEM below: Hadoop's AbstractFileSystem and FileSystem implementations for
	 * the adl scheme.
	 */
	public static final String FS_ADL_IMPL = "fs.adl.impl";
	public static final String DFS_ADLS_OAUTH2_ACCESS_TOKEN_PROVIDER_TYPE = "dfs.adls.oauth2.access.token.provider.type";
	public static final String DFS_ADLS_OAUTH2_REFRESH_URL = "dfs.adls.oauth2.refresh.url";
	public static final String DFS_ADLS_OAUTH2_CLIENT_ID = "dfs.adls.oauth2.client.id";
	/**
	 * The key "dfs.adls.oauth2.credential" ends in "credential", so the "credential$" pattern in
	 * SENSITIVE_CONFIG_KEYS_DEFAULT matches it.
	 */
	public static final String DFS_ADLS_OAUTH2_CREDENTIAL = "dfs.adls.oauth2.credential";

	/**
	 * If YARN RM High Availability is enabled and failover occurs, this configuration tells the RM proxy which class
	 * should be used to launch a new Yarn Resource Manager proxy, that connects to Yarn RM running on a different node.
	 * This needs to be set if YARN RM HA is enabled.
	 */
	public static final String YARN_CLIENT_FAILOVER_PROXY_PROVIDER = "yarn.client.failover-proxy-provider";

	public static final String MAPREDUCE_JOB_AM_ACCESS_DISABLED = "mapreduce.job.am-access-disabled";
	public static final String YARN_TIMELINE_SERVICE_ENABLED = "yarn.timeline-service.enabled";

	public static final String SENSITIVE_CONFIG_KEYS_KEY = "hadoop.security.sensitive-config-keys";
	/**
	 * The text has nine lines, each indented by four spaces and ending in a newline, and each line
	 * holds one regular expression. Splitting on "\n" gives entries with leading spaces plus an
	 * empty piece after the last newline. Patterns ending in "$" match only at the end of a key
	 * name, and the last pattern matches the key name in SENSITIVE_CONFIG_KEYS_KEY itself.
	 */
	public static final String SENSITIVE_CONFIG_KEYS_DEFAULT = "" +
            "    secret$\n" +
            "    [Pp]assword$\n" +
            "    ssl.keystore.pass$\n" +
            "    fs.s3.*[Ss]ecret.?[Kk]ey\n" +
            "    fs.s3a.*.server-side-encryption.key\n" +
            "    fs.azure.account.key.*\n" +
            "    credential$\n" +
            "    oauth.*token$\n" +
            "    hadoop.security.sensitive-config-keys\n";

	//
	// Hadoop YARN MR properties
	//
	public static final String FRAMEWORK_NAME = "mapreduce.framework.name";
	/**
	 * This is the value FRAMEWORK_NAME takes to run MapReduce on YARN.
	 */
	public static final String YARN_FRAMEWORK_NAME = "yarn";
	public static final String MAPREDUCE_APP_SUBMISSION_CROSS_PLATFORM = "mapreduce.app-submission.cross-platform";
	public static final String MR_PREFIX = "yarn.app.mapreduce.";
	public static final String MR_AM_PREFIX = MR_PREFIX + "am.";
	/**
	 * The key is built as MR_PREFIX + "am." + "staging-dir", which gives
	 * "yarn.app.mapreduce.am.staging-dir".
	 */
	public static final String MR_AM_STAGING_DIR = MR_AM_PREFIX + "staging-dir";
	public static final String MAPREDUCE_APPLICATION_FRAMEWORK_PATH = "mapreduce.application.framework.path";
	public static final String MAPREDUCE_APPLICATION_CLASSPATH = "mapreduce.application.classpath";
	/**
	 * This uses the old-style "mapred." key name. HIVE_ON_SPARK_JOB_NAME beside it is Spark's
	 * plain application name key.
	 */
	public static final String MR_JOB_NAME = "mapred.job.name";
	public static final String HIVE_ON_SPARK_JOB_NAME = "spark.app.name";

	public static final String MR_HISTORY_PREFIX = "mapreduce.jobhistory.";
	/**
	 * The MR_HISTORY_* keys are built from MR_HISTORY_PREFIX, so this one is
	 * "mapreduce.jobhistory.address".
	 */
	public static final String MR_HISTORY_ADDRESS = MR_HISTORY_PREFIX + "address";
	// Temporary MR job history files hdfs directory
	public static final String MR_HISTORY_INTERMEDIATE_DONE_DIR = MR_HISTORY_PREFIX + "intermediate-done-dir";
	// Destination of MR job history files after job finished
	public static final String MR_HISTORY_DONE_DIR = MR_HISTORY_PREFIX + "done-dir";
	public static final String MR_HISTORY_PRINCIPAL = MR_HISTORY_PREFIX + "principal";

	public static final String MR_HISTORY_WEBAPP_ADDRESS = MR_HISTORY_PREFIX + "webapp.address";

	//
	// Spark properties
	//
	private static final long GB = 1024L * 1024L * 1024L;

	public static final String DRIVER_MEMORY = "spark.driver.memory";
	/**
	 * GB is 1024L * 1024L * 1024L = 1,073,741,824. The L suffixes make the product a long, so
	 * multiples such as 2 * GB = 2,147,483,648 stay correct, whereas int arithmetic would overflow
	 * past 2,147,483,647. Both the driver and executor memory defaults are one GB.
	 */
	public static final long DRIVER_MEMORY_DEFAULT = GB;
	public static final String DRIVER_CORES = "spark.driver.cores";
	public static final int DRIVER_CORES_DEFAULT = 1;

	public static final String EXECUTOR_MEMORY = "spark.executor.memory";
	public static final long EXECUTOR_MEMORY_DEFAULT = GB;
	public static final String EXECUTOR_CORES = "spark.executor.cores";
	/**
	 * This constant is named DEFAULT_EXECUTOR_CORES rather than following the *_DEFAULT pattern of
	 * DRIVER_CORES_DEFAULT, so a search for defaults must cover both forms.
	 */
	public static final int DEFAULT_EXECUTOR_CORES = 1;

	/**
	 * Both keys end in ".extraJavaOptions", an ending listed in UNTRIMMED_PROPERTY_ENDINGS.
	 */
	public static final String DRIVER_EXTRA_JAVA_OPTIONS = "spark.driver.extraJavaOptions";
	public static final String EXECUTOR_EXTRA_JAVA_OPTIONS = "spark.executor.extraJavaOptions";

	public static final String TASK_CPUS = "spark.task.cpus";

	public static final String EXECUTOR_INSTANCES = "spark.executor.instances";
	/**
	 * The default is two executors. EXECUTOR_INSTANCES is a fixed count, kept separate from the
	 * dynamic allocation bounds below.
	 */
	public static final int DEFAULT_EXECUTOR_INSTANCES = 2;

	public static final int PARTITION_PER_EXECUTOR_WARNING_THRESHOLD = 100;

	public static final String CONF_SPARK_JAR = "spark.yarn.jar";
	public static final String DEPLOY_MODE = "spark.submit.deployMode";

	public static final String SHUFFLE_SERVICE = "spark.shuffle.blockTransferService";
	public static final String SUBMIT_CROSS_PLATFORM = "spark.app-submission.cross-platform";

	/**
	 * Unlike the dotted keys around it, this name is written in upper case with underscores.
	 */
	public static final String SPARK_YARN_MODE = "SPARK_YARN_MODE";

	public static final String EXECUTOR_MEMORY_OVERHEAD = "spark.yarn.executor.memoryOverhead";
	public static final String DRIVER_MEMORY_OVERHEAD = "spark.yarn.driver.memoryOverhead";

	// Dynamic allocation options
	public static final String DYNAMIC_ALLOCATION_ENABLED = "spark.dynamicAllocation.enabled";
	public static final String SHUFFLE_SERVICE_ENABLED = "spark.shuffle.service.enabled";

	public static final String DYNAMIC_ALLOCATION_INITIAL_EXECUTORS = "spark.dynamicAllocation.initialExecutors";
	/**
	 * The initial and minimum executor defaults are both 1, so the default initial count is not
	 * below the default minimum.
	 */
	public static final int DYNAMIC_ALLOCATION_INITIAL_EXECUTORS_DEFAULT = 1;
	public static final String DYNAMIC_ALLOCATION_MIN_EXECUTORS = "spark.dynamicAllocation.minExecutors";
	public static final int DYNAMIC_ALLOCATION_MIN_EXECUTORS_DEFAULT = 1;
	public static final String DYNAMIC_ALLOCATION_MAX_EXECUTORS = "spark.dynamicAllocation.maxExecutors";
	/**
	 * Integer.MAX_VALUE is 2,147,483,647 and leaves the executor count effectively unbounded.
	 * Adding even 1 to it in int arithmetic wraps to -2,147,483,648, so any sum involving this
	 * default needs long arithmetic.
	 */
	public static final int DYNAMIC_ALLOCATION_MAX_EXECUTORS_DEFAULT = Integer.MAX_VALUE;

	public static final String SPARK_LOGCONF = "spark.logConf";
	/**
	 * Six entries end in ".*" and cover whole families of keys if read as patterns, while
	 * "spark.network.sasl.serverAlwaysEncrypt" is one full key. Read as regular expressions, the
	 * dots also match any character. ImmutableSet keeps insertion order and drops repeated
	 * entries.
	 */
	public static final Set<String> ENABLED_IMPORTED_SPARK_SETTINGS =
			ImmutableSet.of("spark.authenticate.*", "spark.network.crypto.*", "spark.shuffle.*", "spark.io.encryption.*", "spark.ssl.*", "ssl.*", "spark.network.sasl.serverAlwaysEncrypt");

	//
	// Tez properties
	//
	public static final String TEZ_CONTAINER_REUSE = "tez.am.container.reuse.enabled";

	public static final String TEZ_AM_CORES = "tez.am.resource.cpu.vcores";
	public static final int TEZ_AM_CORES_DEFAULT = 1;
	public static final String TEZ_AM_MEMORY = "tez.am.resource.memory.mb";
	/**
	 * The Tez application master default is 1536 MB, which is 1.5 * 1024. The task default below
	 * is 1024 MB, and both use one vcore.
	 */
	public static final int TEZ_AM_MEMORY_DEFAULT = 1536;
	public static final String TEZ_TASK_CORES = "tez.task.resource.cpu.vcores";
	public static final int TEZ_TASK_CORES_DEFAULT = 1;
	public static final String TEZ_TASK_MEMORY = "tez.task.resource.memory.mb";
	public static final int TEZ_TASK_MEMORY_DEFAULT = 1024;

	public static final String TEZ_HELD_CONTAINERS = "tez.am.session.min.held-containers";
	public static final int TEZ_HELD_CONTAINERS_DEFAULT = 0;

	public static final String HIVE_TEZ_CPU_CORES = "hive.tez.cpu.vcores";
	/**
	 * Both Hive-on-Tez defaults are -1, a value outside any real core count or container size.
	 */
	public static final int HIVE_TEZ_CPU_CORES_DEFAULT = -1;
	public static final String HIVE_TEZ_CONTAINER_SIZE = "hive.tez.container.size";
	public static final int HIVE_TEZ_CONTAINER_SIZE_DEFAULT = -1;

	public static final String HIVE_TEZ_DEFAULT_QUEUES = "hive.server2.tez.default.queues";
	public static final String HIVE_TEZ_SESSIONS_PER_DEFAULT_QUEUE = "hive.server2.tez.sessions.per.default.queue";
	public static final int HIVE_TEZ_SESSIONS_PER_DEFAULT_QUEUE_DEFAULT = 1;
	public static final String TEZ_SESSION_AM_DAG_SUBMIT_TIMEOUT_SECS = "tez.session.am.dag.submit.timeout.secs";
	/**
	 * The default is 300 seconds, or five minutes.
	 */
	public static final int TEZ_SESSION_AM_DAG_SUBMIT_TIMEOUT_SECS_DEFAULT = 300;

	public static final String HIVE_PREWARM_ENABLED = "hive.prewarm.enabled";
	public static final String HIVE_PREWARM_CONTAINERS = "hive.prewarm.numcontainers";
	/**
	 * The default is ten prewarm containers. HIVE_PREWARM_ENABLED has no default here.
	 */
	public static final int HIVE_PREWARM_CONTAINERS_DEFAULT = 10;

	//
	// MR
	//
	public static final String MAPRED_MAP_MEMORY_MB = "mapreduce.map.memory.mb";
	/**
	 * The defaults of 1024 MB and 1 vcore match the Tez task defaults and the YARN scheduler
	 * minimums above.
	 */
	public static final int MAPRED_MAP_MEMORY_MB_DEFAULT = 1024;
	public static final String MAPRED_MAP_CORES = "mapreduce.map.cpu.vcores";
	public static final int MAPRED_MAP_CORES_DEFAULT = 1;


	//
	// Spark Hive and HDFS related properties
	//
	public static final String SPARK_SECURITY_TOKEN_HIVE_ENABLED = "spark.yarn.security.tokens.hive.enabled";
	public static final String SPARK_SECURITY_TOKEN_HBASE_ENABLED = "spark.yarn.security.tokens.hbase.enabled";
	public static final String SPARK_BINARY_AS_STRING = "spark.sql.parquet.binaryAsString";
	public static final String SPARK_VALIDATE_OUTPUT_SPECS = "spark.hadoop.validateOutputSpecs";
	/**
	 * The delimiter is a colon, unlike the ", " separators in YARN_APPLICATION_CLASSPATH_DEFAULT.
	 */
	public static final String HADOOP_CLASSPATH_DELIMITER = ":";
	public static final String SPARK_EXECUTOR_USERCLASSPATHFIRST = "spark.executor.userClassPathFirst";
	public static final String SPARK_DRIVER_USERCLASSPATHFIRST = "spark.driver.userClassPathFirst";
	/**
	 * Spark accepts a comma-separated list of registrator class names here, such as the two
	 * registrator names defined near the top of the class.
	 */
	public static final String SPARK_KRYO_REGISTRATOR = "spark.kryo.registrator";

	public static final String SPARK_YARN_JARS = "spark.yarn.jars";
	public static final String SPARK_YARN_ARCHIVE = "spark.yarn.archive";
	public static final String SPARK_SUBMIT_PYFILES = "spark.submit.pyFiles";
	public static final String SPARK_YARN_DIST_FILES = "spark.yarn.dist.files";
	public static final String SPARK_YARN_DIST_ARCHIVES = "spark.yarn.dist.archives";
	public static final String SPARK_YARN_DIST_JARS = "spark.yarn.dist.jars";
	public static final String SPARK_SQL_CATALOGIMPL = "spark.sql.catalogImplementation";
	/**
	 * This is the value SPARK_SQL_CATALOGIMPL takes to use the Hive catalog.
	 */
	public static final String SPARK_SQL_CATALOGIMPL_HIVE = "hive";
	public static final String SPARK_KERBEROS_PRINCIPAL = "spark.kerberos.principal";
	public static final String SPARK_KERBEROS_KEYTAB = "spark.kerberos.keytab";
	/**
	 * These are the spark.yarn.* names for the principal and keytab, beside the spark.kerberos.*
	 * pair above. A lookup through one pair does not see a value stored under the other.
	 */
	public static final String SPARK_YARN_PRINCIPAL = "spark.yarn.principal";
	public static final String SPARK_YARN_KEYTAB = "spark.yarn.keytab";
	/**
	 * Spark copies keys starting with "spark.hadoop." into its Hadoop configuration with that
	 * prefix removed, so this value reaches Hadoop as RM_HOSTNAME. The key is written as a literal
	 * and does not follow changes to RM_PREFIX.
	 */
	public static final String SPARK_RM_HOSTNAME = "spark.hadoop.yarn.resourcemanager.hostname";
	public static final String SPARK_OUTPUT_COMPRESSION = "spark.hadoop.mapred.output.compress";
	public static final String SPARK_INPUT_DIR_RECURSIVE = "spark.hadoop.mapreduce.input.fileinputformat.input.dir.recursive";
	public static final String SPARK_YARN_MAXATTEMPTS = "spark.yarn.maxAppAttempts";
	public static final String SPARK_CLOUDERA_USEHWC = "spark.cloudera.useHWC";
	/**
	 * After Spark strips "spark.hadoop.", this key becomes HIVE_METASTORE_URIS, just as
	 * SPARK_HADOOP_HIVE_ZOOKEEPER_QUORUM becomes HIVE_ZOOKEEPER_QUORUM.
	 */
	public static final String SPARK_HADOOP_HIVE_METASTORE_URIS = "spark.hadoop.hive.metastore.uris";
	public static final String SPARK_JARS = "spark.jars";
	public static final String SPARK_SECURITY_CREDENTIALS_HIVESERVER2_ENABLED = "spark.security.credentials.hiveserver2.enabled";
	public static final String SPARK_SQL_EXTENSIONS = "spark.sql.extensions";
	public static final String SPARK_SQL_EXTENSIONS_HWC = "com.hortonworks.spark.sql.rule.Extensions";
	public static final String SPARK_SQL_HIVE_HIVESERVER2_JDBC_URL = "spark.sql.hive.hiveserver2.jdbc.url";
	public static final String SPARK_SQL_HIVE_HIVESERVER2_JDBC_URL_PRINCIPAL = "spark.sql.hive.hiveserver2.jdbc.url.principal";
	public static final String SPARK_HADOOP_HIVE_ZOOKEEPER_QUORUM = "spark.hadoop.hive.zookeeper.quorum";

	public static final String SSL_CLIENT_TRUSTSTORE_LOCATION = "ssl.client.truststore.location";
	/**
	 * The key "ssl.client.truststore.password" ends in "password", so the "[Pp]assword$" pattern
	 * in SENSITIVE_CONFIG_KEYS_DEFAULT matches it.
	 */
	public static final String SSL_CLIENT_TRUSTSTORE_PASSWORD = "ssl.client.truststore.password";
	/**
	 * This is the JDK system property that names the default trust store file.
	 */
	public static final String JAVAX_NET_SSL_TRUSTSTORE = "javax.net.ssl.trustStore";

	// Hive driver and URL properties
	public static final String HIVESERVER2_ADDRESS = "hiveserver2.address";
	public static final String HIVESERVER2_USE_SSL = "hive.server2.use.SSL";

	public static final String HIVE_PREFIX = "hive.";
	/**
	 * Built from HIVE_PREFIX, this key is "hive.execution.engine". The three dynamic partition
	 * keys below likewise come out as "hive.exec.dynamic.partition.mode",
	 * "hive.exec.max.dynamic.partitions" and "hive.exec.max.dynamic.partitions.pernode".
	 */
	public static final String HIVE_EXECUTION_ENGINE = HIVE_PREFIX + "execution.engine";
	public static final String HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS = HIVE_PREFIX + "warehouse.subdir.inherit.perms";
	public static final String DYNAMICPARTITIONINGMODE = HIVE_PREFIX + "exec.dynamic.partition.mode";
	public static final String DYNAMICPARTITIONMAXPARTS = HIVE_PREFIX + "exec.max.dynamic.partitions";
	public static final String DYNAMICPARTITIONMAXPARTSPERNODE = HIVE_PREFIX + "exec.max.dynamic.partitions.pernode";

	public static final String SASL_QOP_LEVEL = "hive.server2.thrift.sasl.qop";
	public static final String HIVE_SERVER_AUTHENTICATION = "hive.server2.authentication";
	public static final String HIVE_SERVER_AUTHENTICATION_NOSASL = "nosasl";
	/**
	 * The values of HIVE_SERVER_AUTHENTICATION are lowercase ("nosasl", "ldap"), while this JDBC
	 * URL fragment spells "auth=noSasl" in mixed case, so the two strings cannot stand in for each
	 * other.
	 */
	public static final String HIVE_SERVER_AUTHENTICATION_POSTFIX_NOSASL = "auth=noSasl";
	public static final String HIVE_SERVER_AUTHENTICATION_LDAP = "ldap";

	public static final String HIVE_SERVER_PRINCIPAL = "hive.server2.authentication.kerberos.principal";

	public static final String HIVE_SERVER_TRANSPORT_MODE = "hive.server2.transport.mode";
	public static final String HIVE_SERVER_THRIFT_HTTP_PATH = "hive.server2.thrift.http.path";
	public static final String HIVE_SERVER_THRIFT_HTTP_PORT = "hive.server2.thrift.http.port";
	public static final String HIVE_SERVER_TRANSPORT_MODE_HTTP = "http";
	public static final String HIVE_SERVER_THRIFT_HTTP_PATH_DEFAULT = "cliservice";
	/**
	 * The text ends with "httpPath=" so that a path can be appended. With
	 * HIVE_SERVER_THRIFT_HTTP_PATH_DEFAULT it reads "transportMode=http;httpPath=cliservice", and
	 * the ";" separates parameters in a HiveServer2 JDBC URL.
	 */
	public static final String HIVE_SERVER_TRANSPORT_MODE_POSTFIX_HTTP = "transportMode=http;httpPath=";


	public static final String HIVE_ZOOKEEPER_QUORUM = "hive.zookeeper.quorum";
	public static final String HIVE_ZOOKEEPER_CLIENT_PORT = "hive.zookeeper.client.port";
	public static final String HIVE_SERVER_ZOOKEEPER_NAMESPACE = "hive.server2.zookeeper.namespace";
	/**
	 * The text ends with "=" so a namespace name can follow. Together with
	 * HIVE_JDBC_SERVICE_DISCOVERY_MODE_ZOOKEEPER, the URL part reads
	 * "serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" followed by that name.
	 */
	public static final String HIVE_JDBC_ZOOKEEPER_NAMESPACE = "zooKeeperNamespace=";
	public static final String HIVE_SERVER_DYNAMIC_SERVICE_DISCOVERY = "hive.server2.support.dynamic.service.discovery";
	public static final String HIVE_JDBC_SERVICE_DISCOVERY_MODE_ZOOKEEPER = "serviceDiscoveryMode=zooKeeper";

	public static final String HIVE_HASHTABLE_KEY_COUNT_ADJUSTMENT = "hive.hashtable.key.count.adjustment";
	public static final String HIVE_MAPJOIN_OPTIMIZED_HASHTABLE = "hive.mapjoin.optimized.hashtable";

	//define Hive 3 specific config key names
	public static final String HIVE3_STRICT_CHECKS_BUCKETING = "hive.strict.checks.bucketing";
	public static final String HIVE3_STRICT_CHECKS_TYPE_SAFETY = "hive.strict.checks.type.safety";
	public static final String HIVE3_STRICT_CHECKS_ORDERBY_NO_LIMIT = "hive.strict.checks.orderby.no.limit";
	public static final String HIVE3_STRICT_CHECKS_NO_PARTITION_FILTER = "hive.strict.checks.no.partition.filter";
	public static final String HIVE3_STRICT_CHECKS_CARTESIAN_PRODUCT = "hive.strict.checks.cartesian.product";
	public static final String HIVE3_REMOVE_ORDERBY_IN_SUBQUERY = "hive.remove.orderby.in.subquery";
	public static final String HIVE3_VECTORIZED_EXECUTION_ENABLED = "hive.vectorized.execution.enabled";

	/**
	 * The map sets seven Hive 3 keys, each to the text "false". ImmutableMap.Builder.build()
	 * throws IllegalArgumentException on a repeated key, which here would fail class
	 * initialization and with it every use of ObsavoConf, so each key may appear only once.
	 * Iteration follows the order of the put calls.
	 */
	public static final Map<String, String> HIVE3_REQUIRED_KEYS_VALUES = ImmutableMap.<String, String>builder()
			.put(HIVE3_STRICT_CHECKS_BUCKETING, "false")
			.put(HIVE3_STRICT_CHECKS_TYPE_SAFETY, "false")
			.put(HIVE3_STRICT_CHECKS_ORDERBY_NO_LIMIT, "false")
			.put(HIVE3_STRICT_CHECKS_NO_PARTITION_FILTER, "false")
			.put(HIVE3_STRICT_CHECKS_CARTESIAN_PRODUCT, "false")
			.put(HIVE3_REMOVE_ORDERBY_IN_SUBQUERY, "false")
			.put(HIVE3_VECTORIZED_EXECUTION_ENABLED, "false").build();

	public static final String HIVE_METASTORE_URIS = "hive.metastore.uris";
	public static final String HIVE_METASTORE_CLIENT_SOCKET_TIMEOUT = "hive.metastore.client.socket.timeout";
	public static final String HIVE_METASTORE_WAREHOUSE_DIR = "hive.metastore.warehouse.dir";
	public static final String HIVE_METASTORE_EXECUTE_SETUGI = "hive.metastore.execute.setugi";
	public static final String HIVE_METASTORE_SASL_ENABLED = "hive.metastore.sasl.enabled";
	public static final String HIVE_METASTORE_KERBEROS_PRINCIPAL = "hive.metastore.kerberos.principal";
	/**
	 * The list holds the six metastore keys above in declaration order. ImmutableList.of rejects
	 * null elements, and each element is a compile-time constant already set before this list is
	 * built.
	 */
	public static final List<String> HIVE_METASTORE_KEYS = ImmutableList.of(HIVE_METASTORE_URIS,
			HIVE_METASTORE_CLIENT_SOCKET_TIMEOUT, HIVE_METASTORE_WAREHOUSE_DIR,
			HIVE_METASTORE_EXECUTE_SETUGI, HIVE_METASTORE_SASL_ENABLED, HIVE_METASTORE_KERBEROS_PRINCIPAL);
	//
	// Kerberos properties
	//
	public static final String JAVA_KRB5_REALM = "java.security.krb5.realm";
	/**
	 * JAVA_KRB5_REALM, JAVA_KRB5_KDC and JAVA_KRB5_CONF are the JDK system property names for the
	 * Kerberos realm, the KDC host and the krb5.conf path.
	 */
	public static final String JAVA_KRB5_KDC = "java.security.krb5.kdc";
	public static final String JAVA_KRB5_CONF = "java.security.krb5.conf";

	public static final String JAVA_SECURITY_USE_SUBJECT_CREDS = "javax.security.auth.useSubjectCredsOnly";

	//
	// constants
	//

	public static final String PREFIX_ENV = "env:";
	/**
	 * These prefixes are placed in front of a bare name. For example, ENV_HADOOP_CONF_DIR is
	 * "env:HADOOP_CONF_DIR" and SYSTEM_HDP_VERSION is "system:hdp.version".
	 */
	public static final String PREFIX_SYSTEM = "system:";

	public static final String HADOOP_CLASSPATH = "HADOOP_CLASSPATH";
	public static final String HADOOP_CONF_DIR = "HADOOP_CONF_DIR";
	public static final String HIVE_CONF_DIR = "HIVE_CONF_DIR";

	public static final String ENV_HADOOP_CLASSPATH = PREFIX_ENV + HADOOP_CLASSPATH;
	public static final String ENV_HADOOP_CONF_DIR = PREFIX_ENV + HADOOP_CONF_DIR;
	public static final String ENV_HIVE_CONF_DIR = PREFIX_ENV + HIVE_CONF_DIR;

	public static final String HDP_VERSION = "hdp.version";
	public static final String SYSTEM_HDP_VERSION = PREFIX_SYSTEM + HDP_VERSION;
	/**
	 * The value starts with the same "system:" text as PREFIX_SYSTEM but is a literal, so it does
	 * not follow changes to that prefix.
	 */
	public static final String SYSTEM_JAVA_VERSION = "system:java.runtime.version";

	public static final String KDC_HOST = "KDC_HOST";

	public static final String OBSAVO_OPERATION_ID = "obsavo.operation.id";

	public static final String OBSAVO_PROXY_NAME = "obsavo.proxy.name";
	public static final String OBSAVO_PROXY_SOURCE = "obsavo.proxy.source";
	public static final String OBSAVO_PROXY_APP_SERVER_ADDRESS = "obsavo.proxy.appServer";

	public static final String OBSAVO_PROXY_APP_SERVER_KERBERIZED_PROFILE = "kerberos";
	/**
	 * spring.profiles.active is Spring's comma-separated list of active profiles. The profile name
	 * "kerberos" above has the same text as HADOOP_SECURITY_AUTHENTICATION_KERBEROS but is a
	 * separate constant.
	 */
	public static final String OBSAVO_PROXY_APP_SERVER_ENABLED_PROFILES = "spring.profiles.active";

	public static final String OBSAVO_PROCESS_NAME = "obsavo.testing.process.name";
	/**
	 * Evaluates to "spark.obsavo.testing.process.name". spark-submit forwards only keys starting
	 * with "spark.", so the prefix lets the value reach the Spark application.
	 */
	public static final String OBSAVO_SPARK_PROCESS_NAME = "spark." + OBSAVO_PROCESS_NAME;

	/**
	 * Class names are held as text, so this class compiles and loads without the Hadoop or Hive
	 * jars. A misspelled name surfaces only when something resolves it at run time.
	 */
	public static final String CLASS_ADL = "org.apache.hadoop.fs.adl.Adl";
	public static final String CLASS_ADL_FILESYSTEM = "org.apache.hadoop.fs.adl.AdlFileSystem";
	public static final String CLASS_DISTRIBUTED_FILESYSTEM = "org.apache.hadoop.hdfs.DistributedFileSystem";

	/**
	 * This is Hadoop's StandardSocketFactory, the direct-connection value that the comment on
	 * HADOOP_RPC_SOCKET_FACTORY_CLASS_DEFAULT_KEY refers to.
	 */
	public static final String CLASS_OBSAVO_SOCKET_FACTORY = "org.apache.hadoop.net.StandardSocketFactory";
	/**
	 * This class and CLASS_REQUEST_HEDGING_RM_FAILOVER_PROXY_PROVIDER are Hadoop classes that
	 * YARN_CLIENT_FAILOVER_PROXY_PROVIDER can name.
	 */
	public static final String CLASS_CONFIGURED_RM_FAILOVER_PROXY_PROVIDER =
			"org.apache.hadoop.yarn.client.ConfiguredRMFailoverProxyProvider";
	public static final String CLASS_REQUEST_HEDGING_RM_FAILOVER_PROXY_PROVIDER =
			"org.apache.hadoop.yarn.client.RequestHedgingRMFailoverProxyProvider";

	public static final String CLASS_ORC_INPUT_FORMAT = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
	public static final String CLASS_ORC_OUTPUT_FORMAT = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
	public static final String CLASS_ORC_SERDE = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";

	/**
	 * These three are the older parquet.hive package names, kept beside the
	 * org.apache.hadoop.hive.ql.io.parquet names below. Each set lists an input format, an output
	 * format and a SerDe.
	 */
	public static final String CLASS_PARQUET_INPUT_FORMAT_DEPR = "parquet.hive.DeprecatedParquetInputFormat";
	public static final String CLASS_PARQUET_OUTPUT_FORMAT_DEPR = "parquet.hive.DeprecatedParquetOutputFormat";
	public static final String CLASS_PARQUET_SERDE_DEPR = "parquet.hive.serde.ParquetHiveSerDe";
	public static final String CLASS_PARQUET_INPUT_FORMAT = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
	public static final String CLASS_PARQUET_OUTPUT_FORMAT = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
	public static final String CLASS_PARQUET_SERDE = "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe";

	public static final String CLASS_RC_INPUT_FORMAT = "org.apache.hadoop.hive.ql.io.RCFileInputFormat";
	public static final String CLASS_RC_OUTPUT_FORMAT = "org.apache.hadoop.hive.ql.io.RCFileOutputFormat";
	public static final String CLASS_RC_SERDE = "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe";

	public static final String CLASS_TEXTFILE_INPUT_FORMAT = "org.apache.hadoop.mapred.TextInputFormat";
	public static final String CLASS_TEXTFILE_OUTPUT_FORMAT = "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat";
	public static final String CLASS_TEXTFILE_SERDE = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";

	public static final String CLASS_SEQUENCEFILE_INPUT_FORMAT = "org.apache.hadoop.mapred.SequenceFileInputFormat";
	public static final String CLASS_SEQUENCEFILE_OUTPUT_FORMAT = "org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat";

	/**
	 * The class name is the same as CLASS_TEXTFILE_SERDE, but the two constants are separate, so
	 * either can change without the other.
	 */
	public static final String CLASS_SEQUENCEFILE_SERDE = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";

	public static final String CLASS_LOG4J_STRING_MATCH_FILTER = "org.apache.log4j.varia.StringMatchFilter";
	public static final String CLASS_LOG4J_DENY_ALL_FILTER = "org.apache.log4j.varia.DenyAllFilter";

	public static final String CLASS_HADOOP_SECURITYUTIL = "org.apache.hadoop.security.SecurityUtil";

	/**
	 * Six entries start with a dot, and two are whole key names,
	 * "yarn.resourcemanager.fs.state-store.uri" and "hadoop.security.auth_to_local". Every string
	 * ends with itself, so an ending test matches the whole names too. The leading dot stops
	 * ".opts" from matching a key that merely ends in "opts", such as "xopts".
	 */
	public static final String[] UNTRIMMED_PROPERTY_ENDINGS = {".administrators",
			"yarn.resourcemanager.fs.state-store.uri", "hadoop.security.auth_to_local", ".zk-acl", ".opts",
			".extraJavaOptions", ".acl-modify-job", ".acl-view-job"};

	/**
	 * Properties with these keys allow empty values even if they are marked as required.
	 */
	public static final Set<String> REQUIRED_PROPERTIES_ALLOWING_EMPTY_VALUES = ImmutableSet.of(DFS_ENCRYPTION_KEY_PROVIDER_URI);

	public static final String[] OVERRIDE_TEZ_VERSIONS = {"2.2.4.2-2", "2.2.6.0-2800", "2.3.0.0-2557"};

	public static final String VERSION_INCOMPATIBLE_MISSING_HANDLING = "7.3.1";

	// This property is used by pushdown operator to identify the errors reported from a node when user input is involved
	public static final String SPARK_ERROR_INPUT = "INPUT";
	// This property is used by pushdown operator to get user exception message
	public static final String PUSHDOWN_DRIVER_LOGS_KEY = "%%%driverlog%%%";

	public static final String DIR_WILDCARD = "/*";
	public static final String JOB_ID_PREFIX = "JOB_ID_";
	//Log parsing
	// Hadoop MR log
	public static final String HIVE_JOB_ID_LOG_LINE_MR = "Starting Job =";
	// Hadoop Spark log
	public static final String HIVE_JOB_ID_LOG_LINE_SPARK = "Running with YARN Application =";
	// Hadoop Tez log
	public static final String HIVE_JOB_ID_LOG_LINE_TEZ = "Executing on YARN cluster with App id";

	/**
	 * The pattern is "application_", exactly 13 digits, "_", then four or more digits, so
	 * "application_1234567890123_0042" matches but a final part of "42" does not. The pattern has
	 * no anchors, so a search finds an ID inside a longer log line.
	 */
	public static final String APPLICATION_ID_REGEX = "application_[0-9]{13}_[0-9]{4,}";
	/**
	 * This has the same shape as APPLICATION_ID_REGEX with a "job_" prefix, for example
	 * "job_1234567890123_0001".
	 */
	public static final String JOB_ID_REGEX = "job_[0-9]{13}_[0-9]{4,}";

	public static final String OBSAVO_COMMON_JAR = "obsavo-common.jar";
	public static final String OBSAVO_HIVE_JAR = "obsavo-hive.jar";
	public static final String OBSAVO_SECURITY_JAR = "obsavo-security.jar";
	public static final String OBSAVO_HADOOP_JAR = "obsavo-hadoop.jar";
	public static final String OBSAVO_MR_JAR = "obsavo-mr.jar";
	public static final String OBSAVO_HADOOP_CUSTOM_JAR = "obsavo-hadoop-custom.jar";
	public static final String OBSAVO_SPARK_3_JAR = "obsavo-spark3.jar";
	/**
	 * The value starts with "obsavo-hive" yet neither equals OBSAVO_HIVE_JAR nor starts with
	 * VERSION_DEPENDENT_OBSAVO_HIVE_JAR_PREFIX, whose underscore keeps it apart.
	 */
	public static final String OBSAVO_UDF_RM_JAR = "obsavo-hive-solrevex.jar";
	public static final String OBSAVO_CLASSLOADER_JAR = "obsavo-classloader.jar";
	/**
	 * The value ends with a hyphen, so appending a suffix directly gives thread names like
	 * "CleaningThread-1".
	 */
	public static final String CLEANING_THREAD_PREFIX = "CleaningThread-";

	/**
	 * Uses an underscore, unlike the hyphen in OBSAVO_HIVE_JAR, so a prefix test with this value
	 * never matches "obsavo-hive.jar".
	 */
	public static final String VERSION_DEPENDENT_OBSAVO_HIVE_JAR_PREFIX = "obsavo_hive-";

	public static final String ZOOKEEPER_PRINCIPAL_HOST = "ZOOKEEPER_PRINCIPAL_HOST";
}
