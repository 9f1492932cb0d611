/*
 * Gathers, as constants, the property keys, default values, class names, jar names and text
 * patterns that Obsavo uses to read and write Hadoop, YARN, HDFS, Azure storage, MapReduce, Spark,
 * Tez and Hive settings. It holds no logic and no mutable fields. Most fields are compile-time
 * constants, which javac copies into every class that reads them, so changing a value means
 * recompiling those callers as well. The few collections are Guava immutable ones built once at
 * class initialization, and the two arrays are plain Java arrays. Many keys repeat the text of a
 * prefix constant beside them instead of being built from it, so renaming a prefix does not carry
 * over to those keys.
 */
package eu.obsavo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for configuration keys, default values
 * and class names used by Obsavo.
 */


public class ObsavoConf {

    /*
    ###########################
    Common
    ###########################
     */

    public static final String SPARK_GC_MONITOR_LOOKBACK_SECONDS = "solrevex.obsavo.spark.lookbacksecs";

    /**
     * Both GC-monitor keys share the text prefix solrevex.obsavo.spark., and no prefix constant in
     * this class holds it, so renaming that namespace means editing each literal by hand.
     */
    public static final String SPARK_GC_MONITOR_TRESHOLD = "solrevex.obsavo.spark.gctreshold";

    public static final String SPARK_KRYO_JAVA_SERIALIZER_CLASSES = "solrevex.obsavo.spark.kryo.java.classes";

    /**
     * A fully qualified class name, not a property key. It is the kind of value Spark accepts
     * under SPARK_KRYO_REGISTRATOR (spark.kryo.registrator). Because it is held as a string, a
     * wrong package or class name only shows up when something loads it by name.
     */
    public static final String SPARK_OBSAVO_KRYO_REGISTRATOR_CLASSNAME = "eu.obsavo.spark.kryo.ObsavoKryoRegistrator";

    public static final String PARTITION_ID = "partition_id";

    /** error flag */
    public static final String USER_ERROR_FLAG = "_PROCESS_ERROR_FLAG";

    /**
     * Bare names with no directory or extension, the same as the file names YARN gives a
     * container's stdout, stderr and syslog logs.
     */
    public static final String LOG_STDOUT = "stdout";
    public static final String LOG_STDERR = "stderr";
    public static final String LOG_SYSLOG = "syslog";

    /**
     * Both values count minutes. The tolerance (20) is twice the frequency (10), so one tolerance
     * window spans two relogin intervals.
     */
    public static final int TGT_RELOGIN_FREQ_MINUTES = 10;
    public static final int TGT_RELOGIN_TOLERANCE_MINUTES = 20;

    /*
    ###########################
    Common Hadoop
    ###########################
     */

    /* Hadoop framework */
    public static final String FS_DEFAULT_NAME_KEY = "fs.defaultFS";
    /**
     * The deprecated Hadoop name for fs.defaultFS. Hadoop's Configuration maps it through its
     * deprecation table, but a plain map of properties read without Configuration sees the two
     * keys as unrelated strings.
     */
    public static final String FS_DEFAULT_NAME_KEY_DEPR = "fs.default.name";
    /**
     * Follows Hadoop's fs.<scheme>.impl convention and takes a FileSystem class name.
     * CLASS_DISTRIBUTED_FILESYSTEM further down is the matching value for the hdfs scheme.
     */
    public static final String FS_HDFS_IMPL = "fs.hdfs.impl";
    public static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";
    /**
     * A value for HADOOP_SECURITY_AUTHENTICATION, not a key.
     * OBSAVO_PROXY_APP_SERVER_KERBERIZED_PROFILE holds the same text in a different role, so the
     * two must not be merged just because they compare equal.
     */
    public static final String HADOOP_SECURITY_AUTHENTICATION_KERBEROS = "kerberos";
    public static final String HADOOP_SECURITY_AUTHORIZATION = "hadoop.security.authorization";
    /**
     * This key also appears in UNTRIMMED_PROPERTY_ENDINGS. It is the only entry in that list that
     * is referenced by constant rather than written as a literal.
     */
    public static final String HADOOP_SECURITY_AUTH_TO_LOCAL = "hadoop.security.auth_to_local";
    public static final String HADOOP_SECURITY_TOKEN_SERVICE_USE_IP = "hadoop.security.token.service.use_ip";
    /**
     * Takes a socket factory class name; the CLASS_*_SOCKET_FACTORY constants further down are its
     * candidate values.
     */
    public static final String HADOOP_RPC_SOCKET_FACTORY_CLASS_DEFAULT_KEY = "hadoop.rpc.socket.factory.class.default";
    /**
     * Hadoop's SOCKS socket factory, named in CLASS_SOCKS_SOCKET_FACTORY, reads its proxy from
     * this key as host:port.
     */
    public static final String HADOOP_SOCKS_SERVER_KEY = "hadoop.socks.server";
    public static final String HADOOP_REGISTRY_ZK_QUORUM = "hadoop.registry.zk.quorum";

    /**
     * Lower-case text forms of the two booleans, equal to what Boolean.toString returns.
     * HIVE3_REQUIRED_KEYS_VALUES uses the false form for each of its entries.
     */
    public static final String PROPERTY_VALUE_TRUE = "true";
    public static final String PROPERTY_VALUE_FALSE = "false";

    public static final String IO_COMPRESSION_CODECS = "io.compression.codecs";

    /*
    ###########################
    YARN
    ###########################
     */

    /* Resource Manager Listener Ports */
    public static final int DEFAULT_RM_PORT = 8032;
    /**
     * With DEFAULT_RM_PORT (8032), these are YARN's standard resource manager listener ports: 8030
     * for the scheduler and 8031 for the resource tracker.
     */
    public static final int DEFAULT_RM_SCHEDULER_PORT = 8030;
    public static final int DEFAULT_RM_RESOURCE_TRACKER_PORT = 8031;

    /**
     * These prefixes nest: YARN_PREFIX starts RM_PREFIX and NM_PREFIX, and RM_PREFIX starts
     * RM_HA_PREFIX. Each ends in a dot, so appending a bare suffix such as hostname yields a
     * complete key. The keys below repeat the prefix text instead of concatenating it, so any
     * prefix edit must be mirrored by hand.
     */
    public static final String YARN_PREFIX = "yarn.";
    public static final String RM_PREFIX = "yarn.resourcemanager.";
    public static final String NM_PREFIX = "yarn.nodemanager.";
    public static final String RM_HA_PREFIX = "yarn.resourcemanager.ha.";

    /* Resource Manager HA related*/
    public static final String RM_HA_ENABLED = "yarn.resourcemanager.ha.enabled";
    /**
     * In YARN's HA layout, this key lists resource manager ids. Per-id keys are formed by
     * appending a dot and an id to properties such as RM_ADDRESS, as in
     * yarn.resourcemanager.address.rm1.
     */
    public static final String RM_HA_IDS = "yarn.resourcemanager.ha.rm-ids";

    /* RM properties */
    public static final String RM_HOSTNAME = "yarn.resourcemanager.hostname";
    public static final String RM_ADDRESS = "yarn.resourcemanager.address";
    public static final String RM_SCHEDULER_ADDRESS = "yarn.resourcemanager.scheduler.address";
    public static final String RM_RESOURCE_TRACKER_ADDRESS = "yarn.resourcemanager.resource-tracker.address";
    public static final String RM_ADMIN_ADDRESS = "yarn.resourcemanager.admin.address";

    public static final String RM_SCHEDULER_MAXIMUM_ALLOCATION_MB = "yarn.scheduler.maximum-allocation-mb";
    /**
     * Memory values here count megabytes, as the -mb keys imply. 8 * 1024 = 8192 MB, that is 8
     * GiB, against a 1024 MB minimum below. The vcore bounds run from 1 to 32.
     */
    public static final int RM_SCHEDULER_MAXIMUM_ALLOCATION_MB_DEFAULT = 8 * 1024;
    public static final String RM_SCHEDULER_MAXIMUM_ALLOCATION_VCORES = "yarn.scheduler.maximum-allocation-vcores";
    public static final int RM_SCHEDULER_MAXIMUM_ALLOCATION_VCORES_DEFAULT = 32;
    public static final String RM_SCHEDULER_MINIMUM_ALLOCATION_MB = "yarn.scheduler.minimum-allocation-mb";
    public static final int RM_SCHEDULER_MINIMUM_ALLOCATION_MB_DEFAULT = 1024;
    public static final String RM_SCHEDULER_MINIMUM_ALLOCATION_VCORES = "yarn.scheduler.minimum-allocation-vcores";
    public static final int RM_SCHEDULER_MINIMUM_ALLOCATION_VCORES_DEFAULT = 1;
    public static final String YARN_APPLICATION_CLASSPATH = "yarn.application.classpath";
    /**
     * Holds six entries separated by a comma and a space, one directory wildcard and one lib
     * wildcard for each of the common, hdfs and yarn homes. The $HADOOP_*_HOME references are
     * literal text here and nothing in this class expands them. Splitting on the comma alone
     * leaves a leading space on the last five entries.
     */
    public static final String YARN_APPLICATION_CLASSPATH_DEFAULT = "$HADOOP_COMMON_HOME/share/hadoop/common/*, " +
            "$HADOOP_COMMON_HOME/share/hadoop/common/lib/*, " +
            "$HADOOP_HDFS_HOME/share/hadoop/hdfs/*, " +
            "$HADOOP_HDFS_HOME/share/hadoop/hdfs/lib/*, " +
            "$HADOOP_YARN_HOME/share/hadoop/yarn/*, " +
            "$HADOOP_YARN_HOME/share/hadoop/yarn/lib/*";

    /* yarn utils */
    public static final String RM_WEBAPP_ADDRESS = "yarn.resourcemanager.webapp.address";
    /**
     * The log directory and its suffix are separate keys. YARN places aggregated logs under the
     * directory, then the user name, then the suffix.
     */
    public static final String NM_REMOTE_APP_LOG_DIR = "yarn.nodemanager.remote-app-log-dir";
    public static final String NM_REMOTE_APP_LOG_DIR_SUFFIX = "yarn.nodemanager.remote-app-log-dir-suffix";

    /* resource manager principal for kerberos */
    public static final String RM_PRINCIPAL = "yarn.resourcemanager.principal";

    /*
    ###########################
    HDFS
    ###########################
     */

    public static final String DFS_DEFAULT_BITLENGTH = "hadoop.security.key.default.bitlength";
    /**
     * DFS_DEFAULT_BITLENGTH above holds a hadoop.security.* key despite its DFS_ name. This key
     * and DFS_ENCRYPT_ALGORITHM belong to data-transfer encryption.
     */
    public static final String DFS_CIPHER_KEY_BITLENGTH = "dfs.encrypt.data.transfer.cipher.key.bitlength";
    public static final String DFS_ENCRYPT_ALGORITHM = "dfs.encrypt.data.transfer.algorithm";
    /**
     * In Hadoop's convention, dfs.nameservices lists comma-separated ids, while DFS_NAMESERVICE_ID
     * names a single one.
     */
    public static final String DFS_NAMESERVICES = "dfs.nameservices";
    public static final String DFS_NAMESERVICE_ID = "dfs.nameservice.id";
    public static final String DFS_NAMENODE_RPC_ADDRESS_KEY = "dfs.namenode.rpc-address";
    public static final String DFS_REPLICATION_KEY = "dfs.replication";
    public static final String DFS_CLIENT_USE_DN_HOSTNAME = "dfs.client.use.datanode.hostname";
    public static final String DFS_USER_HOME_DIR_PREFIX = "dfs.user.home.dir.prefix";
    public static final String DFS_ENCRYPTION_KEY_PROVIDER_URI = "dfs.encryption.key.provider.uri";

    /**
     * This prefix has no trailing dot. In Hadoop's convention the full key is this text plus a dot
     * and a nameservice id, e.g. dfs.ha.namenodes.ns1. The failover proxy provider prefix below
     * follows the same pattern, e.g. dfs.client.failover.proxy.provider.ns1.
     */
    public static final String DFS_HA_NAMENODES_KEY_PREFIX = "dfs.ha.namenodes";
    /**
     * Despite its name, this constant holds the automatic-failover key, not a switch that turns HA
     * itself on.
     */
    public static final String DFS_HA_ENABLED_KEY = "dfs.ha.automatic-failover.enabled";
    public static final String DFS_HA_CLIENT_FAILOVER_PROXY_PROVIDER_KEY_PREFIX =
            "dfs.client.failover.proxy.provider";

    public static final String DFS_NAMENODE_KERBEROS_PRINCIPAL_KEY = "dfs.namenode.kerberos.principal";
    public static final String DFS_NAMENODE_HTTP_ADDRESS_KEY = "dfs.namenode.http-address";

    /**
     * Hadoop's failover ZooKeeper quorum. HADOOP_REGISTRY_ZK_QUORUM and HIVE_ZOOKEEPER_QUORUM are
     * separate keys and can name different ensembles.
     */
    public static final String HA_ZOOKEEPER_QUORUM = "ha.zookeeper.quorum";

    /*
    ###########################
    ABFS
    ###########################
     */

    public static final String FS_AZURE_ACCOUNT_KEYPROVIDER = "fs.azure.account.keyprovider.";
    public static final String FS_AZURE_SHELLKEYPROVIDER_SCRIPT = "fs.azure.shellkeyprovider.script";
    /**
     * Like the key-provider prefix two lines up, this ends in a dot and is not a complete key.
     * Hadoop's Azure keys append the storage account host name after it.
     */
    public static final String FS_AZURE_ACCOUNT_KEY = "fs.azure.account.key.";

    /*
    ###########################
    ADL
    ###########################
     */

    public static final String FS_ABSTRACTFILESYSTEM_ADL_IMPL = "fs.AbstractFileSystem.adl.impl";
    /**
     * Hadoop loads two kinds of implementation per scheme: the AbstractFileSystem key above takes
     * CLASS_ADL, and this fs.<scheme>.impl key takes CLASS_ADL_FILESYSTEM.
     */
    public static final String FS_ADL_IMPL = "fs.adl.impl";

    /**
     * The credential key's text ends in credential, so it matches the credential$ pattern listed
     * in SENSITIVE_CONFIG_KEYS_DEFAULT.
     */
    public static final String DFS_ADLS_OAUTH2_ACCESS_TOKEN_PROVIDER_TYPE = "dfs.adls.oauth2.access.token.provider.type";
    public static final String DFS_ADLS_OAUTH2_REFRESH_URL = "dfs.adls.oauth2.refresh.url";
    public static final String DFS_ADLS_OAUTH2_CLIENT_ID = "dfs.adls.oauth2.client.id";
    public static final String DFS_ADLS_OAUTH2_CREDENTIAL = "dfs.adls.oauth2.credential";

    /*
    ###########################
    MR
    ###########################
     */

    public static final String YARN_CLIENT_FAILOVER_PROXY_PROVIDER = "yarn.client.failover-proxy-provider";

    public static final String MAPREDUCE_JOB_AM_ACCESS_DISABLED = "mapreduce.job.am-access-disabled";

    public static final String YARN_TIMELINE_SERVICE_ENABLED = "yarn.timeline-service.enabled";

    public static final String SENSITIVE_CONFIG_KEYS_KEY = "hadoop.security.sensitive-config-keys";

    /**
     * Nine regular expressions, one per line. Each line starts with four spaces and ends in a
     * newline, including the last. Java's String.split drops the empty piece after the final
     * newline, but the spaces stay on each pattern unless trimmed, and an untrimmed pattern would
     * demand four literal spaces before its text. The last pattern matches this setting's own key.
     * Example: fs.azure.account.key.acct1 matches fs.azure.account.key.*.
     */
    public static final String SENSITIVE_CONFIG_KEYS_DEFAULT = "    " +
            "secret$" + "\n" +
            "    [Pp]assword$" + "\n" +
            "    ssl.keystore.pass$" + "\n" +
            "    fs.s3.*[Ss]ecret.?[Kk]ey" + "\n" +
            "    fs.s3a.*.server-side-encryption.key" + "\n" +
            "    fs.azure.account.key.*" + "\n" +
            "    credential$" + "\n" +
            "    oauth.*token$" + "\n" +
            "    hadoop.security.sensitive-config-keys" + "\n";

    /**
     * FRAMEWORK_NAME is the key and YARN_FRAMEWORK_NAME is the value that selects YARN as the
     * MapReduce framework.
     */
    public static final String FRAMEWORK_NAME = "mapreduce.framework.name";

    public static final String YARN_FRAMEWORK_NAME = "yarn";

    public static final String MAPREDUCE_APP_SUBMISSION_CROSS_PLATFORM = "mapreduce.app-submission.cross-platform";

    /**
     * MR_AM_PREFIX extends MR_PREFIX with am., and MR_AM_STAGING_DIR extends MR_AM_PREFIX. All
     * three are separate literals, so they stay consistent only by hand.
     */
    public static final String MR_PREFIX = "yarn.app.mapreduce.";

    public static final String MR_AM_PREFIX = "yarn.app.mapreduce.am.";
    public static final String MR_AM_STAGING_DIR = "yarn.app.mapreduce.am.staging-dir";

    public static final String MAPREDUCE_APPLICATION_FRAMEWORK_PATH = "mapreduce.application.framework.path";

    public static final String MAPREDUCE_APPLICATION_CLASSPATH = "mapreduce.application.classpath";

    /**
     * Job-name keys for two engines: mapred.job.name for MapReduce, and spark.app.name when Hive
     * runs on Spark.
     */
    public static final String MR_JOB_NAME = "mapred.job.name";
    public static final String HIVE_ON_SPARK_JOB_NAME = "spark.app.name";

    /**
     * MR_HISTORY_PREFIX ends in a dot and is the leading text of each of the five history keys
     * after it, through MR_HISTORY_WEBAPP_ADDRESS.
     */
    public static final String MR_HISTORY_PREFIX = "mapreduce.jobhistory.";
    public static final String MR_HISTORY_ADDRESS = "mapreduce.jobhistory.address";
    public static final String MR_HISTORY_INTERMEDIATE_DONE_DIR = "mapreduce.jobhistory.intermediate-done-dir";
    public static final String MR_HISTORY_DONE_DIR = "mapreduce.jobhistory.done-dir";

    public static final String MR_HISTORY_PRINCIPAL = "mapreduce.jobhistory.principal";

    public static final String MR_HISTORY_WEBAPP_ADDRESS = "mapreduce.jobhistory.webapp.address";

    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes. It is private, so only the two memory defaults
     * below read it. Declaring it long matters for multiples: 2 * GB = 2,147,483,648 exceeds the
     * int maximum of 2,147,483,647.
     */
    private static final long GB = 1_073_741_824L;
    /* spark */
    public static final String DRIVER_MEMORY = "spark.driver.memory";
    /**
     * Counted in bytes (one GiB), unlike the Tez, MapReduce and YARN defaults elsewhere, which
     * count megabytes. Convert units before comparing the two kinds.
     */
    public static final long DRIVER_MEMORY_DEFAULT = GB;
    public static final String DRIVER_CORES = "spark.driver.cores";
    public static final int DRIVER_CORES_DEFAULT = 1;
    public static final String EXECUTOR_MEMORY = "spark.executor.memory";
    public static final long EXECUTOR_MEMORY_DEFAULT = GB;
    public static final String EXECUTOR_CORES = "spark.executor.cores";
    public static final int DEFAULT_EXECUTOR_CORES = 1;
    public static final String DRIVER_EXTRA_JAVA_OPTIONS = "spark.driver.extraJavaOptions";
    public static final String EXECUTOR_EXTRA_JAVA_OPTIONS = "spark.executor.extraJavaOptions";
    public static final String TASK_CPUS = "spark.task.cpus";
    public static final String EXECUTOR_INSTANCES = "spark.executor.instances";
    /**
     * Two executor instances by default, whereas the dynamic-allocation initial and minimum
     * defaults below are 1 each.
     */
    public static final int DEFAULT_EXECUTOR_INSTANCES = 2;
    /**
     * No key in this class pairs with it, unlike most defaults here. As a compile-time constant,
     * it is copied into each class that reads it.
     */
    public static final int PARTITION_PER_EXECUTOR_WARNING_THRESHOLD = 100;
    public static final String CONF_SPARK_JAR = "spark.yarn.jar";
    public static final String DEPLOY_MODE = "spark.submit.deployMode";
    public static final String SHUFFLE_SERVICE = "spark.shuffle.blockTransferService";
    public static final String SUBMIT_CROSS_PLATFORM = "spark.app-submission.cross-platform";
    /**
     * Written in upper case, unlike the dotted Spark keys around it, in the style of an
     * environment variable or system property name.
     */
    public static final String SPARK_YARN_MODE = "SPARK_YARN_MODE";
    public static final String EXECUTOR_MEMORY_OVERHEAD = "spark.yarn.executor.memoryOverhead";
    public static final String DRIVER_MEMORY_OVERHEAD = "spark.yarn.driver.memoryOverhead";
    public static final String DYNAMIC_ALLOCATION_ENABLED = "spark.dynamicAllocation.enabled";
    public static final String SHUFFLE_SERVICE_ENABLED = "spark.shuffle.service.enabled";
    /**
     * The initial and minimum executor defaults are both 1, so the default initial count is never
     * below the default minimum.
     */
    public static final String DYNAMIC_ALLOCATION_INITIAL_EXECUTORS = "spark.dynamicAllocation.initialExecutors";
    public static final int DYNAMIC_ALLOCATION_INITIAL_EXECUTORS_DEFAULT = 1;
    public static final String DYNAMIC_ALLOCATION_MIN_EXECUTORS = "spark.dynamicAllocation.minExecutors";
    public static final int DYNAMIC_ALLOCATION_MIN_EXECUTORS_DEFAULT = 1;
    public static final String DYNAMIC_ALLOCATION_MAX_EXECUTORS = "spark.dynamicAllocation.maxExecutors";
    /**
     * Integer.MAX_VALUE, 2,147,483,647. Adding even 1 to it in int arithmetic wraps to
     * -2,147,483,648, so sums that include it need a long or a check first.
     */
    public static final int DYNAMIC_ALLOCATION_MAX_EXECUTORS_DEFAULT = Integer.MAX_VALUE;
    public static final String SPARK_LOGCONF = "spark.logConf";

    /**
     * Six entries: five end in .* and cover a whole family such as spark.ssl.*, and one names the
     * single key spark.network.sasl.serverAlwaysEncrypt. Read as a regex, the dot before each *
     * also matches any character. Guava's ImmutableSet keeps insertion order and rejects null
     * elements.
     */
    public static final Set<String> ENABLED_IMPORTED_SPARK_SETTINGS = ImmutableSet.of(
            "spark.authenticate.*",
            "spark.network.crypto.*",
            "spark.shuffle.*",
            "spark.io.encryption.*",
            "spark.ssl.*",
            "spark.network.sasl.serverAlwaysEncrypt");

    public static final String TEZ_CONTAINER_REUSE = "tez.am.container.reuse.enabled";
    public static final String TEZ_AM_CORES = "tez.am.resource.cpu.vcores";
    public static final int TEZ_AM_CORES_DEFAULT = 1;
    public static final String TEZ_AM_MEMORY = "tez.am.resource.memory.mb";
    /**
     * Tez sizes count megabytes, as the .mb keys imply: 1536 MB for the application master, and
     * 1024 MB per task set below.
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
     * Both Hive-on-Tez defaults are -1, which is not a usable core count or size in megabytes. Any
     * caller that sums or compares them must handle the negative case separately.
     */
    public static final int HIVE_TEZ_CPU_CORES_DEFAULT = -1;
    public static final String HIVE_TEZ_CONTAINER_SIZE = "hive.tez.container.size";
    public static final int HIVE_TEZ_CONTAINER_SIZE_DEFAULT = -1;
    public static final String HIVE_TEZ_DEFAULT_QUEUES = "hive.server2.tez.default.queues";
    /**
     * The two literals join at compile time into hive.server2.tez.sessions.per.default.queue, so a
     * text search for the full key will not find this line.
     */
    public static final String HIVE_TEZ_SESSIONS_PER_DEFAULT_QUEUE = "hive.server2.tez.sessions.per" +
            ".default.queue";
    public static final int HIVE_TEZ_SESSIONS_PER_DEFAULT_QUEUE_DEFAULT = 1;
    public static final String TEZ_SESSION_AM_DAG_SUBMIT_TIMEOUT_SECS = "tez.session.am.dag.submit.timeout.secs";
    /**
     * 300 seconds, that is five minutes.
     */
    public static final int TEZ_SESSION_AM_DAG_SUBMIT_TIMEOUT_SECS_DEFAULT = 300;

    public static final String HIVE_PREWARM_ENABLED = "hive.prewarm.enabled";
    public static final String HIVE_PREWARM_CONTAINERS = "hive.prewarm.numcontainers";
    public static final int HIVE_PREWARM_CONTAINERS_DEFAULT = 10;
    public static final String MAPRED_MAP_MEMORY_MB = "mapreduce.map.memory.mb";
    /**
     * 1024 MB, the same as RM_SCHEDULER_MINIMUM_ALLOCATION_MB_DEFAULT, so a default map task
     * exactly fills the smallest default YARN allocation.
     */
    public static final int MAPRED_MAP_MEMORY_MB_DEFAULT = 1024;
    public static final String MAPRED_MAP_CORES = "mapreduce.map.cpu.vcores";
    public static final int MAPRED_MAP_CORES_DEFAULT = 1;
    public static final String SPARK_KEYTAB = "spark.yarn.keytab";
    public static final String SPARK_PRINCIPAL = "spark.yarn.principal";
    public static final String SPARK_SECURITY_TOKEN_HIVE_ENABLED = "spark.yarn.security.tokens.hive.enabled";
    public static final String SPARK_SECURITY_TOKEN_HBASE_ENABLED = "spark.yarn.security.tokens.hbase.enabled";
    public static final String SPARK_BINARY_AS_STRING = "spark.sql.parquet.binaryAsString";
    public static final String SPARK_VALIDATE_OUTPUT_SPECS = "spark.hadoop.validateOutputSpecs";
    /**
     * A colon, the Unix path-list separator; joining a.jar and b.jar with it gives a.jar:b.jar.
     */
    public static final String HADOOP_CLASSPATH_DELIMITER = ":";
    /**
     * There are three user-classpath-first switches: one for the executor, one for the driver, and
     * spark.yarn.user.classpath.first, a YARN-specific name.
     */
    public static final String SPARK_EXECUTOR_USERCLASSPATHFIRST = "spark.executor.userClassPathFirst";
    public static final String SPARK_DRIVER_USERCLASSPATHFIRST = "spark.driver.userClassPathFirst";
    public static final String SPARK_YARN_USERCLASSPATHFIRST = "spark.yarn.user.classpath.first";
    public static final String SPARK_EXECUTOR_EXTRACLASSPATH = "spark.executor.extraClassPath";
    public static final String SPARK_DRIVER_EXTRACLASSPATH = "spark.driver.extraClassPath";
    public static final String SPARK_KRYO_REGISTRATOR = "spark.kryo.registrator";
    /**
     * spark.yarn.jars lists jars, while spark.yarn.archive names one archive holding them. In
     * Spark, a set archive replaces the jars list.
     */
    public static final String SPARK_YARN_JARS = "spark.yarn.jars";
    public static final String SPARK_YARN_ARCHIVE = "spark.yarn.archive";
    public static final String SPARK_SUBMIT_PYFILES = "spark.submit.pyFiles";
    public static final String SPARK_YARN_DIST_FILES = "spark.yarn.dist.files";
    public static final String SPARK_YARN_DIST_ARCHIVES = "spark.yarn.dist.archives";
    public static final String SPARK_YARN_DIST_JARS = "spark.yarn.dist.jars";
    /**
     * SPARK_SQL_CATALOGIMPL is the key and SPARK_SQL_CATALOGIMPL_HIVE is the value that selects
     * the Hive catalog.
     */
    public static final String SPARK_SQL_CATALOGIMPL = "spark.sql.catalogImplementation";
    public static final String SPARK_SQL_CATALOGIMPL_HIVE = "hive";
    /**
     * The text is spark.hadoop. followed by RM_HOSTNAME's key. Spark copies spark.hadoop.*
     * settings into the Hadoop configuration with that prefix removed, and the next two keys reach
     * Hadoop the same way.
     */
    public static final String SPARK_RM_HOSTNAME = "spark.hadoop.yarn.resourcemanager.hostname";
    public static final String SPARK_OUTPUT_COMPRESSION = "spark.hadoop.mapred.output.compress";
    public static final String SPARK_INPUT_DIR_RECURSIVE = "spark.hadoop.mapreduce.input.fileinputformat.input.dir.recursive";
    public static final String SPARK_YARN_MAXATTEMPTS = "spark.yarn.maxAppAttempts";

    public static final String HIVESERVER2_ADDRESS = "hiveserver2.address";
    public static final String HIVESERVER2_USE_SSL = "hive.server2.use.SSL";
    /**
     * Ends in a dot. It therefore matches the start of keys such as hive.execution.engine, but not
     * hiveserver2.address, whose text has no dot after hive.
     */
    public static final String HIVE_PREFIX = "hive.";
    public static final String HIVE_EXECUTION_ENGINE = "hive.execution.engine";
    public static final String HIVE_WAREHOUSE_SUBDIR_INHERIT_PERMS = "hive.warehouse.subdir.inherit.perms";
    public static final String DYNAMICPARTITIONINGMODE = "hive.exec.dynamic.partition.mode";
    /**
     * The next constant is this key's text plus .pernode, joined from two literals at compile
     * time. A startsWith test for DYNAMICPARTITIONMAXPARTS therefore also matches the per-node
     * key.
     */
    public static final String DYNAMICPARTITIONMAXPARTS = "hive.exec.max.dynamic.partitions";
    public static final String DYNAMICPARTITIONMAXPARTSPERNODE = "hive.exec.max.dynamic.partitions." +
            "pernode";
    public static final String SASL_QOP_LEVEL = "hive.server2.thrift.sasl.qop";


    /* to detect authentication */
    public static final String HIVE_SERVER_AUTHENTICATION = "hive.server2.authentication";
    /**
     * nosasl and ldap are values of HIVE_SERVER_AUTHENTICATION. auth=noSasl is the matching JDBC
     * URL parameter and differs in case from the server value.
     */
    public static final String HIVE_SERVER_AUTHENTICATION_NOSASL = "nosasl";
    public static final String HIVE_SERVER_AUTHENTICATION_POSTFIX_NOSASL = "auth=noSasl";
    public static final String HIVE_SERVER_AUTHENTICATION_LDAP = "ldap";
    public static final String HIVE_SERVER_PRINCIPAL = "hive.server2.authentication.kerberos.principal";

    public static final String HIVE_SERVER_TRANSPORT_MODE = "hive.server2.transport.mode";
    public static final String HIVE_SERVER_THRIFT_HTTP_PATH = "hive.server2.thrift.http.path";
    public static final String HIVE_SERVER_THRIFT_HTTP_PORT = "hive.server2.thrift.http.port";
    public static final String HIVE_SERVER_TRANSPORT_MODE_HTTP = "http";
    public static final String HIVE_SERVER_THRIFT_HTTP_PATH_DEFAULT = "cliservice";
    /**
     * Ends in httpPath= with no value, so the path goes directly after it; with
     * HIVE_SERVER_THRIFT_HTTP_PATH_DEFAULT it reads transportMode=http;httpPath=cliservice. The
     * two parameters are already joined by the semicolon that Hive JDBC URLs use between session
     * parameters.
     */
    public static final String HIVE_SERVER_TRANSPORT_MODE_POSTFIX_HTTP = "transportMode=http;httpPath=";

    public static final String HIVE_ZOOKEEPER_QUORUM = "hive.zookeeper.quorum";
    public static final String HIVE_ZOOKEEPER_CLIENT_PORT = "hive.zookeeper.client.port";
    public static final String HIVE_SERVER_ZOOKEEPER_NAMESPACE = "hive.server2.zookeeper.namespace";
    /**
     * Ends in =, so a namespace is appended directly, e.g. zooKeeperNamespace=hiveserver2. The
     * discovery-mode parameter below is complete as it stands.
     */
    public static final String HIVE_JDBC_ZOOKEEPER_NAMESPACE = "zooKeeperNamespace=";
    public static final String HIVE_SERVER_DYNAMIC_SERVICE_DISCOVERY = "hive.server2.support.dynamic.service.discovery";
    public static final String HIVE_JDBC_SERVICE_DISCOVERY_MODE_ZOOKEEPER = "serviceDiscoveryMode=zooKeeper";

    public static final String HIVE_HASHTABLE_KEY_COUNT_ADJUSTMENT = "hive.hashtable.key.count.adjustment";
    public static final String HIVE_MAPJOIN_OPTIMIZED_HASHTABLE = "hive.mapjoin.optimized.hashtable";

    /**
     * Each of these seven keys appears in HIVE3_REQUIRED_KEYS_VALUES below.
     */
    public static final String HIVE3_STRICT_CHECKS_BUCKETING = "hive.strict.checks.bucketing";
    public static final String HIVE3_STRICT_CHECKS_TYPE_SAFETY = "hive.strict.checks.type.safety";
    public static final String HIVE3_STRICT_CHECKS_ORDERBY_NO_LIMIT = "hive.strict.checks.orderby.no.limit";
    public static final String HIVE3_STRICT_CHECKS_NO_PARTITION_FILTER = "hive.strict.checks.no.partition.filter";
    public static final String HIVE3_STRICT_CHECKS_CARTESIAN_PRODUCT = "hive.strict.checks.cartesian.product";
    public static final String HIVE3_REMOVE_ORDERBY_IN_SUBQUERY = "hive.remove.orderby.in.subquery";
    public static final String HIVE3_VECTORIZED_EXECUTION_ENABLED = "hive.vectorized.execution.enabled";

    /**
     * Maps all seven keys to the text false. Guava's builder keeps insertion order, and build()
     * throws IllegalArgumentException if a key is put twice. That failure happens during class
     * initialization and surfaces as ExceptionInInitializerError on first access to a non-constant
     * field of this class.
     */
    public static final Map<String, String> HIVE3_REQUIRED_KEYS_VALUES = ImmutableMap.<String, String>builder()
            .put(HIVE3_STRICT_CHECKS_BUCKETING, PROPERTY_VALUE_FALSE)
            .put(HIVE3_STRICT_CHECKS_TYPE_SAFETY, PROPERTY_VALUE_FALSE)
            .put(HIVE3_STRICT_CHECKS_ORDERBY_NO_LIMIT, PROPERTY_VALUE_FALSE)
            .put(HIVE3_STRICT_CHECKS_NO_PARTITION_FILTER, PROPERTY_VALUE_FALSE)
            .put(HIVE3_STRICT_CHECKS_CARTESIAN_PRODUCT, PROPERTY_VALUE_FALSE)
            .put(HIVE3_REMOVE_ORDERBY_IN_SUBQUERY, PROPERTY_VALUE_FALSE)
            .put(HIVE3_VECTORIZED_EXECUTION_ENABLED, PROPERTY_VALUE_FALSE)
            .build();

    public static final String HIVE_METASTORE_URIS = "hive.metastore.uris";
    public static final String HIVE_METASTORE_CLIENT_SOCKET_TIMEOUT = "hive.metastore.client.socket.timeout";
    public static final String HIVE_METASTORE_WAREHOUSE_DIR = "hive.metastore.warehouse.dir";
    public static final String HIVE_METASTORE_EXECUTE_SETUGI = "hive.metastore.execute.setugi";
    public static final String HIVE_METASTORE_SASL_ENABLED = "hive.metastore.sasl.enabled";
    public static final String HIVE_METASTORE_KERBEROS_PRINCIPAL = "hive.metastore.kerberos.principal";

    /**
     * The six metastore keys above, in declaration order. ImmutableList keeps that order and
     * allows duplicates but rejects null elements.
     */
    public static final List<String> HIVE_METASTORE_KEYS = ImmutableList.of(
            HIVE_METASTORE_URIS,
            HIVE_METASTORE_CLIENT_SOCKET_TIMEOUT,
            HIVE_METASTORE_WAREHOUSE_DIR,
            HIVE_METASTORE_EXECUTE_SETUGI,
            HIVE_METASTORE_SASL_ENABLED,
            HIVE_METASTORE_KERBEROS_PRINCIPAL);

    /**
     * Standard JVM system property names for Kerberos. The JDK requires the realm and KDC
     * properties to be set together or not at all, while krb5.conf names a configuration file
     * instead.
     */
    public static final String JAVA_KRB5_REALM = "java.security.krb5.realm";
    public static final String JAVA_KRB5_KDC = "java.security.krb5.kdc";
    public static final String JAVA_KRB5_CONF = "java.security.krb5.conf";
    public static final String JAVA_SECURITY_USE_SUBJECT_CREDS = "javax.security.auth.useSubjectCredsOnly";

    /**
     * Both prefixes end in a colon. The ENV_* and SYSTEM_* constants below equal one of these
     * joined to a name, but they are written out in full, so renaming a prefix leaves them
     * unchanged.
     */
    public static final String PREFIX_ENV = "env:";
    public static final String PREFIX_SYSTEM = "system:";

    public static final String HADOOP_CLASSPATH = "HADOOP_CLASSPATH";
    public static final String HADOOP_CONF_DIR = "HADOOP_CONF_DIR";
    public static final String HIVE_CONF_DIR = "HIVE_CONF_DIR";
    /**
     * Each equals PREFIX_ENV followed by the bare name above; for example, env: plus
     * HADOOP_CONF_DIR gives env:HADOOP_CONF_DIR.
     */
    public static final String ENV_HADOOP_CLASSPATH = "env:HADOOP_CLASSPATH";
    public static final String ENV_HADOOP_CONF_DIR = "env:HADOOP_CONF_DIR";
    public static final String ENV_HIVE_CONF_DIR = "env:HIVE_CONF_DIR";

    public static final String HDP_VERSION = "hdp.version";
    /**
     * PREFIX_SYSTEM joined to HDP_VERSION. SYSTEM_JAVA_VERSION below follows the same pattern with
     * the JVM's java.runtime.version property.
     */
    public static final String SYSTEM_HDP_VERSION = "system:hdp.version";

    public static final String SYSTEM_JAVA_VERSION = "system:java.runtime.version";

    public static final String KDC_HOST = "KDC_HOST";

    public static final String OBSAVO_OPERATION_ID = "obsavo.operation.id";

    public static final String OBSAVO_PROXY_NAME = "obsavo.proxy.name";
    public static final String OBSAVO_PROXY_SOURCE = "obsavo.proxy.source";
    public static final String OBSAVO_PROXY_MASKSTDSOCKS = "obsavo.proxy.maskStdSocks";

    public static final String OBSAVO_PROXY_APP_SERVER_ADDRESS = "obsavo.proxy.appServer";
    public static final String OBSAVO_PROXY_APP_SERVER_KERBERIZED_PROFILE = "kerberos";
    /**
     * spring.profiles.active is Spring's comma-separated list of active profiles.
     * OBSAVO_PROXY_APP_SERVER_KERBERIZED_PROFILE above is a profile name that can appear in it.
     */
    public static final String OBSAVO_PROXY_APP_SERVER_ENABLED_PROFILES = "spring.profiles.active";

    public static final String OBSAVO_PROCESS_NAME = "obsavo.testing.process.name";
    /**
     * Same name as OBSAVO_PROCESS_NAME with a "spark." prefix. spark-submit ignores properties
     * that lack that prefix.
     */
    public static final String OBSAVO_SPARK_PROCESS_NAME = "spark.obsavo.testing.process.name";

    /*
    ###########################
    Class Names
    ###########################
     */

    public static final String CLASS_ADL = "org.apache.hadoop.fs.adl.Adl";
    /**
     * Class names are held as strings, so this class compiles without any of them on the
     * classpath, and a misspelled name only shows when something loads it by name. For the ADL
     * scheme, CLASS_ADL is the AbstractFileSystem value and this constant is the FileSystem value.
     */
    public static final String CLASS_ADL_FILESYSTEM = "org.apache.hadoop.fs.adl.AdlFileSystem";
    public static final String CLASS_DISTRIBUTED_FILESYSTEM = "org.apache.hadoop.hdfs.DistributedFileSystem";

    public static final String CLASS_DEFAULT_SOCKET_FACTORY = "org.apache.hadoop.net.StandardSocketFactory";
    public static final String CLASS_SOCKS_SOCKET_FACTORY = "org.apache.hadoop.net.SocksSocketFactory";
    public static final String CLASS_OBSAVO_SOCKET_FACTORY = "org.apache.hadoop.net.StandardSocketFactory";

    /**
     * Two candidate values for YARN_CLIENT_FAILOVER_PROXY_PROVIDER. The configured provider tries
     * resource managers in turn, while the hedging provider sends each request to all of them
     * concurrently.
     */
    public static final String CLASS_CONFIGURED_RM_FAILOVER_PROXY_PROVIDER =
            "org.apache.hadoop.yarn.client.ConfiguredRMFailoverProxyProvider";
    public static final String CLASS_REQUEST_HEDGING_RM_FAILOVER_PROXY_PROVIDER =
            "org.apache.hadoop.yarn.client.RequestHedgingRMFailoverProxyProvider";

    /**
     * Each storage format below comes as a triple of input format, output format and SerDe; ORC
     * first.
     */
    public static final String CLASS_ORC_INPUT_FORMAT = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat";
    public static final String CLASS_ORC_OUTPUT_FORMAT = "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat";
    public static final String CLASS_ORC_SERDE = "org.apache.hadoop.hive.ql.io.orc.OrcSerde";

    /**
     * Parquet has two triples: the _DEPR names in the parquet.hive package and the current ones
     * under org.apache.hadoop.hive. Recognising either naming in table metadata needs both sets.
     */
    public static final String CLASS_PARQUET_INPUT_FORMAT_DEPR = "parquet.hive.DeprecatedParquetInputFormat";
    public static final String CLASS_PARQUET_INPUT_FORMAT = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat";
    public static final String CLASS_PARQUET_OUTPUT_FORMAT_DEPR = "parquet.hive.DeprecatedParquetOutputFormat";
    public static final String CLASS_PARQUET_OUTPUT_FORMAT = "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat";
    public static final String CLASS_PARQUET_SERDE_DEPR = "parquet.hive.serde.ParquetHiveSerDe";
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
     * The same SerDe class as CLASS_TEXTFILE_SERDE, so the SerDe alone cannot tell a text table
     * from a sequence-file table; only the input and output formats differ.
     */
    public static final String CLASS_SEQUENCEFILE_SERDE = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe";

    /**
     * Log4j 1.x filter classes from its varia package.
     */
    public static final String CLASS_LOG4J_STRING_MATCH_FILTER = "org.apache.log4j.varia.StringMatchFilter";
    public static final String CLASS_LOG4J_DENY_ALL_FILTER = "org.apache.log4j.varia.DenyAllFilter";

    public static final String CLASS_HADOOP_SECURITYUTIL = "org.apache.hadoop.security.SecurityUtil";

    /**
     * Eight entries. Read as suffixes, the six that start with a dot match any key ending that
     * way; for example, .opts matches mapreduce.map.java.opts. The other two are whole keys, which
     * as endings match themselves.
     */
    public static final String[] UNTRIMMED_PROPERTY_ENDINGS = {
            ".administrators",
            "yarn.resourcemanager.fs.state-store.uri",
            HADOOP_SECURITY_AUTH_TO_LOCAL,
            ".zk-acl",
            ".opts",
            ".extraJavaOptions",
            ".acl-modify-job",
            ".acl-view-job"
    };

    /**
     * A one-element set holding DFS_ENCRYPTION_KEY_PROVIDER_URI.
     */
    public static final Set<String> REQUIRED_PROPERTIES_ALLOWING_EMPTY_VALUES = ImmutableSet.of(
            DFS_ENCRYPTION_KEY_PROVIDER_URI);

    public static final String[] OVERRIDE_TEZ_VERSIONS = new String[]{
            "2.2.4.2-2",
            "2.2.6.0-2800",
            "2.3.0.0-2557"};

    public static final String VERSION_INCOMPATIBLE_MISSING_HANDLING = "7.3.1";

    /*
    ###########################
    Spark Error Handling
    ###########################
     */

    public static final String SPARK_ERROR_INPUT = "INPUT";

    /*
    ###########################
    Logging
    ###########################
     */

    public static final String PUSHDOWN_DRIVER_LOGS_KEY = "%%%driverlog%%%";

    /*
    ###########################
    Tool Values
    ###########################
     */

    public static final String DIR_WILDCARD = "/*";

    /**
     * Ends in an underscore, so an appended id follows without another separator; JOB_ID_ plus 7
     * gives JOB_ID_7.
     */
    public static final String JOB_ID_PREFIX = "JOB_ID_";

    /**
     * Text markers for the MapReduce, Spark and Tez engines. None contains a regex metacharacter,
     * so each can be searched for as plain text.
     */
    public static final String HIVE_JOB_ID_LOG_LINE_MR = "Starting Job =";
    public static final String HIVE_JOB_ID_LOG_LINE_SPARK = "Running with YARN Application =";
    public static final String HIVE_JOB_ID_LOG_LINE_TEZ = "Executing on YARN cluster with App id";
    /**
     * Matches application_ followed by exactly 13 digits, an underscore and at least four digits.
     * application_1600000000000_0042 matches; application_1600000000000_42 does not. The pattern
     * has no anchors, so Matcher.find locates an id inside a longer log line, while String.matches
     * needs the whole string to be the id.
     */
    public static final String APPLICATION_ID_REGEX = "application_[0-9]{13}_[0-9]{4,}";
    /**
     * The same shape with job_ in place of application_, e.g. job_1600000000000_0042. Because the
     * literal starts differ, a job id never matches APPLICATION_ID_REGEX, nor an application id
     * this one.
     */
    public static final String JOB_ID_REGEX = "job_[0-9]{13}_[0-9]{4,}";

    /*
    ###########################
    JAR
    ###########################
     */

    public static final String OBSAVO_COMMON_JAR = "obsavo-common.jar";
    public static final String OBSAVO_HIVE_JAR = "obsavo-hive.jar";
    public static final String OBSAVO_SECURITY_JAR = "obsavo-security.jar";
    public static final String OBSAVO_HADOOP_JAR = "obsavo-hadoop.jar";
    public static final String OBSAVO_MR_JAR = "obsavo-mr.jar";
    public static final String OBSAVO_HADOOP_CUSTOM_JAR = "obsavo-hadoop-custom.jar";
    public static final String OBSAVO_SPARK_3_JAR = "obsavo-spark3.jar";
    /**
     * This name and obsavo-hive.jar share the leading text obsavo-hive, so a startsWith test on
     * obsavo-hive matches both.
     */
    public static final String OBSAVO_UDF_RM_JAR = "obsavo-hive-solrevex.jar";
    public static final String OBSAVO_CLASSLOADER_JAR = "obsavo-classloader.jar";
    /**
     * Not a jar name despite its place here. It is a thread-name prefix ending in a hyphen, so
     * appending a number gives names like CleaningThread-1.
     */
    public static final String CLEANING_THREAD_PREFIX = "CleaningThread-";

    /**
     * Uses an underscore after obsavo, unlike OBSAVO_HIVE_JAR (obsavo-hive.jar). obsavo-hive.jar
     * does not start with this prefix, so a startsWith test cannot confuse the two kinds of name.
     */
    public static final String VERSION_DEPENDENT_OBSAVO_HIVE_JAR_PREFIX = "obsavo_hive-";
    /**
     * Differs from the prefix below only in the separator after "solrevex_libs": an underscore
     * for the old name, a hyphen for the current one.
     */
    public static final String VERSION_DEPENDENT_RM_LIBS_JAR_OLD_PREFIX = "solrevex_libs_";
    /**
     * Neither libs prefix is the start of the other, since they differ in their last character, so
     * recognising both names takes two checks.
     */
    public static final String VERSION_DEPENDENT_RM_LIBS_JAR_PREFIX = "solrevex_libs-";

    public static final String ZOOKEEPER_PRINCIPAL_HOST = "ZOOKEEPER_PRINCIPAL_HOST";

}
