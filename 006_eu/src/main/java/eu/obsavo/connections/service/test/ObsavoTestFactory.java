/*
 * Builds one ObsavoTest instance per test type by calling that test class's static create with the
 * context that owns this factory. ObsavoTestContext creates the factory in its constructor and
 * calls createTest from runTest, once to seed the results and once to run each test. A
 * ConnectionException thrown by a create is passed on to the caller.
 */
package eu.obsavo.connections.service.test;

import eu.obsavo.connections.service.test.connection.TestCreatePermanentUDFs;
import eu.obsavo.connections.service.test.connection.TestDNS;
import eu.obsavo.connections.service.test.connection.TestFetchDynamicSettings;
import eu.obsavo.connections.service.test.connection.TestHdfs;
import eu.obsavo.connections.service.test.connection.TestHdfsMrStaging;
import eu.obsavo.connections.service.test.connection.TestHdfsPermission;
import eu.obsavo.connections.service.test.connection.TestHiveConnection;
import eu.obsavo.connections.service.test.connection.TestJavaVersion;
import eu.obsavo.connections.service.test.connection.TestKerberos;
import eu.obsavo.connections.service.test.connection.TestProxySocks5Connection;
import eu.obsavo.connections.service.test.connection.TestMapReduce;
import eu.obsavo.connections.service.test.connection.TestSparkAssembly;
import eu.obsavo.connections.service.test.connection.TestSparkStaging;
import eu.obsavo.connections.service.test.connection.TestUdfJarUpload;
import eu.obsavo.connections.service.test.integration.TestDataNodeNetwork;
import eu.obsavo.connections.service.test.integration.TestDistributedCache;
import eu.obsavo.connections.service.test.integration.TestHdfsImport;
import eu.obsavo.connections.service.test.integration.TestHiveExport;
import eu.obsavo.connections.service.test.integration.TestHiveLoad;
import eu.obsavo.connections.service.test.integration.TestHiveQuery;
import eu.obsavo.connections.service.test.integration.TestJar;
import eu.obsavo.connections.service.test.integration.TestJobKill;
import eu.obsavo.connections.service.test.integration.TestKDC;
import eu.obsavo.connections.service.test.integration.TestNameNodeNetwork;
import eu.obsavo.connections.service.test.integration.TestPySpark;
import eu.obsavo.connections.service.test.integration.TestObsavoProxyAppServer;
import eu.obsavo.connections.service.test.integration.TestSpark;
import eu.obsavo.connections.service.test.integration.TestUdafQuery;
import eu.obsavo.connections.service.test.integration.TestUdfQuery;
import eu.obsavo.connections.service.test.integration.TestUpload;
import eu.obsavo.connections.service.test.integration.TestYarnServicesNetwork;
import eu.obsavo.exception.ConnectionException;

/**
 * Producer of all classes which extend the {@link ObsavoTest} class.
 *
 */
public class ObsavoTestFactory {

    /**
     * Set once. Every test created here shares this context, and with it the property map, the
     * handlers and the executor.
     */
    private ObsavoTestContext context;

    /**
     * Receives a context whose constructor has not yet finished, because ObsavoTestContext builds
     * the factory before its Kerberos and proxy setup; nothing here reads the context until
     * createTest.
     */
    public ObsavoTestFactory(final ObsavoTestContext context) {
        this.context = context;
    }


    /**
     * Every call goes through the type's static create. runTest's seeding loop and its main loop
     * therefore make separate calls for the same type. Each ObsavoTestType constant needs a case
     * here. A null type throws NullPointerException at the switch.
     */
    public ObsavoTest createTest(final ObsavoTestType type) throws ConnectionException {
        // The classes come from two packages, connection and integration, and the switch is on the
        // enum constant itself.
        switch (type) {
            case DNS_RESOLUTION:
                return TestDNS.create(context);
            case PROXY_SOCKS5_CONNECT:
                return TestProxySocks5Connection.create(context);
            case HIVE_CONNECTION:
                return TestHiveConnection.create(context);
            case FETCH_DYNAMIC:
                return TestFetchDynamicSettings.create(context);
            case JAVA_VERSION:
                return TestJavaVersion.create(context);
            // runTest gives this type three times the connection timeout when it is a connection
            // test.
            case UDF_JAR_UPLOAD:
                return TestUdfJarUpload.create(context);
            // runTest gives this type the connection timeout plus the Hive command timeout when it
            // is a connection test.
            case CREATE_UDFS:
                return TestCreatePermanentUDFs.create(context);
            // runTest removes KERBEROS and KDC when the connection has no Kerberos security,
            // unless a remaining test depends on them.
            case KERBEROS:
                return TestKerberos.create(context);
            case KDC:
                return TestKDC.create(context);
            case HDFS:
                return TestHdfs.create(context);
            case MAPREDUCE:
                return TestMapReduce.create(context);
            case HDFS_PERMISSION:
                return TestHdfsPermission.create(context);
            case HDFS_MR_STAGING:
                return TestHdfsMrStaging.create(context);
            // runTest removes SPARK_STAGING, SPARK and PYSPARK_TESTS when Spark is disabled;
            // SPARK_ASSEMBLY is not in that list.
            case SPARK_STAGING:
                return TestSparkStaging.create(context);
            case SPARK_ASSEMBLY:
                return TestSparkAssembly.create(context);
            case NAMENODE_NETWORK:
                return TestNameNodeNetwork.create(context);
            case DATANODE_NETWORK:
                return TestDataNodeNetwork.create(context);
            case YARN_SERVICES_NETWORK:
                return TestYarnServicesNetwork.create(context);
            case UPLOAD:
                return TestUpload.create(context);
            case JAR:
                return TestJar.create(context);
            case HIVE_LOAD:
                return TestHiveLoad.create(context);
            case HDFS_IMPORT:
                return TestHdfsImport.create(context);
            case HIVE_QUERY:
                return TestHiveQuery.create(context);
            // runTest removes this type when the proxy is not set on the connection.
            case OBSAVO_PROXY_APP_SERVER:
                return TestObsavoProxyAppServer.create(context);
            case SPARK:
                return TestSpark.create(context);
            case PYSPARK_TESTS:
                return TestPySpark.create(context);
            case HIVE_EXPORT:
                return TestHiveExport.create(context);
            case JOB_KILL:
                return TestJobKill.create(context);
            case UDF_QUERY:
                return TestUdfQuery.create(context);
            case DISTRIBUTED_CACHE:
                return TestDistributedCache.create(context);
            case UDAF_QUERY:
                return TestUdafQuery.create(context);
        }
        // Reached only for a constant with no case above; because there is no default branch, a
        // new constant compiles but fails here at run time.
        throw new IllegalStateException("Unexpected integration test type: " + type);
    }

}
