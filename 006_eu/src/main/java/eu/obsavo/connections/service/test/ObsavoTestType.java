/*
 * Catalogs the checks run against a connection. Each constant carries a display name, an error
 * type for failures, a separate error type for timeouts, a timeout and the set of constants it
 * depends on. A constant can only name constants declared above it as dependencies, since Java
 * rejects forward references in enum constant arguments. Static sets group the constants into
 * connection, integration and Hive-job tests, and static helpers combine or subtract those sets.
 * The timeout and cleaning flag can be changed on each constant, and enum constants are
 * singletons, so a change is seen by every caller in the JVM until resetTestTypes restores them.
 */
package eu.obsavo.connections.service.test;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.exception.ConnectionException;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.ArrayUtils;

public enum ObsavoTestType {

    /**
     * Declares no timeout, so the short constructor gives it
     * ObsavoConnectionEntry.DEFAULT_HIVE_COMMAND_TIMEOUT; it has no dependencies and uses the same
     * error type for failures and timeouts.
     */
    DNS_RESOLUTION("DNS resolution", ConnectionException.ErrorType.DNS, ConnectionException.ErrorType.DNS),

    PROXY_SOCKS5_CONNECT("Proxy SOCKS5 connection", ConnectionException.ErrorType.PROXY_SOCKS5_CONNECT, ConnectionException.ErrorType.PROXY_SOCKS5_CONNECT_TIMEOUT, Duration.ofSeconds(30)),

    /**
     * Lists two direct dependencies; they are stored as a set, so their order here has no effect.
     */
    KERBEROS("Kerberos", ConnectionException.ErrorType.SECURITY_KERBEROS, ConnectionException.ErrorType.SECURITY_KERBEROS, DNS_RESOLUTION, PROXY_SOCKS5_CONNECT),

    KDC("KDC connection", ConnectionException.ErrorType.SECURITY_KDC, ConnectionException.ErrorType.SECURITY_KDC, KERBEROS),

    HIVE_CONNECTION("Hive connection", ConnectionException.ErrorType.HIVE, ConnectionException.ErrorType.HIVE_TIMEOUT, KDC),

    /**
     * Many later constants depend directly on this one; on timeout it reports HIVE_TIMEOUT, not a
     * type of its own.
     */
    FETCH_DYNAMIC("Fetch dynamic settings", ConnectionException.ErrorType.REQ_SETTING, ConnectionException.ErrorType.HIVE_TIMEOUT, HIVE_CONNECTION),

    JAVA_VERSION("Java version", ConnectionException.ErrorType.JAVA_VERSION_ERROR, ConnectionException.ErrorType.HIVE_TIMEOUT, Duration.ofSeconds(30), FETCH_DYNAMIC),

	NAMENODE_NETWORK("NameNode networking", ConnectionException.ErrorType.NAMENODE_NETWORK, ConnectionException.ErrorType.NAMENODE_NETWORK_TIMEOUT,
			Duration.ofSeconds(30), FETCH_DYNAMIC),

	DATANODE_NETWORK("DataNode networking", ConnectionException.ErrorType.DATANODE_NETWORK, ConnectionException.ErrorType.DATANODE_NETWORK_TIMEOUT,
			Duration.ofSeconds(60), FETCH_DYNAMIC),

	YARN_SERVICES_NETWORK("YARN services networking", ConnectionException.ErrorType.YARN_SERVICES_NETWORK, ConnectionException.ErrorType.YARN_SERVICES_NETWORK_TIMEOUT,
			Duration.ofSeconds(60), FETCH_DYNAMIC),

    HDFS("HDFS", ConnectionException.ErrorType.HDFS, ConnectionException.ErrorType.HDFS_TIMEOUT, FETCH_DYNAMIC),

    MAPREDUCE("MapReduce", ConnectionException.ErrorType.MAPREDUCE, ConnectionException.ErrorType.MR_TIMEOUT, FETCH_DYNAMIC),

    HDFS_PERMISSION("Obsavo temporary directory", ConnectionException.ErrorType.HDFS_TEMP_PERMISSION, ConnectionException.ErrorType.HDFS_TIMEOUT, FETCH_DYNAMIC),

    HDFS_MR_STAGING("MapReduce staging directory", ConnectionException.ErrorType.HDFS_STAGING_PERMISSION, ConnectionException.ErrorType.HDFS_TIMEOUT, FETCH_DYNAMIC),

    SPARK_STAGING("Spark staging directory", ConnectionException.ErrorType.SPARK_STAGING_PERMISSION, ConnectionException.ErrorType.HDFS_TIMEOUT, FETCH_DYNAMIC),

    SPARK_ASSEMBLY("Spark assembly jar existence", ConnectionException.ErrorType.SPARK_ASSEMBLY_NOT_FOUND, ConnectionException.ErrorType.SPARK_ASSEMBLY_TIMEOUT, FETCH_DYNAMIC),

	UDF_JAR_UPLOAD("UDF jar upload", ConnectionException.ErrorType.HIVE_JAR, ConnectionException.ErrorType.HIVE_JAR_TIMEOUT, FETCH_DYNAMIC),

	CREATE_UDFS("Create permanent UDFs", ConnectionException.ErrorType.CREATE_PERMANENT_UDFS, ConnectionException.ErrorType.HIVE_TIMEOUT, UDF_JAR_UPLOAD),

    UPLOAD("HDFS upload", ConnectionException.ErrorType.HDFS_UPLOAD, ConnectionException.ErrorType.HDFS_UPLOAD_TIMEOUT, Duration.ofSeconds(240), FETCH_DYNAMIC),

    JAR("Obsavo jar upload", ConnectionException.ErrorType.OBSAVO_JAR, ConnectionException.ErrorType.OBSAVO_JAR_TIMEOUT, Duration.ofSeconds(1200), FETCH_DYNAMIC),

    HIVE_LOAD("Hive load data", ConnectionException.ErrorType.HIVE_LOAD, ConnectionException.ErrorType.HIVE_LOAD_TIMEOUT, Duration.ofSeconds(60), UPLOAD),

    /**
     * Only direct dependencies are stored. The full chain is followed by walking them: HDFS_IMPORT
     * to UPLOAD and JAR, then to FETCH_DYNAMIC, HIVE_CONNECTION, KDC, KERBEROS, and finally
     * DNS_RESOLUTION and PROXY_SOCKS5_CONNECT.
     */
    HDFS_IMPORT("Import job", ConnectionException.ErrorType.HIVE_IMPORT, ConnectionException.ErrorType.HIVE_IMPORT_TIMEOUT, Duration.ofSeconds(240), UPLOAD, JAR),

    HIVE_QUERY("SQL query (aggregation)", ConnectionException.ErrorType.HIVE_QUERY, ConnectionException.ErrorType.HIVE_QUERY_TIMEOUT, Duration.ofSeconds(240), HIVE_LOAD),

    OBSAVO_PROXY_APP_SERVER("Obsavo Proxy Application Server", ConnectionException.ErrorType.OBSAVO_PROXY_APP_SERVER, ConnectionException.ErrorType.OBSAVO_PROXY_APP_SERVER_TIMEOUT, Duration.ofSeconds(60), KDC),

    SPARK("Spark job", ConnectionException.ErrorType.SPARK_JOB, ConnectionException.ErrorType.SPARK_TIMEOUT, Duration.ofSeconds(240), UPLOAD, SPARK_STAGING, OBSAVO_PROXY_APP_SERVER),

    /**
     * Reuses SPARK's error types but allows 960 seconds instead of 240.
     */
    PYSPARK_TESTS("PySpark Tests", ConnectionException.ErrorType.SPARK_JOB, ConnectionException.ErrorType.SPARK_TIMEOUT, Duration.ofSeconds(960), SPARK),

    HIVE_EXPORT("Hive export", ConnectionException.ErrorType.HIVE_EXPORT, ConnectionException.ErrorType.HIVE_EXPORT_TIMEOUT, Duration.ofSeconds(240), HIVE_LOAD),

    UDF_QUERY("UDF query", ConnectionException.ErrorType.HIVE_UDF_QUERY, ConnectionException.ErrorType.HIVE_UDF_QUERY_TIMEOUT, Duration.ofSeconds(240), HIVE_LOAD, CREATE_UDFS),

	DISTRIBUTED_CACHE("Distributed Cache", ConnectionException.ErrorType.DISTRIBUTED_CACHE, ConnectionException.ErrorType.DISTRIBUTED_CACHE_TIMEOUT, Duration.ofSeconds(240), HIVE_LOAD, CREATE_UDFS),

    UDAF_QUERY("UDAF query", ConnectionException.ErrorType.HIVE_UDAF_QUERY, ConnectionException.ErrorType.HIVE_UDAF_QUERY_TIMEOUT, Duration.ofSeconds(360), HIVE_LOAD, CREATE_UDFS),

	JOB_KILL("Job kill", ConnectionException.ErrorType.HIVE_JOB_KILL, ConnectionException.ErrorType.HIVE_JOB_KILL_TIMEOUT, Duration.ofSeconds(180), HIVE_LOAD);

    private final String name;
    private final Set<ObsavoTestType> dependencies;
    /**
     * Not final, so it can be overridden at runtime; defaultTimeout keeps the value from
     * construction so it can be restored.
     */
    private Duration timeout;
    private final Duration defaultTimeout;
    private final ConnectionException.ErrorType errorType;
    private final ConnectionException.ErrorType timeoutErrorType;
    /**
     * Starts true for every constant and is set back to true by resetTestTypes.
     */
    private boolean cleaningEnabled;

    /**
     * An immutable EnumSet, so it iterates in declaration order, not in the order listed here.
     */
    public static final Set<ObsavoTestType> CONNECTION_TESTS = Sets.immutableEnumSet(
            DNS_RESOLUTION,
            PROXY_SOCKS5_CONNECT,
            FETCH_DYNAMIC,
            JAVA_VERSION,
            UDF_JAR_UPLOAD,
            CREATE_UDFS,
            HDFS,
            HDFS_MR_STAGING,
            HDFS_PERMISSION,
			HIVE_CONNECTION,
			KERBEROS, KDC,
			MAPREDUCE,
            SPARK_STAGING,
            SPARK_ASSEMBLY
    );

    /**
     * Holds most of CONNECTION_TESTS but not MAPREDUCE or SPARK_STAGING, which also means
     * resetTestTypes leaves those two untouched.
     */
    public static final Set<ObsavoTestType> INTEGRATION_TESTS = Sets.immutableEnumSet(
	        DNS_RESOLUTION,
			PROXY_SOCKS5_CONNECT,
			FETCH_DYNAMIC,
			JAVA_VERSION,
			HDFS,
			HDFS_MR_STAGING,
			HDFS_PERMISSION,
	        SPARK_ASSEMBLY,
			DATANODE_NETWORK,

			DISTRIBUTED_CACHE,
			HDFS_IMPORT,
			HIVE_CONNECTION,
			HIVE_EXPORT,
			HIVE_LOAD,
			HIVE_QUERY,
			JAR,
			KERBEROS, KDC,
			NAMENODE_NETWORK,
			OBSAVO_PROXY_APP_SERVER,
			SPARK,
			PYSPARK_TESTS,
			UDAF_QUERY,
			UDF_QUERY,
			UPLOAD,
			YARN_SERVICES_NETWORK,
			JOB_KILL,

		    UDF_JAR_UPLOAD,
		    CREATE_UDFS
    );

    /**
     * Empty, so getCombinedIntegrationOtherList currently yields exactly INTEGRATION_TESTS.
     */
    public static final Set<ObsavoTestType> OTHER_TESTS = Collections.emptySet();

    /**
     * Read by startsHiveJob to mark the types that start a Hive job.
     */
    public static final Set<ObsavoTestType> HIVE_JOB_TESTS = Sets.immutableEnumSet(HIVE_QUERY, HIVE_EXPORT, UDF_QUERY, UDAF_QUERY, DISTRIBUTED_CACHE, JOB_KILL);

	public static boolean isIntegrationTest(Set<ObsavoTestType> testSet) {
		// True as soon as one member is outside CONNECTION_TESTS, for example {DNS_RESOLUTION,
		// UPLOAD} gives true because of UPLOAD; an empty set gives false.
		return testSet.stream().filter(t -> !CONNECTION_TESTS.contains(t)).findAny().isPresent();
	}

	@Deprecated
    public static void resetTestTypes() {
        // Goes through the int-seconds setter, so each timeout is rebuilt from the whole seconds
        // of its default.
        INTEGRATION_TESTS.forEach(t -> {
            t.setTimeout(t.getDefaultTimeout());
            t.setCleaningEnabled(true);
        });
    }

    /**
     * Types built without a timeout get ObsavoConnectionEntry.DEFAULT_HIVE_COMMAND_TIMEOUT.
     */
    ObsavoTestType(String name, ConnectionException.ErrorType errorType, ConnectionException.ErrorType timeoutErrorType, ObsavoTestType... dependencies) {
        // Fills in the default Hive command timeout and hands off to the full constructor.
        this(name, errorType, timeoutErrorType, ObsavoConnectionEntry.DEFAULT_HIVE_COMMAND_TIMEOUT, dependencies);
    }

    ObsavoTestType(String name,
                   ConnectionException.ErrorType errorType,
                   ConnectionException.ErrorType timeoutErrorType,
                   Duration timeout,
                   ObsavoTestType... dependencies) {

        this.name = name;
        this.errorType = errorType;
        this.timeoutErrorType = timeoutErrorType;
        this.timeout = timeout;
        // Both fields start out as the same Duration; setTimeout only replaces timeout.
        this.defaultTimeout = timeout;
        this.cleaningEnabled = true;

        // ArrayUtils.isEmpty is true for a null array and for one of length zero, so either case
        // leads to the shared empty set.
        if (!ArrayUtils.isEmpty(dependencies)) {
            // Copying into a HashSet drops repeated dependencies, and the unmodifiable wrapper
            // stops callers of getDependencies from changing the set.
            this.dependencies = Collections.unmodifiableSet(
                    Sets.newHashSet(Arrays.asList(dependencies))
            );
        } else {
            this.dependencies = Collections.emptySet();
        }

    }

    public static Set<ObsavoTestType> getCombinedIntegrationOtherList() {
        // Sets.union returns a live view; the immutable EnumSet copy turns it into a fixed set in
        // declaration order.
        return Sets.immutableEnumSet(Sets.union(INTEGRATION_TESTS, OTHER_TESTS));
    }

    /**
     * Matches on the display name, not the constant identifier, using case-sensitive equals;
     * returns the first match in the collection's iteration order, or absent if none matches,
     * including for a null name.
     */
    public static Optional<ObsavoTestType> findByName(String name, Collection<ObsavoTestType> rtts) {
        for (ObsavoTestType rtt : rtts) {
            if (rtt.getName().equals(name)) {
                return Optional.of(rtt);
            }
        }
        return Optional.absent();
    }

    public static Set<ObsavoTestType> getCustomizableIntegrationTests() {
        // ListUtils.removeAll returns a List of the combined types not in CONNECTION_TESTS, so
        // UPLOAD is kept and DNS_RESOLUTION is dropped; it is then copied into an EnumSet.
        return Sets.immutableEnumSet(ListUtils.removeAll(getCombinedIntegrationOtherList(), ObsavoTestType.CONNECTION_TESTS));
    }

    public static Set<ObsavoTestType> getNonCustomizableIntegrationTests() {
        // The intersection of INTEGRATION_TESTS and CONNECTION_TESTS: 13 types, which is the 15
        // connection tests minus MAPREDUCE and SPARK_STAGING.
        return Sets.immutableEnumSet(ListUtils.retainAll(ObsavoTestType.INTEGRATION_TESTS, ObsavoTestType.CONNECTION_TESTS));
    }

    public String getName() {
        return name;
    }

    public Set<ObsavoTestType> getDependencies() {
        return dependencies;
    }

    public int getTimeout() {
        // Returns whole seconds only; any fraction of a second is dropped before the cast to int.
        return (int) timeout.getSeconds();
    }

    /**
     * Pairs with getTimeout: whole seconds go in and come back out unchanged.
     */
    public void setTimeout(int timeout) {
        this.timeout = Duration.ofSeconds(timeout);
    }

    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }

    /**
     * The construction-time value in whole seconds; it never changes, even after setTimeout.
     */
    public int getDefaultTimeout() {
        return (int) defaultTimeout.getSeconds();
    }

    public ConnectionException.ErrorType getErrorType() {
        return errorType;
    }

    public ConnectionException.ErrorType getTimeoutErrorType() {
        return timeoutErrorType;
    }

    public boolean isCleaningEnabled() {
        return cleaningEnabled;
    }

    public void setCleaningEnabled(boolean cleaningEnabled) {
        this.cleaningEnabled = cleaningEnabled;
    }

    @Override
    public String toString() {
        // Returns the display name, so HIVE_CONNECTION prints as "Hive connection"; name() still
        // gives the constant identifier.
        return name;
    }

    /**
     * True only for the six types in HIVE_JOB_TESTS.
     */
    public boolean startsHiveJob() {
        return HIVE_JOB_TESTS.contains(this);
    }
}
