/*
 * Holds one cluster connection's settings (addresses, ports, Kerberos, proxy, Spark, Hive and pool
 * options) and moves them between memory and XML. The private constructor reads an element tag by
 * tag and falls back to Hadoop-version defaults or to the legacy global parameters in
 * OLD_GLOBAL_PROP; toXML writes the same tags back and encrypts the Hive password with a Key.
 * Address and port getters derive the effective values, picking the shared master address or
 * per-service values, and stored ports or the Hadoop version's defaults, according to two flags.
 * getConfiguration and getHadoopClassLoader build their results once under a lock and cache them
 * in volatile fields, so field changes made after the first call do not reach them. Entries are
 * equal, hashed and sorted by name alone, while isTheSameAs compares the configuration values.
 */
package eu.obsavo.connections;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.solrevex.io.Base64;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.cipher.CipherException;
import com.solrevex.tools.cipher.CipherTools;
import com.solrevex.tools.cipher.KeyGeneratorTool;

import eu.obsavo.ObsavoConf;
import eu.obsavo.ObsavoPluginPool;
import eu.obsavo.ObsavoTools;
import eu.obsavo.classloader.CustomHiveDriver;
import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.classloader.ObsavoClassLoaderPool;
import eu.obsavo.classloader.ObsavoClassLoaderStructFactory;
import eu.obsavo.connections.proxy.ObsavoProxyAdvancedParameters;
import eu.obsavo.datahandler.FileSystemSpec;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveJDBC;
import eu.obsavo.datahandler.hive.HiveJDBCInterface;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.datahandler.hive.SaslQoPLevel;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException.InvalidConnectionXMLException;
import eu.obsavo.spark.SparkVersion;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.Key;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents one Obsavo Connection entry.
 * 
 */
public class ObsavoConnectionEntry implements Comparable<ObsavoConnectionEntry> {

    /**
     * Tag names under which each field is stored and read back. The constructor and toXML look
     * values up by these exact strings, so renaming one stops existing XML from loading that
     * value. The class also holds the static parsing helpers the constructor shares.
     */
    public static class XMLTag {
        public static final String COMPATIBILITY_LEVEL = "compatibilityLevel";
        public static final String CONNECTION_ENTRIES = "obsavo-entries";
        public static final String CONNECTION_ENTRY = "obsavo-connection-entry";
        public static final String CONNECTION_NAME = "name";
        @Deprecated
        public static final String MASTER_ADDRESS = "masterAddress";
        public static final String JOBTRACKER_ADDRESS = "jobtrackerAddress";
        public static final String NAMENODE_ADDRESS = "namenodeAddress";
        public static final String JHS_ADDRESS = "jobHistoryServerAddress";
        public static final String HIVE_SERVER_ADDRESS = "hiveserverAddress";
        @Deprecated
        public static final String MULTIPLE_MASTER_ADDRESS = "multipleMasterAddress";
        public static final String HIVE_DB = "hiveDB";
        public static final String HIVE_PORT = "hivePort";
        public static final String MAPRED_PORT = "mapredPort";
        public static final String HDFS_PORT = "hdfsPort";
        public static final String JHS_PORT = "jobHistoryServerPort";
        public static final String HADOOP_VERSION = "hadoopVersion";
        public static final String USE_DEFAULT_PORTS = "useDefaultPorts";
        public static final String USE_OBSAVO_PROXY = "useObsavoProxy";
        public static final String HIVE_HIGH_AVAILABILITY = "hiveHighAvailability";
        public static final String ZOOKEEPER_QUORUM = "zookeeperQuorum";
        public static final String ZOOKEEPER_NAMESPACE = "zookeeperNamespace";
        public static final String OBSAVO_PROXY_NAME = "obsavoProxyName";
        public static final String OBSAVO_PROXY_SOURCE = "obsavoProxySource";
        public static final String OBSAVO_PROXY_APP_SERVER = "obsavoProxyAppServer";
        public static final String SECURITY_ENABLED = "securityEnabled";
        public static final String RETRIEVE_PRINCIPALS_FROM_HIVE = "retrievePrincipalsFromHive";
        public static final String REALM = "realm";
        public static final String KDC = "kdc";
        public static final String KRB_CONF_FILE = "krbConfFile";
        public static final String SASL_QOP_LEVEL = "saslQopLevel";
        public static final String CLIENT_PRINCIPAL = "clientPrincipal";
        public static final String HDFS_CERTIFICATE = "hdfsCertificate";
        public static final String MAPRED_CERTIFICATE = "mapredCertificate";
        public static final String HIVE_PRINCIPAL = "hivePrincipal";
        public static final String JHS_PRINCIPAL = "jobHistoryServerPrincipal";
        public static final String KEYTAB_FILE = "keytabFile";
        @Deprecated
        public static final String SPARK_ENABLED = "sparkEnabled"; // legacy boolean setting
        public static final String SPARK_VERSION = "sparkVersion";
        public static final String SPARK_ASSEMBLY_JAR = "sparkAssemblyJar";
        public static final String SPARK_CUSTOM_PYSPARK_LOCATION = "customPySparkLocation";
        public static final String SPARK_CUSTOM_SPARKR_LOCATION = "customSparkRLocation";
        public static final String SPARK_USE_CUSTOM_PYSPARK_LOCATION = "useCustomPySparkLocation";
        public static final String SPARK_USE_CUSTOM_SPARKR_LOCATION = "useCustomSparkRLocation";
        public static final String SPARK_RESOURCE_ALLOCATION_POLICY = "sparkResourceAllocationPolicy";
        public static final String SPARK_HEURISTIC_ALLOCATION_PERCENTAGE = "sparkHeuristicAllocationPercentage";
        public static final String ADV_HADOOP_SETTINGS = "advancedHadoopSettings";
        public static final String ADV_HIVE_SETTINGS = "advancedHiveSettings";
        public static final String ADV_SPARK_SETTINGS = "advancedSparkSettings";
        public static final String ADV_OBSAVO_PROXY_SETTINGS = "advancedObsavoProxySettings";
        public static final String KEY_VALUE_ENABLED_ELEMENT = "keyvalueenabledelement";
        public static final String KEY = "key";
        public static final String VALUE = "valuee";
        public static final String ENABLED = "enabled";
        public static final String ADDITIONAL_LIB_DIR = "libdir";
        public static final String HADOOP_USERNAME = "hadoopusername";
        public static final String HIVE_USERNAME = "hiveusername";
        public static final String HIVE_VERSION = "hiveversion";
        public static final String HIVE_PASSWORD = "hivepassword";
        public static final String MANUALLY_INSTALLED_UDFS = "manuallyinstalledudfs";
        public static final String USE_CUSTOM_UDF_DATABASE = "usecustomudfdatabase";
        public static final String CUSTOM_UDF_DATABASE = "customudfdatabase";
        public static final String HIVE_URL_POSTFIX = "hiveurlpostfix";
        public static final String HIVE_JDBC = "hivejdbc";
        public static final String HIVE_JDBC_LIB_PATH = "hivejdbclibpath";
        public static final String EXECUTION_FRAMEWORK = "execframework";
        public static final String ACCESS_WHITELIST = "accesswhitelist";

        public static final String FORCE_PROXY_ON_SERVER = "forceproxyonserver";
        public static final String USE_IMPERSONATION = "impersonation";
        public static final String LOCAL_TEST_IMPERSONATED_USER = "localTestImpersonatedUser";
        public static final String USE_CONTAINER_POOL = "useContainerPool";
        public static final String SPARK_USE_DEFAULT_PATH = "sparkUseDefaultPath";
        public static final String HDFS_DIRECTORY = "hdfs_directory";
        public static final String TABLE_PREFIX = "table_prefix";
        public static final String AUTO_CLEAN = "cleaning_interval_days";
        public static final String SPARK_GC_MONITOR_LOOKBACK = "spark_lookback_seconds";
        public static final String SPARK_GC_MONITOR_TRESHOLD = "spark_gcthreshold";
        public static final String HIVE_COMMAND_TIMEOUT = "hive_command_timeout_seconds";
        public static final String LOG_COLLECTION_TIMEOUT = "log_collection_timeout_seconds";
        public static final String CONNECTION_TIMEOUT = "connection_timeout_seconds";
        public static final String CONNECTION_POOL_FAST_STATEMENT_SIZE = "connection_pool_fast_statement_size";
        public static final String CONNECTION_POOL_FAST_STATEMENT_TIMEOUT = "connection_pool_fast_statement_timeout_seconds";
        public static final String FILEFORMAT_IMPALA = "fileformat_impala";
        public static final String FILEFORMAT_HIVE = "fileformat_hive";
        public static final String CONTAINER_POOL_SIZE = "connection_pool_container_size";
        public static final String CONTAINER_POOL_TIMEOUT = "connection_pool_container_timeout_seconds";
        public static final String CONTAINER_POOL_IDLE_TIMEOUT = "connection_pool_container_idle_time_seconds";
        /**
         * Boolean tokens: toXML writes only "T" and "F", while getBooleanElement also accepts
         * "true", "false" and an empty text.
         */
        public static final String BOOLEAN_TRUE = "T";
        public static final String BOOLEAN_TRUE_FULL = "true";
        public static final String BOOLEAN_FALSE = "F";
        public static final String BOOLEAN_FALSE_FULL = "false";
        public static final String EMPTY_STRING = "";

        /**
         * Reads a boolean child tag. An absent tag gives defaultValue, "T" or "true" gives true,
         * and "F", "false" or an empty text gives false. Any other text, such as "yes" or "TRUE",
         * raises InvalidConnectionXMLException naming the tag, because the comparison is
         * case-sensitive.
         */
        public static boolean getBooleanElement(String xmlTag, Element element, boolean defaultValue) throws InvalidConnectionXMLException {
            String enabledString = XMLTools.getTagContents(element, xmlTag);
            if (enabledString == null) {
                return defaultValue;
            } else if (enabledString.equals(BOOLEAN_TRUE) || enabledString.equals(BOOLEAN_TRUE_FULL)) {
                return true;
            } else if (enabledString.equals(BOOLEAN_FALSE) || enabledString.equals(BOOLEAN_FALSE_FULL) || enabledString.isEmpty()) {
                return false;
            } else {
                throwXMLException(enabledString, xmlTag);
                // Never reached, since throwXMLException always throws; the compiler still
                // requires a return on this path.
                return defaultValue;
            }
        }

        /**
         * Integer reader used for the timeout, day and pool-size tags. Any XMLException from
         * XMLTools is swallowed and defaultValue returned, so these tags never fail the load,
         * unlike the port tags the constructor parses itself with Integer.parseInt.
         */
        public static int getInt(String xmlTag, Element element, int defaultValue) {
            try {
                return XMLTools.getTagContentsAsInt(element, xmlTag, defaultValue);
            } catch (XMLException e) {
                return defaultValue;
            }
        }

        /**
         * Same fallback as getInt, used only for the Spark GC threshold: any XMLException yields
         * defaultValue.
         */
        public static double getDouble(String xmlTag, Element element, double defaultValue) {
            try {
                return XMLTools.getTagContentsAsDouble(element, xmlTag, defaultValue);
            } catch (XMLException e) {
                return defaultValue;
            }
        }

        /**
         * Throws an InvalidConnectionXMLException with a proper message about {@code tagName} tag containing invalid
         * {@code actualValue}.
         *
         * @param actualValue
         *            The invalid value
         * @param tagName
         *            The XML tag this is about
         * @throws InvalidConnectionXMLException
         */
        public static void throwXMLException(String actualValue, String tagName) throws InvalidConnectionXMLException {
            // Passes a null cause, so the exception carries no nested stack trace.
            throwXMLException(actualValue, tagName, null);
        }

        /**
         * Throws an InvalidConnectionXMLException with a proper message about {@code tagName} tag containing invalid
         * {@code actualValue}.
         *
         * @param actualValue
         *            The invalid value
         * @param tagName
         *            The XML tag this is about
         * @param e
         *            The exception to base stack trace on
         * @throws InvalidConnectionXMLException
         */
        public static void throwXMLException(String actualValue, String tagName, Exception e) throws InvalidConnectionXMLException {
            // Message example: actualValue "maybe" and tagName "enabled" give "Value 'maybe' is
            // invalid for tag 'enabled'.".
            throw new InvalidConnectionXMLException("Value '" + actualValue + "' is invalid for tag '" + tagName + "'.", e);
        }

        /**
         * Retrieves the actual decrypted password.
         *
         * @param element
         *            the XML {@link Element} containing the password encrypted with the key
         * @param xmlTag
         *            of the tag the password encrypted with the key is in
         * @param key
         *            the key used for encrypting the password
         * @return String representing the decrypted password
         * @throws CipherException
         *             if something goes wrong with the decryption
         */
        private static String getDecryptedPassword(Element element, String xmlTag, Key key) throws CipherException {
            // A missing tag yields the empty string without touching the key, so the key only
            // matters when a password is stored. A decryption failure surfaces as CipherException;
            // the constructor catches it and continues with an empty password.
            String encryptedPwd = XMLTools.getTagContents(element, xmlTag);
            if (encryptedPwd == null) {
                return EMPTY_STRING;
            }
            return new String(CipherTools.decrypt(encryptedPwd, key).toCharArray());
        }

        /**
         * Builds one key/value/enabled triple from a child element. The key is trimmed; a null key
         * stays null. The enabled flag is stricter than getBooleanElement: "T" means true, an
         * absent tag or "F" means false, and "true", "false" or an empty text throw
         * InvalidConnectionXMLException.
         */
        private static KeyValueEnableElement getKveeFromElement(Element e) throws InvalidConnectionXMLException {
            KeyValueEnableElement kvee = new KeyValueEnableElement();
            kvee.key = XMLTools.getTagContents(e, KEY);
            if (kvee.key != null) {
                kvee.key = kvee.key.trim();
            }
            // The value is kept untrimmed, so leading or trailing spaces written in the XML stay
            // part of the setting.
            kvee.value = XMLTools.getTagContents(e, VALUE);

            String enabledString = XMLTools.getTagContents(e, ENABLED);
            if (enabledString == null || enabledString.equals(BOOLEAN_FALSE)) {
                kvee.enabled = false;
            } else if (enabledString.equals(BOOLEAN_TRUE)) {
                kvee.enabled = true;
            } else {
                XMLTag.throwXMLException(enabledString, ENABLED);
            }
            return kvee;
        }

    }

    /**
     * Single-method source of an entry, so a lambda or method reference can supply it.
     */
    public interface ConnectionEntryProvider {
        ObsavoConnectionEntry getConnectionEntry();
    }

    /**
     * Guards the one-time build of configuration in getConfiguration. A private lock object means
     * that outside code synchronizing on the entry itself cannot block that build.
     */
    private final Object configurationLock = new Object();

    /**
     * Cached Hadoop configuration built by getConfiguration, null until the first call. It is
     * volatile so that a thread which sees it non-null outside the lock also sees the fully built
     * map.
     */
    private volatile ConfigurationMapBuilder.ConfigurationMap configuration = null;

    /**
     * Set only through setHostMapping. Neither toXML, copyEntry nor isTheSameAs handles it, so it
     * is not persisted, not copied and not compared.
     */
    private String hostMapping;

    private String name = "";
    private String compatibilityLevel = "";

    /**
     * Shared host used for every service while singleMasterConfiguration is true; the per-service
     * address fields below are used otherwise.
     */
    private String masterAddress = "";

    private String hiveDB = "";
    private int mapredPort = 0;
    private int hdfsPort = 0;
    private int jobHistoryServerPort = 0;
    private int hivePort = 0;

    private String jobtrackerAddress = "";
    private String namenodeAddress = "";
    private String jobHistoryServerAddress = "";
    private String hiveserverAddress = "";

    /**
     * Selects what the address getters return. When true, masterAddress serves the job tracker,
     * name node, job history server and Hive. When false, the per-service fields are used, or the
     * ZooKeeper quorum for Hive with high availability. In XML it is stored inverted, as the
     * multipleMasterAddress tag.
     */
    private boolean singleMasterConfiguration = true;
    /**
     * When true, the port getters return the Hadoop version's defaults and ignore the stored port
     * fields; the ...IgnoreDefault getters still return the stored values.
     */
    private boolean useDefaultPorts = true;
    private boolean hiveHighAvailability = false;
    private String zookeeperQuorum = "";
    private String zookeeperNamespace = "";

    private boolean useObsavoProxy = false;
    private String proxyName = "";
    private String proxySource = "";
    private String proxyAppServer = "";

    private boolean kerberosSecurityEnabled = false;
    private boolean retrievePrincipalsFromHive = true;
    private String realm = "";
    private String kdc = "";
    private String krbConfFile = "";
    private String clientPrincipal = "";
    private boolean useImpersonation = false;
    private String localTestImpersonatedUser = "";
    private SaslQoPLevel saslQopLevel = SaslQoPLevel.getDefaultLevel();

    private String nameNodePrincipal = "";
    private String mapredPrincipal = "";
    private String hivePrincipal = "";
    private String jobHistoryServerPrincipal = "";
    private String keytabFile = "";

    private SparkVersion sparkVersion = SparkVersion.DUMMY_VERSION;
    private String customSparkRLocation = "";
    private String customPySparkLocation = "";
    private boolean useCustomPySparkLocation = false;
    private boolean useCustomSparkRLocation = false;
    /**
     * Initial value from the default Hadoop version. Each constructor replaces it: the no-arg one
     * through resetHadoopVersionSpecificFields, and the XML one from the tag or, when the tag is
     * missing, the HDFS URL scheme.
     */
    private String sparkAssemblyJar = HadoopVersions.getHadoopVersion(HadoopVersions.DEFAULT_HADOOP_VERSION).getDefaultSparkAssemblyJarLocation();
    private SparkResourceAllocationPolicy sparkResourceAllocationPolicy = SparkResourceAllocationPolicy.getDefaultPolicy();
    private int sparkHeuristicAllocationPercentage = SparkResourceAllocationPolicy.getDefaultHeuristicPercentage();

    /**
     * Four key/value/enabled maps. The Hadoop map feeds getConfiguration, the Spark map
     * getAdvancedSparkSettingMap, and the proxy map getAdvancedObsavoProxyParameters. Each is
     * replaced by a new map when the entry is loaded from XML or copied.
     */
    private KeyValueEnableElement.KVEEMap advancedObsavoProxySettings = new KeyValueEnableElement.KVEEMap();
    private KeyValueEnableElement.KVEEMap advancedSparkSettings = new KeyValueEnableElement.KVEEMap();
    private KeyValueEnableElement.KVEEMap advancedHadoopSettings = new KeyValueEnableElement.KVEEMap();
    private KeyValueEnableElement.KVEEMap advancedHiveSettings = new KeyValueEnableElement.KVEEMap();

    /**
     * Version descriptor that supplies default ports, the default Hive flavour and JDBC driver,
     * jar lists for the class loader, and distribution checks. When the XML names an unknown
     * version, the constructor stores HadoopVersions.getUnsupportedVersion() here and keeps the
     * raw id in unsupportedHadoopVersionString.
     */
    private HadoopVersionProperties hadoopVersion = HadoopVersions.getHadoopVersion(HadoopVersions.DEFAULT_HADOOP_VERSION);

    /**
     * Hadoop version id as read from the connection XML; null if the tag is missing.
     */
    private String unsupportedHadoopVersionString;

    /**
     * The only framework accepted. Any other stored value leaves executionFramework at this
     * default and marks the entry through unsupportedTag.
     */
    private static final String DEFAULT_EXECUTION_FRAMEWORK = "yarn";
    private String executionFramework = DEFAULT_EXECUTION_FRAMEWORK;

    private String libDirectory = "";
    private String hadoopUsername = "";
    private HiveVersion hiveVersion = HadoopVersions.getHadoopVersion(HadoopVersions.DEFAULT_HADOOP_VERSION).getDefaultHive();
    private String hiveUsername = "";
    private String hivePassword = "";
    private boolean udfsInstalledManually = false;
    private boolean useCustomUDFDatabase = false;
    private String customUDFDatabase = "";
    private String hiveURLPostfix = "";
    private HiveJDBCInterface hiveJDBC = HadoopVersions.getHadoopVersion(HadoopVersions.DEFAULT_HADOOP_VERSION).getDefaultHiveJDBC();
    private String hiveLibsPath = "";
    /**
     * Name of the last tag whose value the XML constructor could not map, or empty when every
     * value was understood. Checks run in the order execution framework, Hive version, SASL QoP
     * level, Spark allocation policy, Hive JDBC, so a later failure overwrites an earlier one. For
     * example, an unknown Hive version plus an unknown JDBC id leaves "hivejdbc".
     */
    private String unsupportedTag = "";

    private boolean forceProxyOnServer = false;
    private boolean useContainerPool = true;

    /**
     * Defaults used when neither the XML tag nor the legacy global parameter gives a value.
     * "/tmp/obsavo" for hdfsDirectory is built from the root "/tmp".
     */
    public static final String DEFAULT_HDFS_DIRECTORY_ROOT = "/tmp";
    public static final String DEFAULT_HDFS_DIRECTORY = DEFAULT_HDFS_DIRECTORY_ROOT + "/obsavo";
    private String hdfsDirectory = DEFAULT_HDFS_DIRECTORY;

    public static final String DEFAULT_TABLE_PREFIX = "Obsavo_";
    private String tablePrefix = DEFAULT_TABLE_PREFIX;
    public static final Duration DEFAULT_AUTO_CLEAN = Duration.ofDays(5);
    private Duration autoCleaning = DEFAULT_AUTO_CLEAN;

    /**
     * Five minutes, expressed as 300 seconds; toXML stores it in seconds.
     */
    public static final Duration DEFAULT_SPARK_GC_MONITOR_LOOKBACK = Duration.ofSeconds(5 * 60);
    private Duration sparkGCMonitorLookback = DEFAULT_SPARK_GC_MONITOR_LOOKBACK;
    public static final double DEFAULT_SPARK_GC_THRESHOLD = 0.98;
    private double sparkGCThreshold = DEFAULT_SPARK_GC_THRESHOLD;
    public static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(30);
    private Duration connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    public static final Duration DEFAULT_HIVE_COMMAND_TIMEOUT = Duration.ofSeconds(30);
    private Duration hiveCommandTimeout = DEFAULT_HIVE_COMMAND_TIMEOUT;
    public static final Duration DEFAULT_LOG_COLLECTION_TIMEOUT = Duration.ofSeconds(30);
    private Duration logCollectionTimeout = DEFAULT_LOG_COLLECTION_TIMEOUT;

    public static final int DEFAULT_CONNECTION_POOL_FAST_STATEMENT_SIZE = 8;
    private int connectionPoolFastStatementSize = DEFAULT_CONNECTION_POOL_FAST_STATEMENT_SIZE;
    /**
     * Derived from the Hive command default: 5 × 30 seconds gives 150 seconds.
     */
    public static final Duration DEFAULT_CONNECTION_POOL_FAST_STATEMENT_TIMEOUT = Duration.ofSeconds(5 * DEFAULT_HIVE_COMMAND_TIMEOUT.getSeconds());
    private Duration connectionPoolFastStatementTimeout = DEFAULT_CONNECTION_POOL_FAST_STATEMENT_TIMEOUT;

    private FileFormatImpala fileFormatImpala = FileFormatImpala.DEFAULT;
    private FileFormatHive fileFormatHive = FileFormatHive.DEFAULT;

    /**
     * The container pool defaults are a size of zero and a zero timeout; the idle time below
     * defaults to 30 seconds.
     */
    public static final int DEFAULT_CONNECTION_POOL_CONTAINER_SIZE = 0;
    private int connectionPoolContainerSize = DEFAULT_CONNECTION_POOL_CONTAINER_SIZE;
    public static final Duration DEFAULT_CONNECTION_POOL_CONTAINER_TIMEOUT = Duration.ZERO;
    private Duration connectionPoolContainerTimeout = DEFAULT_CONNECTION_POOL_CONTAINER_TIMEOUT;
    public static final Duration DEFAULT_CONTAINER_IDLE_TIME_SEC = Duration.ofSeconds(30);
    private Duration containerIdleTime = DEFAULT_CONTAINER_IDLE_TIME_SEC;

    /**
     * Delegates to COMPARATOR, so ordering is by name and agrees with equals for non-null names.
     */
    @Override
    public int compareTo(final ObsavoConnectionEntry other) {
        return ObsavoConnectionEntry.COMPARATOR.compare(this, other);
    }

    /**
     * Hashes only the name, consistent with equals. A null name gives 31, and the name "a" gives
     * 31 + 97 = 128.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (getName() == null ? 0 : getName().hashCode());
        return result;
    }

    /**
     * Two ObsavoConnectionEntries are the same if they have the same name.
     */
    @Override
    public boolean equals(Object obj) {
        // getClass is compared rather than instanceof, so a subclass instance never equals a plain
        // entry, even with the same name. Two entries whose names are both null are equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ObsavoConnectionEntry other = (ObsavoConnectionEntry) obj;
        if (this.getName() == null) {
            return other.getName() == null;
        }
        return (this.getName().equals(other.getName()));
    }

    /**
     * Comparing two ObsavoConnectionEntries for equality of their configuration values. NOT checking the name of the
     * connection.
     *
     * @param e
     *            entry to compare with
     * @return If all compared configuration values are the same.
     */
    public boolean isTheSameAs(ObsavoConnectionEntry e) {
        // Content counterpart to equals: true when every configuration value matches. Not
        // compared: name, compatibilityLevel, hostMapping, unsupportedTag and
        // unsupportedHadoopVersionString. The Spark and Hive versions, SASL level and file formats
        // are compared by identity; the Hadoop version and JDBC driver use equals. A null argument
        // gives false.
        if (this == e) {
            return true;
        }

        boolean returnBoolean = e != null && this.masterAddress.equals(e.masterAddress) && this.hiveDB.equals(e.hiveDB)
                && (this.mapredPort == e.mapredPort)
                && (this.hdfsPort == e.hdfsPort)
                && (this.jobHistoryServerPort == e.jobHistoryServerPort)
                && (this.hivePort == e.hivePort)
                && this.namenodeAddress.equals(e.namenodeAddress)
                && this.jobHistoryServerAddress.equals(e.jobHistoryServerAddress)
                && this.jobtrackerAddress.equals(e.jobtrackerAddress)
                && this.hiveserverAddress.equals(e.hiveserverAddress)
                && (this.singleMasterConfiguration == e.singleMasterConfiguration)
                && (this.useDefaultPorts == e.useDefaultPorts)
                && (this.hiveHighAvailability == e.hiveHighAvailability)
                && this.zookeeperQuorum.equals(e.zookeeperQuorum)
                && this.zookeeperNamespace.equals(e.zookeeperNamespace)
                && (this.useObsavoProxy == e.useObsavoProxy)
                && this.proxyName.equals(e.proxyName)
                && this.proxySource.equals(e.proxySource)
                && this.proxyAppServer.equals(e.proxyAppServer)
                && (this.kerberosSecurityEnabled == e.kerberosSecurityEnabled)
                && (this.retrievePrincipalsFromHive == e.retrievePrincipalsFromHive)
                && this.realm.equals(e.realm)
                && this.kdc.equals(e.kdc)
                && this.krbConfFile.equals(e.krbConfFile)
                && (this.saslQopLevel == e.saslQopLevel)
                && this.nameNodePrincipal.equals(e.nameNodePrincipal)
                && this.mapredPrincipal.equals(e.mapredPrincipal)
                && this.hivePrincipal.equals(e.hivePrincipal)
                && this.clientPrincipal.equals(e.clientPrincipal)
                && (this.useImpersonation == e.useImpersonation)
                && this.localTestImpersonatedUser.equals(e.localTestImpersonatedUser)
                && this.jobHistoryServerPrincipal.equals(e.jobHistoryServerPrincipal)
                && this.keytabFile.equals(e.keytabFile)
                && (this.sparkVersion == e.sparkVersion)
                && this.sparkAssemblyJar.equals(e.sparkAssemblyJar)
                && this.sparkResourceAllocationPolicy.equals(e.sparkResourceAllocationPolicy)
                && (this.sparkHeuristicAllocationPercentage == e.sparkHeuristicAllocationPercentage)
                && this.hadoopVersion.equals(e.hadoopVersion)
                && this.executionFramework.equals(e.executionFramework)
                && this.libDirectory.equals(e.libDirectory)
                && this.hadoopUsername.equals(e.hadoopUsername)
                && (this.hiveVersion == e.hiveVersion)
                && this.hivePassword.equals(e.hivePassword)
                && (this.udfsInstalledManually == e.udfsInstalledManually)
                && (this.useCustomUDFDatabase == e.useCustomUDFDatabase)
                && this.customUDFDatabase.equals(e.customUDFDatabase)
                && this.hiveURLPostfix.equals(e.hiveURLPostfix)
                && this.hiveUsername.equals(e.hiveUsername)
                && this.hiveJDBC.equals(e.hiveJDBC)
                && this.hiveLibsPath.equals(e.hiveLibsPath)
                && (this.forceProxyOnServer == e.forceProxyOnServer)
                && (this.useContainerPool == e.useContainerPool)
                && (Objects.equals(this.useCustomPySparkLocation, e.useCustomPySparkLocation))
                && (Objects.equals(this.useCustomSparkRLocation, e.useCustomSparkRLocation))
                && (Objects.equals(this.customSparkRLocation, e.customSparkRLocation))
                && (Objects.equals(this.customPySparkLocation, e.customPySparkLocation))
                && Objects.equals(this.hdfsDirectory, e.hdfsDirectory)
                && Objects.equals(this.tablePrefix, e.tablePrefix)
                && Objects.equals(this.autoCleaning, e.autoCleaning)
                && Objects.equals(this.sparkGCMonitorLookback, e.sparkGCMonitorLookback)
                && this.sparkGCThreshold == e.sparkGCThreshold
                && Objects.equals(this.connectionTimeout, e.connectionTimeout)
                && Objects.equals(this.hiveCommandTimeout, e.hiveCommandTimeout)
                && Objects.equals(this.logCollectionTimeout, e.logCollectionTimeout)
                && (this.connectionPoolFastStatementSize == e.connectionPoolFastStatementSize)
                && Objects.equals(this.connectionPoolFastStatementTimeout, e.connectionPoolFastStatementTimeout)
                && (this.fileFormatImpala == e.fileFormatImpala)
                && (this.fileFormatHive == e.fileFormatHive)
                && (this.connectionPoolContainerSize == e.connectionPoolContainerSize)
                && Objects.equals(this.connectionPoolContainerTimeout, e.connectionPoolContainerTimeout)
                && Objects.equals(this.containerIdleTime, e.containerIdleTime);

        if (!returnBoolean) {
            return false;
        }

        // The four advanced maps are compared last, through their own equals, and only once every
        // scalar field has matched.
        if (advancedHadoopSettings.equals(e.advancedHadoopSettings)
                && this.advancedHiveSettings.equals(e.advancedHiveSettings)
                && this.advancedSparkSettings.equals(e.advancedSparkSettings)
                && Objects.equals(this.advancedObsavoProxySettings, e.advancedObsavoProxySettings)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the defaults that depend on the Hadoop version: ports, Hive flavour, JDBC driver, Hive
     * user and Spark assembly jar. When the version's default Hive is Impala, it uses the Impala
     * port and URL postfix and leaves the Hive user empty. Otherwise it uses the HiveServer port,
     * an empty postfix and the user "hive". Called at the end of the no-arg constructor and by
     * setHadoopVersion on a real change, so it overwrites any earlier values of these fields.
     */
    private void resetHadoopVersionSpecificFields() {
        this.mapredPort = hadoopVersion.getResourceManagerDefaultPort();
        this.hdfsPort = hadoopVersion.getNameNodeDefaultPort();
        this.jobHistoryServerPort = hadoopVersion.getJobHistoryServerDefaultPort();
        if (hadoopVersion.getDefaultHive() == HiveVersion.Impala) {
            this.hiveURLPostfix = hadoopVersion.getImpalaDefaultPostFix();
            this.hivePort = hadoopVersion.getImpalaDefaultPort();
        } else {
            this.hiveURLPostfix = "";
            this.hivePort = hadoopVersion.getHiveServerDefaultPort();
        }
        this.hiveVersion = hadoopVersion.getDefaultHive();
        this.hiveJDBC = hadoopVersion.getDefaultHiveJDBC();
        // A null Hive version also yields the empty user, so this line does not throw when
        // getDefaultHive returns null.
        this.hiveUsername = (hiveVersion == null || hiveVersion == HiveVersion.Impala) ? "" : "hive";
        this.sparkAssemblyJar = hadoopVersion.getDefaultSparkAssemblyJarLocation();
    }

    /**
     * Adds enabled entries for the application-server timeouts as digit strings, because
     * getAdvancedObsavoProxyParameters parses them with Integer.parseInt.
     */
    private void setDefaultAdvancedObsavoProxyProperties() {
        addAllAdvancedObsavoProxySettings(List.of(
                new KeyValueEnableElement("applicationServer.connectionTimeout", String.valueOf(5_000), true), // Use 5 seconds connectionTimeout between SolreVex and AppServer by default
                new KeyValueEnableElement("applicationServer.socketTimeout", String.valueOf(30_000), true))); // Use 30 seconds socketTimeout between SolreVex and AppServer by default
    }

    /**
     * Creates a new (empty) Obsavo Connection.
     */
    public ObsavoConnectionEntry() {
        // Builds an entry for a new connection. Options that once were global are seeded from
        // OLD_GLOBAL_PROP, falling back to the constants above. The final
        // resetHadoopVersionSpecificFields call overwrites the ports, hiveURLPostfix, hiveVersion,
        // hiveJDBC, hiveUsername and sparkAssemblyJar set earlier, so new defaults for those
        // fields belong in that method.
        this.name = "";
        this.compatibilityLevel = "";
        this.masterAddress = "";
        // Only this constructor starts with the Hive database "default"; the XML constructor takes
        // whatever the tag holds.
        this.hiveDB = "default";
        this.hadoopVersion = HadoopVersions.getHadoopVersion(HadoopVersions.DEFAULT_HADOOP_VERSION);
        this.jobtrackerAddress = "";
        this.namenodeAddress = "";
        this.jobHistoryServerAddress = "";
        this.hiveserverAddress = "";

        this.singleMasterConfiguration = true;
        this.useDefaultPorts = true;
        this.hiveHighAvailability = false;
        this.zookeeperQuorum = "";
        this.zookeeperNamespace = "";
        this.useObsavoProxy = false;
        this.proxyName = "";
        this.proxySource = "";

        this.kerberosSecurityEnabled = false;
        this.retrievePrincipalsFromHive = true;
        this.realm = "";
        this.kdc = "";
        this.krbConfFile = "";
        this.saslQopLevel = SaslQoPLevel.getDefaultLevel();
        this.clientPrincipal = "";
        this.useImpersonation = false;
        this.localTestImpersonatedUser = "";
        this.nameNodePrincipal = "";
        this.mapredPrincipal = "";
        this.hivePrincipal = "";
        this.jobHistoryServerPrincipal = "";
        this.keytabFile = "";

        // DUMMY_VERSION counts as enabled in isSparkEnabled, while the XML constructor uses NONE
        // for entries with no Spark setting at all.
        this.sparkVersion = SparkVersion.DUMMY_VERSION;
        this.sparkAssemblyJar = "";
        this.sparkResourceAllocationPolicy = SparkResourceAllocationPolicy.getDefaultPolicy();
        this.sparkHeuristicAllocationPercentage = SparkResourceAllocationPolicy.getDefaultHeuristicPercentage();
        this.libDirectory = "";
        // Only new entries default to the normalized OS user name; XML entries without the tag get
        // an empty Hadoop user.
        this.hadoopUsername = ObsavoTools.getNormalizedOSUsername();
        this.hiveUsername = "";
        this.hivePassword = "";
        this.udfsInstalledManually = false;
        this.useCustomUDFDatabase = false;
        this.customUDFDatabase = "";
        this.hiveURLPostfix = "";
        this.unsupportedTag = "";
        this.forceProxyOnServer = false;
        this.useContainerPool = true;

        // NOTE: when adding a new field, maybe use old system-wide
        // parameter as its default value
        this.hdfsDirectory = OLD_GLOBAL_PROP.HDFS_DIRECTORY.getDefault(DEFAULT_HDFS_DIRECTORY);
        // Each legacy lookup returns the global parameter if it is set, else the constant.
        // Durations pass through int seconds or days: AUTO_CLEAN_DAYS set to "7" gives
        // Duration.ofDays(7), and an unset one gives 5 days.
        this.tablePrefix = OLD_GLOBAL_PROP.DEFAULT_TABLE_PREFIX.getDefault(DEFAULT_TABLE_PREFIX);
        this.autoCleaning = Duration.ofDays(OLD_GLOBAL_PROP.AUTO_CLEAN_DAYS.getDefault((int) DEFAULT_AUTO_CLEAN.toDays()));
        this.sparkGCMonitorLookback = Duration.ofSeconds(OLD_GLOBAL_PROP.SPARK_GC_MONITOR_LOOKBACK_SECONDS.getDefault((int) DEFAULT_SPARK_GC_MONITOR_LOOKBACK.getSeconds()));
        this.sparkGCThreshold = OLD_GLOBAL_PROP.SPARK_GC_MONITOR_TRESHOLD.getDefault(DEFAULT_SPARK_GC_THRESHOLD);
        this.connectionTimeout = Duration.ofSeconds(OLD_GLOBAL_PROP.CONNECTION_TIMEOUT.getDefault((int) DEFAULT_CONNECTION_TIMEOUT.getSeconds()));
        this.hiveCommandTimeout = Duration.ofSeconds(OLD_GLOBAL_PROP.HIVE_COMMAND_TIMEOUT.getDefault((int) DEFAULT_HIVE_COMMAND_TIMEOUT.getSeconds()));
        this.logCollectionTimeout = Duration.ofSeconds(OLD_GLOBAL_PROP.LOG_COLLECTION_TIMEOUT.getDefault((int) DEFAULT_LOG_COLLECTION_TIMEOUT.getSeconds()));
        this.connectionPoolFastStatementSize = OLD_GLOBAL_PROP.FAST_STATEMENT_POOL_SIZE.getDefault(DEFAULT_CONNECTION_POOL_FAST_STATEMENT_SIZE);
        this.connectionPoolFastStatementTimeout = Duration.ofSeconds(OLD_GLOBAL_PROP.FAST_STATEMENT_TIMEOUT.getDefault((int) DEFAULT_CONNECTION_POOL_FAST_STATEMENT_TIMEOUT.getSeconds()));
        // OLD_GLOBAL_PROP.getDefault(String) normalizes the file-format parameters to a constant
        // name, so valueOf receives a name it knows.
        this.fileFormatImpala = FileFormatImpala.valueOf(OLD_GLOBAL_PROP.FILEFORMAT_IMPALA.getDefault(FileFormatImpala.DEFAULT.name()));
        this.fileFormatHive = FileFormatHive.valueOf(OLD_GLOBAL_PROP.FILEFORMAT_HIVE.getDefault(FileFormatHive.DEFAULT.name()));
        this.connectionPoolContainerSize = OLD_GLOBAL_PROP.CONTAINER_POOL_SIZE.getDefault(DEFAULT_CONNECTION_POOL_CONTAINER_SIZE);
        this.connectionPoolContainerTimeout = Duration.ofSeconds(OLD_GLOBAL_PROP.CONTAINER_TIMEOUT_SEC.getDefault((int) DEFAULT_CONNECTION_POOL_CONTAINER_TIMEOUT.getSeconds()));
        this.containerIdleTime = Duration.ofSeconds(OLD_GLOBAL_PROP.CONTAINER_IDLE_TIME_SEC.getDefault((int) DEFAULT_CONTAINER_IDLE_TIME_SEC.getSeconds()));

        // The proxy timeout defaults are added before the reset; resetHadoopVersionSpecificFields
        // does not touch advanced settings.
        setDefaultAdvancedObsavoProxyProperties();

        // Must stay last, because it derives the ports, Hive flavour, JDBC driver, Hive user and
        // jar location from the hadoopVersion set above.
        resetHadoopVersionSpecificFields();
    }

    /**
     * Creates a copy of the given connection entry.
     */
    public static ObsavoConnectionEntry copyEntry(ObsavoConnectionEntry obsavoConnectionEntry) {
        // Copies field by field onto a fresh default entry, so anything not copied keeps the
        // no-arg constructor's value. hostMapping stays null, and the cached configuration and
        // class loader are rebuilt on first use. Advanced maps are rebuilt from new
        // KeyValueEnableElement objects, so editing the copy's settings leaves the source
        // untouched. Other references, such as hadoopVersion and hiveJDBC, are shared. A null
        // argument throws NullPointerException.
        Objects.requireNonNull(obsavoConnectionEntry);
        ObsavoConnectionEntry result = new ObsavoConnectionEntry();

        result.name = obsavoConnectionEntry.name;
        result.compatibilityLevel = obsavoConnectionEntry.compatibilityLevel;
        result.masterAddress = obsavoConnectionEntry.masterAddress;
        result.hiveDB = obsavoConnectionEntry.hiveDB;
        result.mapredPort = obsavoConnectionEntry.mapredPort;
        result.hdfsPort = obsavoConnectionEntry.hdfsPort;
        result.hivePort = obsavoConnectionEntry.hivePort;
        result.jobHistoryServerPort = obsavoConnectionEntry.jobHistoryServerPort;

        result.hadoopVersion = obsavoConnectionEntry.hadoopVersion;
        result.unsupportedHadoopVersionString = obsavoConnectionEntry.unsupportedHadoopVersionString;

        result.jobtrackerAddress = obsavoConnectionEntry.jobtrackerAddress;
        result.namenodeAddress = obsavoConnectionEntry.namenodeAddress;
        result.jobHistoryServerAddress = obsavoConnectionEntry.jobHistoryServerAddress;
        result.hiveserverAddress = obsavoConnectionEntry.hiveserverAddress;

        result.singleMasterConfiguration = obsavoConnectionEntry.singleMasterConfiguration;
        result.useDefaultPorts = obsavoConnectionEntry.useDefaultPorts;
        result.hiveHighAvailability = obsavoConnectionEntry.hiveHighAvailability;
        result.zookeeperQuorum = obsavoConnectionEntry.zookeeperQuorum;
        result.zookeeperNamespace = obsavoConnectionEntry.zookeeperNamespace;
        result.useObsavoProxy = obsavoConnectionEntry.useObsavoProxy;
        result.proxyName = obsavoConnectionEntry.proxyName;
        result.proxySource = obsavoConnectionEntry.proxySource;
        result.proxyAppServer = obsavoConnectionEntry.proxyAppServer;
        result.kerberosSecurityEnabled = obsavoConnectionEntry.kerberosSecurityEnabled;
        result.retrievePrincipalsFromHive = obsavoConnectionEntry.retrievePrincipalsFromHive;
        result.realm = obsavoConnectionEntry.realm;
        result.kdc = obsavoConnectionEntry.kdc;
        result.krbConfFile = obsavoConnectionEntry.krbConfFile;
        result.saslQopLevel = obsavoConnectionEntry.saslQopLevel;
        result.nameNodePrincipal = obsavoConnectionEntry.nameNodePrincipal;
        result.mapredPrincipal = obsavoConnectionEntry.mapredPrincipal;
        result.hivePrincipal = obsavoConnectionEntry.hivePrincipal;
        result.clientPrincipal = obsavoConnectionEntry.clientPrincipal;
        result.useImpersonation = obsavoConnectionEntry.useImpersonation;
        result.localTestImpersonatedUser = obsavoConnectionEntry.localTestImpersonatedUser;
        result.jobHistoryServerPrincipal = obsavoConnectionEntry.jobHistoryServerPrincipal;
        result.sparkVersion = obsavoConnectionEntry.sparkVersion;
        result.sparkAssemblyJar = obsavoConnectionEntry.sparkAssemblyJar;
        result.sparkResourceAllocationPolicy = obsavoConnectionEntry.sparkResourceAllocationPolicy;
        result.sparkHeuristicAllocationPercentage = obsavoConnectionEntry.sparkHeuristicAllocationPercentage;

        // The copy starts from an empty proxy map, which drops the default proxy entries the
        // no-arg constructor added. Only the source's proxy map is checked for null before
        // copying.
        result.advancedObsavoProxySettings = new KeyValueEnableElement.KVEEMap();
        if (obsavoConnectionEntry.advancedObsavoProxySettings != null) {
            for (KeyValueEnableElement kvee : obsavoConnectionEntry.advancedObsavoProxySettings.values()) {
                result.advancedObsavoProxySettings.add(new KeyValueEnableElement(kvee.key, kvee.value, kvee.enabled));
            }
        }

        result.advancedSparkSettings = new KeyValueEnableElement.KVEEMap();
        for (KeyValueEnableElement kvee : obsavoConnectionEntry.advancedSparkSettings.values()) {
            result.advancedSparkSettings.add(new KeyValueEnableElement(kvee.key, kvee.value, kvee.enabled));
        }

        result.advancedHadoopSettings = new KeyValueEnableElement.KVEEMap();
        for (KeyValueEnableElement kvee : obsavoConnectionEntry.advancedHadoopSettings.values()) {
            result.advancedHadoopSettings.add(new KeyValueEnableElement(kvee.key, kvee.value, kvee.enabled));
        }

        result.advancedHiveSettings = new KeyValueEnableElement.KVEEMap();
        for (KeyValueEnableElement kvee : obsavoConnectionEntry.advancedHiveSettings.values()) {
            result.advancedHiveSettings.add(new KeyValueEnableElement(kvee.key, kvee.value, kvee.enabled));
        }

        result.keytabFile = obsavoConnectionEntry.keytabFile;
        result.libDirectory = obsavoConnectionEntry.libDirectory;
        // Some fields are copied through their getters; each of these getters returns its field
        // unchanged, so the result equals a direct copy.
        result.hadoopUsername = obsavoConnectionEntry.getHadoopUsername();
        result.hivePassword = obsavoConnectionEntry.getHivePassword();
        result.udfsInstalledManually = obsavoConnectionEntry.udfsInstalledManually;
        result.useCustomUDFDatabase = obsavoConnectionEntry.useCustomUDFDatabase;
        result.customUDFDatabase = obsavoConnectionEntry.customUDFDatabase;
        result.hiveUsername = obsavoConnectionEntry.getHiveUsername();
        result.hiveVersion = obsavoConnectionEntry.getHiveVersion();
        result.hiveURLPostfix = obsavoConnectionEntry.getHiveURLPostfix();
        result.hiveJDBC = obsavoConnectionEntry.getHiveJDBC();
        result.hiveLibsPath = obsavoConnectionEntry.hiveLibsPath;

        result.executionFramework = obsavoConnectionEntry.getExecutionFramework();

        result.forceProxyOnServer = obsavoConnectionEntry.forceProxyOnServer;
        result.useContainerPool = obsavoConnectionEntry.useContainerPool;
        result.unsupportedTag = obsavoConnectionEntry.unsupportedTag;
        result.useCustomPySparkLocation = obsavoConnectionEntry.useCustomPySparkLocation;
        result.useCustomSparkRLocation = obsavoConnectionEntry.useCustomSparkRLocation;
        result.customSparkRLocation = obsavoConnectionEntry.customSparkRLocation;
        result.customPySparkLocation = obsavoConnectionEntry.customPySparkLocation;
        result.hdfsDirectory = obsavoConnectionEntry.hdfsDirectory;
        result.tablePrefix = obsavoConnectionEntry.tablePrefix;
        result.autoCleaning = obsavoConnectionEntry.autoCleaning;
        result.sparkGCMonitorLookback = obsavoConnectionEntry.sparkGCMonitorLookback;
        result.sparkGCThreshold = obsavoConnectionEntry.sparkGCThreshold;
        result.connectionTimeout = obsavoConnectionEntry.connectionTimeout;
        result.hiveCommandTimeout = obsavoConnectionEntry.hiveCommandTimeout;
        result.logCollectionTimeout = obsavoConnectionEntry.logCollectionTimeout;
        result.connectionPoolFastStatementSize = obsavoConnectionEntry.connectionPoolFastStatementSize;
        result.connectionPoolFastStatementTimeout = obsavoConnectionEntry.connectionPoolFastStatementTimeout;
        result.fileFormatImpala = obsavoConnectionEntry.fileFormatImpala;
        result.fileFormatHive = obsavoConnectionEntry.fileFormatHive;
        result.connectionPoolContainerSize = obsavoConnectionEntry.connectionPoolContainerSize;
        result.connectionPoolContainerTimeout = obsavoConnectionEntry.connectionPoolContainerTimeout;
        result.containerIdleTime = obsavoConnectionEntry.containerIdleTime;
        
        return result;
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive, so "B" sorts before "a". A
     * null name on either side throws NullPointerException.
     */
    public static final Comparator<ObsavoConnectionEntry> COMPARATOR = new Comparator<ObsavoConnectionEntry>() {

        @Override
        public int compare(final ObsavoConnectionEntry o1, final ObsavoConnectionEntry o2) {
            return o1.name.compareTo(o2.name);
        }
    };

    /**
     * Stamps the entry with the running plugin version, which toXML then writes under the
     * compatibilityLevel tag.
     */
    public void refreshCompatibilityLevel() {
        this.compatibilityLevel = ObsavoPluginPool.getObsavoPluginVersion();
    }

    public void setCompatibilityLevel(String compatibilityLevel) {
        this.compatibilityLevel = compatibilityLevel;
    }

    /**
     * Address of the HiveServer, or the ZooKeeper quorum with high availability
     */
    public String getHiveAddress() {
        // Three cases. A single master gives masterAddress; multiple masters with high
        // availability give the ZooKeeper quorum; multiple masters without it give
        // hiveserverAddress. High availability is ignored while singleMasterConfiguration is true.
        if (!singleMasterConfiguration) {
            if (hiveHighAvailability) {
                return zookeeperQuorum;
            } else {
                return hiveserverAddress;
            }
        } else {
            return masterAddress;
        }
    }

    /**
     * DNS name of the JobTracker
     */
    public String getJobTrackerAddress() {
        // The job tracker, name node and job history getters follow the same single-master switch
        // without a high-availability case.
        if (!singleMasterConfiguration) {
            return jobtrackerAddress;
        } else {
            return masterAddress;
        }
    }

    /**
     * DNS name of the NameNode
     */
    public String getNameNodeAddress() {
        if (!singleMasterConfiguration) {
            return namenodeAddress;
        } else {
            return masterAddress;
        }
    }

    /**
     * Port of the NameNode (returns the default value depending on the Hadoop version if useDefaultPorts is true)
     */
    public int getNameNodePort() {
        // Example: with useDefaultPorts true, a stored hdfsPort of 9000 is ignored and the
        // version's default name node port is returned.
        if (useDefaultPorts) {
            return hadoopVersion.getNameNodeDefaultPort();
        } else {
            return hdfsPort;
        }
    }

    /**
     * Port of the JobTracker (returns the default value depending on the Hadoop version if useDefaultPorts is true)
     */
    public int getJobTrackerPort() {
        // The job tracker port uses the version's ResourceManager default when useDefaultPorts is
        // true, and otherwise mapredPort.
        if (useDefaultPorts) {
            return hadoopVersion.getResourceManagerDefaultPort();
        } else {
            return mapredPort;
        }
    }

    /**
     * Port of the HiveServer; with high availability, the default HiveServer port of the Hadoop version. Returns the
     * default values for HiveServer2 or Impala depending on the Hadoop version if useDefaultPorts is true.
     */
    public int getHivePort() {
        // High availability takes precedence over useDefaultPorts. The version's HiveServer
        // default is returned even for Impala and even when a custom hivePort is stored. Without
        // high availability, the default depends on the Hive flavour. hiveVersion must be non-null
        // when useDefaultPorts is set, since isImpala is called on it.
        if (hiveHighAvailability) {
            return hadoopVersion.getHiveServerDefaultPort();
        }
        if (useDefaultPorts) {
            return hiveVersion.isImpala() ? hadoopVersion.getImpalaDefaultPort() : hadoopVersion.getHiveServerDefaultPort();
        } else {
            return hivePort;
        }
    }

    public String getJobHistoryServerAddress() {
        if (!singleMasterConfiguration) {
            return jobHistoryServerAddress;
        } else {
            return masterAddress;
        }
    }

    /**
     * Same switch as the other ports: the stored jobHistoryServerPort is used only when
     * useDefaultPorts is false.
     */
    public int getJobHistoryServerPort() {
        return useDefaultPorts ? hadoopVersion.getJobHistoryServerDefaultPort() : jobHistoryServerPort;
    }

    public boolean shouldForceProxyOnServer() {
        return forceProxyOnServer;
    }

    public void setForceProxyOnServer(boolean b) {
        this.forceProxyOnServer = b;
    }

    /**
     * Returns whether a YARN Container Pool should be used: it is set in this connection and the connection is not
     * configured to use Impala.
     */
    public boolean shouldUseContainerPool() {
        // With Impala, the pool is off even when the connection enables it; getHiveVersion() must
        // be non-null here because isImpala is called on it.
        return isUseContainerPoolSetInConnection() && !getHiveVersion().isImpala();
    }

    /**
     * Raw flag as stored; shouldUseContainerPool adds the Impala check on top of it.
     */
    public boolean isUseContainerPoolSetInConnection() {
        return this.useContainerPool;
    }

    public String getHdfsDirectory()
    {
        return hdfsDirectory;
    }

    /**
     * For example, "/tmp/obsavo" becomes "/tmp/obsavo/", while "/tmp/obsavo/" is returned
     * unchanged.
     */
    public String getHdfsDirectoryWithTrailSlash() {
        // An empty directory becomes "/", because the empty string does not end with a slash.
        String retHdfsDirectory = getHdfsDirectory();
        if (!retHdfsDirectory.endsWith("/")) {
            retHdfsDirectory += "/";
        }
        return retHdfsDirectory;
    }

    /**
     * The HDFS directory shared by all users' jobs (the extensions copied for pushdown jobs), next
     * to the users' temporary directories.
     */
    public String getHdfsSharedDir() {
        // Example: "/tmp/obsavo" gives "/tmp/obsavo/_shared", and "/tmp/obsavo/" gives the same
        // result.
        return getHdfsDirectoryWithTrailSlash() + "_shared";
    }

    /**
     * Host names of the cluster with the addresses to use for them (hosts file lines "address
     * host..."), as a repository connection's DNS settings give them; null if none.
     */
    public String getHostMapping() {
        return hostMapping;
    }

    public void setHostMapping(String hostMapping) {
        this.hostMapping = hostMapping;
    }

    public String getTablePrefix() {
        return tablePrefix;
    }

    /**
     * Despite its name, returns this entry's configured auto-cleaning interval, which the XML
     * stores in whole days.
     */
    public Duration getDefaultAutoClean() {
        return autoCleaning;
    }

    public Duration getSparkGCMonitorLookback() {
        return sparkGCMonitorLookback;
    }

    public double getSparkGCThreshold() {
        return sparkGCThreshold;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public Duration getHiveCommandTimeout() {
        return hiveCommandTimeout;
    }

    public Duration getLogCollectionTimeout() {
        return logCollectionTimeout;
    }

    public int getConnectionPoolFastStatementSize() {
        return connectionPoolFastStatementSize;
    }

    public Duration getConnectionPoolFastStatementTimeout() {
        return connectionPoolFastStatementTimeout;
    }

    public FileFormatImpala getFileFormatImpala() {
        return fileFormatImpala;
    }

    public FileFormatHive getFileFormatHive() {
        return fileFormatHive;
    }

    public int getConnectionPoolContainerSize() {
        return connectionPoolContainerSize;
    }

    public Duration getConnectionPoolContainerTimeout() {
        return connectionPoolContainerTimeout;

    }

    public Duration getContainerIdleTime() {
        return containerIdleTime;
    }

    /**
     * Returns a new XML {@link Element} containing the information of this {@code ObsavoConnectionEntry} instance.
     *
     * @param doc
     *            XML {@link Document} used to create the element
     * @param key
     *            {@link Key} to be used for encrypting the hive password
     * @return the new element
     */
    public Element toXML(Document doc, Key key) throws CipherException {
        // Writes every persisted field as a child tag of a new connection-entry element. Booleans
        // become "T"/"F", version and policy objects become ids, and durations become whole
        // seconds or days. Stored values are written rather than effective ones, so ports are
        // saved even when useDefaultPorts is set. Only the Hive password is encrypted. No "key"
        // attribute is set, so loading falls back to the key the reader supplies. The element is
        // created on doc but not appended; getAsString does that.
        Element element = doc.createElement(XMLTag.CONNECTION_ENTRY);

        XMLTools.setTagContents(element, XMLTag.CONNECTION_NAME, name);
        XMLTools.setTagContents(element, XMLTag.COMPATIBILITY_LEVEL, compatibilityLevel);

        XMLTools.setTagContents(element, XMLTag.MASTER_ADDRESS, masterAddress);
        XMLTools.setTagContents(element, XMLTag.JOBTRACKER_ADDRESS, jobtrackerAddress);
        XMLTools.setTagContents(element, XMLTag.NAMENODE_ADDRESS, namenodeAddress);
        XMLTools.setTagContents(element, XMLTag.JHS_ADDRESS, jobHistoryServerAddress);
        XMLTools.setTagContents(element, XMLTag.HIVE_SERVER_ADDRESS, hiveserverAddress);

        // The deprecated multiple-master tag still carries the switch, inverted: a single-master
        // entry writes "F".
        if (singleMasterConfiguration) {
            XMLTools.setTagContents(element, XMLTag.MULTIPLE_MASTER_ADDRESS, XMLTag.BOOLEAN_FALSE);
        } else {
            XMLTools.setTagContents(element, XMLTag.MULTIPLE_MASTER_ADDRESS, XMLTag.BOOLEAN_TRUE);
        }

        XMLTools.setTagContents(element, XMLTag.HIVE_DB, hiveDB);
        // Concatenation with "" turns the int into decimal text, for example 10000 into "10000",
        // which the constructor parses back with Integer.parseInt.
        XMLTools.setTagContents(element, XMLTag.HIVE_PORT, "" + hivePort);
        XMLTools.setTagContents(element, XMLTag.MAPRED_PORT, "" + mapredPort);
        XMLTools.setTagContents(element, XMLTag.HDFS_PORT, "" + hdfsPort);
        XMLTools.setTagContents(element, XMLTag.JHS_PORT, "" + jobHistoryServerPort);
        XMLTools.setTagContents(element, XMLTag.HIVE_HIGH_AVAILABILITY, hiveHighAvailability ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);
        XMLTools.setTagContents(element, XMLTag.ZOOKEEPER_QUORUM, zookeeperQuorum);
        XMLTools.setTagContents(element, XMLTag.ZOOKEEPER_NAMESPACE, zookeeperNamespace);
        // For an entry loaded with an unknown version, hadoopVersion holds
        // HadoopVersions.getUnsupportedVersion(), so that object's id is written here rather than
        // unsupportedHadoopVersionString.
        XMLTools.setTagContents(element, XMLTag.HADOOP_VERSION, hadoopVersion.getId());

        if (useDefaultPorts) {
            XMLTools.setTagContents(element, XMLTag.USE_DEFAULT_PORTS, XMLTag.BOOLEAN_TRUE);
        } else {
            XMLTools.setTagContents(element, XMLTag.USE_DEFAULT_PORTS, XMLTag.BOOLEAN_FALSE);
        }
        if (useObsavoProxy) {
            XMLTools.setTagContents(element, XMLTag.USE_OBSAVO_PROXY, XMLTag.BOOLEAN_TRUE);
        } else {
            XMLTools.setTagContents(element, XMLTag.USE_OBSAVO_PROXY, XMLTag.BOOLEAN_FALSE);
        }
        if (kerberosSecurityEnabled) {
            XMLTools.setTagContents(element, XMLTag.SECURITY_ENABLED, XMLTag.BOOLEAN_TRUE);
        } else {
            XMLTools.setTagContents(element, XMLTag.SECURITY_ENABLED, XMLTag.BOOLEAN_FALSE);
        }
        if (retrievePrincipalsFromHive) {
            XMLTools.setTagContents(element, XMLTag.RETRIEVE_PRINCIPALS_FROM_HIVE, XMLTag.BOOLEAN_TRUE);
        } else {
            XMLTools.setTagContents(element, XMLTag.RETRIEVE_PRINCIPALS_FROM_HIVE, XMLTag.BOOLEAN_FALSE);
        }
        XMLTools.setTagContents(element, XMLTag.OBSAVO_PROXY_NAME, proxyName);
        XMLTools.setTagContents(element, XMLTag.OBSAVO_PROXY_SOURCE, proxySource);
        XMLTools.setTagContents(element, XMLTag.OBSAVO_PROXY_APP_SERVER, proxyAppServer);
        XMLTools.setTagContents(element, XMLTag.REALM, realm);
        XMLTools.setTagContents(element, XMLTag.KDC, kdc);
        XMLTools.setTagContents(element, XMLTag.KRB_CONF_FILE, krbConfFile);
        XMLTools.setTagContents(element, XMLTag.SASL_QOP_LEVEL, saslQopLevel.getId());
        XMLTools.setTagContents(element, XMLTag.CLIENT_PRINCIPAL, clientPrincipal);
        XMLTools.setTagContents(element, XMLTag.HDFS_CERTIFICATE, nameNodePrincipal);
        XMLTools.setTagContents(element, XMLTag.MAPRED_CERTIFICATE, mapredPrincipal);
        XMLTools.setTagContents(element, XMLTag.HIVE_PRINCIPAL, hivePrincipal);
        XMLTools.setTagContents(element, XMLTag.JHS_PRINCIPAL, jobHistoryServerPrincipal);
        XMLTools.setTagContents(element, XMLTag.KEYTAB_FILE, keytabFile);
        if (useImpersonation) {
            XMLTools.setTagContents(element, XMLTag.USE_IMPERSONATION, XMLTag.BOOLEAN_TRUE);
        } else {
            XMLTools.setTagContents(element, XMLTag.USE_IMPERSONATION, XMLTag.BOOLEAN_FALSE);
        }
        XMLTools.setTagContents(element, XMLTag.LOCAL_TEST_IMPERSONATED_USER, localTestImpersonatedUser);

        XMLTools.setTagContents(element, XMLTag.SPARK_VERSION, sparkVersion.name());

        XMLTools.setTagContents(element, XMLTag.SPARK_USE_CUSTOM_PYSPARK_LOCATION, useCustomPySparkLocation ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);
        XMLTools.setTagContents(element, XMLTag.SPARK_USE_CUSTOM_SPARKR_LOCATION, useCustomSparkRLocation ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);
        XMLTools.setTagContents(element, XMLTag.SPARK_CUSTOM_PYSPARK_LOCATION, customPySparkLocation);
        XMLTools.setTagContents(element, XMLTag.SPARK_CUSTOM_SPARKR_LOCATION, customSparkRLocation);
        XMLTools.setTagContents(element, XMLTag.SPARK_ASSEMBLY_JAR, sparkAssemblyJar);
        XMLTools.setTagContents(element, XMLTag.SPARK_RESOURCE_ALLOCATION_POLICY, sparkResourceAllocationPolicy.getId());
        XMLTools.setTagContents(element, XMLTag.SPARK_HEURISTIC_ALLOCATION_PERCENTAGE, "" + sparkHeuristicAllocationPercentage);

        // Each advanced map becomes a list element with one child per setting holding key, value
        // and "T"/"F". An empty map still writes the empty list element, and because the list
        // element is present on load, the proxy defaults are not re-added.
        Element advancedHadoopListElement = XMLTools.addTag(element, XMLTag.ADV_HADOOP_SETTINGS);
        for (KeyValueEnableElement kvee : advancedHadoopSettings.values()) {
            Element e = XMLTools.addTag(advancedHadoopListElement, XMLTag.KEY_VALUE_ENABLED_ELEMENT);
            XMLTools.setTagContents(e, XMLTag.KEY, kvee.key);
            XMLTools.setTagContents(e, XMLTag.VALUE, kvee.value);
            if (kvee.enabled) {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_TRUE);
            } else {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_FALSE);
            }
        }
        Element advancedHiveListElement = XMLTools.addTag(element, XMLTag.ADV_HIVE_SETTINGS);
        for (KeyValueEnableElement kvee : advancedHiveSettings.values()) {
            Element e = XMLTools.addTag(advancedHiveListElement, XMLTag.KEY_VALUE_ENABLED_ELEMENT);
            XMLTools.setTagContents(e, XMLTag.KEY, kvee.key);
            XMLTools.setTagContents(e, XMLTag.VALUE, kvee.value);
            if (kvee.enabled) {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_TRUE);
            } else {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_FALSE);
            }
        }
        Element advancedSparkListElement = XMLTools.addTag(element, XMLTag.ADV_SPARK_SETTINGS);
        for (KeyValueEnableElement kvee : advancedSparkSettings.values()) {
            Element e = XMLTools.addTag(advancedSparkListElement, XMLTag.KEY_VALUE_ENABLED_ELEMENT);
            XMLTools.setTagContents(e, XMLTag.KEY, kvee.key);
            XMLTools.setTagContents(e, XMLTag.VALUE, kvee.value);
            if (kvee.enabled) {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_TRUE);
            } else {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_FALSE);
            }
        }
        Element advancedObsavoProxyListElement = XMLTools.addTag(element, XMLTag.ADV_OBSAVO_PROXY_SETTINGS);
        for (KeyValueEnableElement kvee : advancedObsavoProxySettings.values()) {
            Element e = XMLTools.addTag(advancedObsavoProxyListElement, XMLTag.KEY_VALUE_ENABLED_ELEMENT);
            XMLTools.setTagContents(e, XMLTag.KEY, kvee.key);
            XMLTools.setTagContents(e, XMLTag.VALUE, kvee.value);
            if (kvee.enabled) {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_TRUE);
            } else {
                XMLTools.setTagContents(e, XMLTag.ENABLED, XMLTag.BOOLEAN_FALSE);
            }
        }
        XMLTools.setTagContents(element, XMLTag.ADDITIONAL_LIB_DIR, libDirectory);

        XMLTools.setTagContents(element, XMLTag.HADOOP_USERNAME, hadoopUsername);
        XMLTools.setTagContents(element, XMLTag.HIVE_USERNAME, hiveUsername);
        XMLTools.setTagContents(element, XMLTag.HIVE_VERSION, hiveVersion.getId());
        // If encryption fails, the failure is logged and a row of asterisks is stored, so the
        // saved XML does not keep the original password.
        try {
            XMLTools.setTagContents(element, XMLTag.HIVE_PASSWORD, CipherTools.encrypt(hivePassword, key));
        } catch (CipherException e) {
            LogService.getRoot().warning("Could not encrypt hive password: " + e.getMessage());
            XMLTools.setTagContents(element, XMLTag.HIVE_PASSWORD, "*********");
        }

        XMLTools.setTagContents(element, XMLTag.MANUALLY_INSTALLED_UDFS, udfsInstalledManually ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);
        XMLTools.setTagContents(element, XMLTag.USE_CUSTOM_UDF_DATABASE, useCustomUDFDatabase ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);
        XMLTools.setTagContents(element, XMLTag.CUSTOM_UDF_DATABASE, customUDFDatabase);

        XMLTools.setTagContents(element, XMLTag.HIVE_URL_POSTFIX, hiveURLPostfix);

        // The library path is persisted only for the exact id "custom_driver"; for any other
        // driver hiveLibsPath is left out of the XML.
        XMLTools.setTagContents(element, XMLTag.HIVE_JDBC, hiveJDBC.getId());
        if (hiveJDBC.getId().equals("custom_driver")) {
            XMLTools.setTagContents(element, XMLTag.HIVE_JDBC_LIB_PATH, hiveLibsPath);
        }

        XMLTools.setTagContents(element, XMLTag.EXECUTION_FRAMEWORK, executionFramework);
        XMLTools.setTagContents(element, XMLTag.FORCE_PROXY_ON_SERVER, forceProxyOnServer ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);
        XMLTools.setTagContents(element, XMLTag.USE_CONTAINER_POOL, useContainerPool ? XMLTag.BOOLEAN_TRUE : XMLTag.BOOLEAN_FALSE);

        XMLTools.setTagContents(element, XMLTag.HDFS_DIRECTORY, hdfsDirectory);
        XMLTools.setTagContents(element, XMLTag.TABLE_PREFIX, tablePrefix);
        // Durations are truncated to whole units: a 36-hour auto-cleaning interval is written as
        // "1" and loads back as one day. Sub-second parts of the timeouts are lost in the same
        // way.
        XMLTools.setTagContents(element, XMLTag.AUTO_CLEAN, "" + autoCleaning.toDays());
        XMLTools.setTagContents(element, XMLTag.SPARK_GC_MONITOR_LOOKBACK, "" + sparkGCMonitorLookback.getSeconds());
        XMLTools.setTagContents(element, XMLTag.SPARK_GC_MONITOR_TRESHOLD, "" + sparkGCThreshold);
        XMLTools.setTagContents(element, XMLTag.HIVE_COMMAND_TIMEOUT, "" + hiveCommandTimeout.getSeconds());
        XMLTools.setTagContents(element, XMLTag.LOG_COLLECTION_TIMEOUT, "" + logCollectionTimeout.getSeconds());
        XMLTools.setTagContents(element, XMLTag.CONNECTION_TIMEOUT, "" + connectionTimeout.getSeconds());
        XMLTools.setTagContents(element, XMLTag.CONNECTION_POOL_FAST_STATEMENT_SIZE, "" + connectionPoolFastStatementSize);
        XMLTools.setTagContents(element, XMLTag.CONNECTION_POOL_FAST_STATEMENT_TIMEOUT, "" + connectionPoolFastStatementTimeout.getSeconds());
        // A null file format is written as the DEFAULT constant's name, so the constructor's
        // valueOf can read it back.
        XMLTools.setTagContents(element, XMLTag.FILEFORMAT_IMPALA, (fileFormatImpala == null ? FileFormatImpala.DEFAULT.name() : fileFormatImpala.name()));
        XMLTools.setTagContents(element, XMLTag.FILEFORMAT_HIVE, (fileFormatHive == null ? FileFormatHive.DEFAULT.name() : fileFormatHive.name()));
        XMLTools.setTagContents(element, XMLTag.CONTAINER_POOL_SIZE, "" + connectionPoolContainerSize);
        XMLTools.setTagContents(element, XMLTag.CONTAINER_POOL_TIMEOUT, "" + connectionPoolContainerTimeout.getSeconds());
        XMLTools.setTagContents(element, XMLTag.CONTAINER_POOL_IDLE_TIMEOUT, "" + containerIdleTime.getSeconds());
        return element;
    }

    /**
     * Loads fields from XML element
     * 
     * @param element
     *            the element to read
     * @param entriesKey
     *            the entry-wise key to decrypt connection entry specific parts
     * @throws InvalidConnectionXMLException
     *             if the connection element is invalid
     */
    public ObsavoConnectionEntry(Element element, Key entriesKey) throws InvalidConnectionXMLException {
        // Decrypts the Hive password with entriesKey, or with a per-entry key taken from the
        // element's "key" attribute when that attribute is present.
        this(element, entriesKey, true);
    }

    /**
     * Loads fields from XML element without decrypting the hive password.
     * 
     * @param element
     *            the element to read
     * @throws InvalidConnectionXMLException
     *             if the connection element is invalid
     */
    public ObsavoConnectionEntry(Element element) throws InvalidConnectionXMLException {
        // Without decryption, the password tag's text is kept as stored and no key is required.
        this(element, null, false);
    }

    /**
     * Loads fields from XML element
     * 
     * @param element
     *            the element to read
     * @param entriesKey
     *            the entry-wise key to decrypt connection entry specific parts
     * @param useEncryption
     *            decrypt hive password iff true
     * @throws InvalidConnectionXMLException
     *             if the connection element is invalid
     */
    private ObsavoConnectionEntry(Element element, Key entriesKey, boolean useEncryption) throws InvalidConnectionXMLException {
        // Reads each tag in an order that later steps rely on: the Hadoop version comes before the
        // Hive version and the ports that default from it, and hiveLibsPath before the JDBC driver
        // that may load from it. Fields not assigned here keep their initializer values. Unknown
        // ids log a warning and set unsupportedTag rather than failing. Malformed ports, booleans,
        // the allocation percentage or a bad legacy Spark flag throw
        // InvalidConnectionXMLException.
        name = XMLTools.getTagContents(element, XMLTag.CONNECTION_NAME);

        Key key = entriesKey;
        if (useEncryption) {
            // A non-empty Base64 "key" attribute overrides entriesKey for this entry; if decoding
            // fails, the warning is logged and entriesKey is kept. DOM's getAttribute returns an
            // empty string, not null, when the attribute is missing.
            String elementKey = element.getAttribute("key");
            if (!elementKey.isEmpty()) {
                try {
                    key = KeyGeneratorTool.makeKey(Base64.decode(elementKey));
                } catch (IOException e) {
                    LogService.getRoot().warning("Failed to decode the key belonging to Obsavo connection entry" + (name != null ? " '" + name + "'" : "") + ". Trying with default key.");
                    e.printStackTrace();
                }
            }
            // Fails before any field beyond the name is read when neither the attribute nor the
            // caller supplied a key.
            if (key == null) {
                throw new InvalidConnectionXMLException("No proper Cipher key is provided.");
            }
        }
        // A missing tag keeps the initializer's empty string.
        String compatibilityLevelString = XMLTools.getTagContents(element, XMLTag.COMPATIBILITY_LEVEL);
        if (compatibilityLevelString != null) {
            compatibilityLevel = compatibilityLevelString;
        }
        // Of these address reads, only the job history one is turned from null into an empty
        // string; a missing job tracker, name node, HiveServer, database or master tag leaves that
        // field null.
        jobtrackerAddress = XMLTools.getTagContents(element, XMLTag.JOBTRACKER_ADDRESS);
        namenodeAddress = XMLTools.getTagContents(element, XMLTag.NAMENODE_ADDRESS);
        jobHistoryServerAddress = XMLTools.getTagContents(element, XMLTag.JHS_ADDRESS);
        if (jobHistoryServerAddress == null) {
            jobHistoryServerAddress = "";
        }
        hiveserverAddress = XMLTools.getTagContents(element, XMLTag.HIVE_SERVER_ADDRESS);

        hiveDB = XMLTools.getTagContents(element, XMLTag.HIVE_DB);
        masterAddress = XMLTools.getTagContents(element, XMLTag.MASTER_ADDRESS);
        // A missing tag means the default version. A present id is always kept in
        // unsupportedHadoopVersionString, even when it is known. An unknown id sets hadoopVersion
        // to HadoopVersions.getUnsupportedVersion() and logs a warning.
        String hadoopVersionId = XMLTools.getTagContents(element, XMLTag.HADOOP_VERSION);
        if (hadoopVersionId == null) { // if is not set (backward compatibility), we use the default
            hadoopVersion = HadoopVersions.getHadoopVersion(HadoopVersions.DEFAULT_HADOOP_VERSION);
        } else {
            unsupportedHadoopVersionString = hadoopVersionId;
            hadoopVersion = HadoopVersions.getHadoopVersion(hadoopVersionId);
            if (hadoopVersion == null) {
                hadoopVersion = HadoopVersions.getUnsupportedVersion();
                LogService.getRoot().log(Level.WARNING, "Hadoop version \"" + hadoopVersionId + "\" for connection \"" + name + "\" is not supported.");
            }
        }

        // Only "yarn" or a missing tag is accepted. Any other value keeps the "yarn" initializer,
        // logs a warning and records the tag in unsupportedTag.
        String legacyExecutionFramework = XMLTools.getTagContents(element, XMLTag.EXECUTION_FRAMEWORK);
        if (legacyExecutionFramework == null || legacyExecutionFramework.equals(DEFAULT_EXECUTION_FRAMEWORK)) {
            executionFramework = DEFAULT_EXECUTION_FRAMEWORK;
        } else {
            unsupportedTag = XMLTag.EXECUTION_FRAMEWORK;
            LogService.getRoot().log(Level.WARNING, "Execution Framework \"" + legacyExecutionFramework + "\" for connection \"" + name + "\" is not supported.");
        }

        // A missing tag gives the Hadoop version's default Hive. An unknown id leaves hiveVersion
        // null and sets unsupportedTag; if the port tag is also missing, hivePort then stays 0.
        String hiveVersionId = XMLTools.getTagContents(element, XMLTag.HIVE_VERSION);
        if (hiveVersionId == null) {  // if is not set (backward compatibility), set all to default
            if (hadoopVersion != null) {
                hiveVersion = hadoopVersion.getDefaultHive();
            }
        } else {
            hiveVersion = HiveVersion.getFromId(hiveVersionId);
            if (hiveVersion == null) {
                unsupportedTag = XMLTag.HIVE_VERSION;
                LogService.getRoot().log(Level.WARNING, "Hive version \"" + hiveVersionId + "\" for connection \"" + name + "\" is not supported.");
            }
        }

        // Port texts go through Integer.parseInt, so a value such as "abc" throws
        // InvalidConnectionXMLException carrying the text and the tag. Missing port tags default
        // from the versions read above.
        String hivePortString = XMLTools.getTagContents(element, XMLTag.HIVE_PORT);
        try {
            if (hivePortString == null) {
                if (hadoopVersion != null && hiveVersion != null) {
                    hivePort = hiveVersion.isImpala() ? hadoopVersion.getImpalaDefaultPort() : hadoopVersion.getHiveServerDefaultPort();
                }
            } else {
                hivePort = Integer.parseInt(hivePortString);
            }
        } catch (Exception e) {
            XMLTag.throwXMLException(hivePortString, XMLTag.HIVE_PORT, e);
        }
        String mapredPortString = XMLTools.getTagContents(element, XMLTag.MAPRED_PORT);
        try {
            if (mapredPortString == null) {
                if (hadoopVersion != null) {
                    mapredPort = hadoopVersion.getResourceManagerDefaultPort();
                }
            } else {
                mapredPort = Integer.parseInt(mapredPortString);
            }
        } catch (Exception e) {
            XMLTag.throwXMLException(mapredPortString, XMLTag.MAPRED_PORT, e);
        }
        String hdfsPortString = XMLTools.getTagContents(element, XMLTag.HDFS_PORT);
        try {
            if (hdfsPortString == null) {
                if (hadoopVersion != null) {
                    hdfsPort = hadoopVersion.getNameNodeDefaultPort();
                }
            } else {
                hdfsPort = Integer.parseInt(hdfsPortString);
            }
        } catch (Exception e) {
            XMLTag.throwXMLException(hdfsPortString, XMLTag.HDFS_PORT, e);
        }
        // A missing job history port tag yields the literal 10020; hadoopVersion is not consulted
        // for this port.
        String jhsp = XMLTools.getTagContents(element, XMLTag.JHS_PORT);
        try {
            if (jhsp == null) {
                jobHistoryServerPort = 10020;
            } else {
                jobHistoryServerPort = Integer.parseInt(jhsp);
            }
        } catch (Exception e) {
            XMLTag.throwXMLException(jhsp, XMLTag.JHS_PORT, e);
        }

        hiveHighAvailability = XMLTag.getBooleanElement(XMLTag.HIVE_HIGH_AVAILABILITY, element, false);
        zookeeperQuorum = XMLTools.getTagContents(element, XMLTag.ZOOKEEPER_QUORUM, "");
        zookeeperNamespace = XMLTools.getTagContents(element, XMLTag.ZOOKEEPER_NAMESPACE, "");

        // Stored inverted: the tag says whether several masters are used, so a missing tag (false)
        // means a single master.
        singleMasterConfiguration = !XMLTag.getBooleanElement(XMLTag.MULTIPLE_MASTER_ADDRESS, element, false);
        // For an XML entry without this tag the result is false, so explicit ports are used; the
        // no-arg constructor starts with true.
        useDefaultPorts = XMLTag.getBooleanElement(XMLTag.USE_DEFAULT_PORTS, element, false);
        useObsavoProxy = XMLTag.getBooleanElement(XMLTag.USE_OBSAVO_PROXY, element, false);
        kerberosSecurityEnabled = XMLTag.getBooleanElement(XMLTag.SECURITY_ENABLED, element, false);
        retrievePrincipalsFromHive = XMLTag.getBooleanElement(XMLTag.RETRIEVE_PRINCIPALS_FROM_HIVE, element, true);
        // A missing tag gives the default SASL level; an unknown id leaves a null level and sets
        // unsupportedTag.
        String saslQopLevelId = XMLTools.getTagContents(element, XMLTag.SASL_QOP_LEVEL);
        if (saslQopLevelId == null) {
            saslQopLevel = SaslQoPLevel.getDefaultLevel();
        } else {
            saslQopLevel = SaslQoPLevel.getFromId(saslQopLevelId);
            if (saslQopLevel == null) {
                unsupportedTag = XMLTag.SASL_QOP_LEVEL;
                LogService.getRoot().log(Level.WARNING, "SASL QoP level \"" + saslQopLevelId + "\" for connection \"" + name + "\" is not supported.");
            }
        }

        // These tags may be absent. The block after them turns each null into the empty string, so
        // later equals and trim calls on these fields, as in isTheSameAs and
        // isKerberosSecurityEnabledForHive, do not throw.
        proxyName = XMLTools.getTagContents(element, XMLTag.OBSAVO_PROXY_NAME);
        proxySource = XMLTools.getTagContents(element, XMLTag.OBSAVO_PROXY_SOURCE);
        proxyAppServer = XMLTools.getTagContents(element, XMLTag.OBSAVO_PROXY_APP_SERVER);
        realm = XMLTools.getTagContents(element, XMLTag.REALM);
        kdc = XMLTools.getTagContents(element, XMLTag.KDC);
        krbConfFile = XMLTools.getTagContents(element, XMLTag.KRB_CONF_FILE);
        nameNodePrincipal = XMLTools.getTagContents(element, XMLTag.HDFS_CERTIFICATE);
        mapredPrincipal = XMLTools.getTagContents(element, XMLTag.MAPRED_CERTIFICATE);
        hivePrincipal = XMLTools.getTagContents(element, XMLTag.HIVE_PRINCIPAL);
        clientPrincipal = XMLTools.getTagContents(element, XMLTag.CLIENT_PRINCIPAL);
        useImpersonation = XMLTag.getBooleanElement(XMLTag.USE_IMPERSONATION, element, false);
        localTestImpersonatedUser = XMLTools.getTagContents(element, XMLTag.LOCAL_TEST_IMPERSONATED_USER);
        jobHistoryServerPrincipal = XMLTools.getTagContents(element, XMLTag.JHS_PRINCIPAL);
        keytabFile = XMLTools.getTagContents(element, XMLTag.KEYTAB_FILE);

        if (proxyName == null) {
            proxyName = XMLTag.EMPTY_STRING;
        }
        if (proxySource == null) {
            proxySource = XMLTag.EMPTY_STRING;
        }
        if (proxyAppServer == null) {
            proxyAppServer = XMLTag.EMPTY_STRING;
        }
        if (realm == null) {
            realm = XMLTag.EMPTY_STRING;
        }
        if (kdc == null) {
            kdc = XMLTag.EMPTY_STRING;
        }
        if (krbConfFile == null) {
            krbConfFile = XMLTag.EMPTY_STRING;
        }
        if (clientPrincipal == null) {
            clientPrincipal = XMLTag.EMPTY_STRING;
        }
        if (nameNodePrincipal == null) {
            nameNodePrincipal = XMLTag.EMPTY_STRING;
        }
        if (mapredPrincipal == null) {
            mapredPrincipal = XMLTag.EMPTY_STRING;
        }
        if (hivePrincipal == null) {
            hivePrincipal = XMLTag.EMPTY_STRING;
        }
        if (jobHistoryServerPrincipal == null) {
            jobHistoryServerPrincipal = XMLTag.EMPTY_STRING;
        }
        if (keytabFile == null) {
            keytabFile = XMLTag.EMPTY_STRING;
        }
        if (localTestImpersonatedUser == null) {
            localTestImpersonatedUser = XMLTag.EMPTY_STRING;
        }

        // Without sparkVersion, the deprecated sparkEnabled flag is migrated: a missing flag or
        // "F" gives NONE, "T" gives SPARK_3, and anything else throws. When sparkVersion is
        // present, an unknown constant name gives DUMMY_VERSION and a warning rather than an
        // error.
        String sparkVersionValue = XMLTools.getTagContents(element, XMLTag.SPARK_VERSION);
        if (sparkVersionValue == null) {
            // Migrate legacy boolean setting
            String legacySparkVersion = XMLTools.getTagContents(element, XMLTag.SPARK_ENABLED);
            if (legacySparkVersion == null) {
                sparkVersion = SparkVersion.NONE;
            } else if (XMLTag.BOOLEAN_TRUE.equals(legacySparkVersion)) {
                sparkVersion = SparkVersion.SPARK_3;
            } else if (XMLTag.BOOLEAN_FALSE.equals(legacySparkVersion)) {
                sparkVersion = SparkVersion.NONE;
            } else {
                XMLTag.throwXMLException(legacySparkVersion, XMLTag.SPARK_ENABLED);
            }
        } else {
            try {
                sparkVersion = SparkVersion.valueOf(sparkVersionValue);
            } catch (IllegalArgumentException e) {
                sparkVersion = SparkVersion.DUMMY_VERSION;
                LogService.getRoot().log(Level.WARNING, "Spark version " + sparkVersionValue + " for connection \"" + name + "\" is not supported.");
            }
        }

        // The custom location strings are read only when their flag is true. Otherwise they keep
        // the empty initializer, so a path saved next to a false flag is not loaded.
        useCustomPySparkLocation = XMLTag.getBooleanElement(XMLTag.SPARK_USE_CUSTOM_PYSPARK_LOCATION, element, false);
        if (useCustomPySparkLocation) {
            customPySparkLocation = XMLTools.getTagContents(element, XMLTag.SPARK_CUSTOM_PYSPARK_LOCATION);
        }

        useCustomSparkRLocation = XMLTag.getBooleanElement(XMLTag.SPARK_USE_CUSTOM_SPARKR_LOCATION, element, false);
        if (useCustomSparkRLocation) {
            customSparkRLocation = XMLTools.getTagContents(element, XMLTag.SPARK_CUSTOM_SPARKR_LOCATION);
        }

        // A missing jar tag falls back to the bare HDFS URL scheme, not to the Hadoop version's
        // default jar location.
        sparkAssemblyJar = XMLTools.getTagContents(element, XMLTag.SPARK_ASSEMBLY_JAR);
        if (sparkAssemblyJar == null) {
            sparkAssemblyJar = FileSystemSpec.HDFS.urlScheme();
        }

        // Same pattern as the SASL level: a missing tag gives the default policy; an unknown id
        // leaves a null policy and sets unsupportedTag.
        String policy = XMLTools.getTagContents(element, XMLTag.SPARK_RESOURCE_ALLOCATION_POLICY);
        if (policy == null) {
            sparkResourceAllocationPolicy = SparkResourceAllocationPolicy.getDefaultPolicy();
        } else {
            sparkResourceAllocationPolicy = SparkResourceAllocationPolicy.getFromId(policy);
            if (sparkResourceAllocationPolicy == null) {
                unsupportedTag = XMLTag.SPARK_RESOURCE_ALLOCATION_POLICY;
                LogService.getRoot().log(Level.WARNING, "Spark Resource Allocation Policy \"" + policy + "\" for connection \"" + name + "\" is not supported.");
            }
        }

        // This tag is required. When it is missing, parseInt receives null and throws
        // NumberFormatException, which becomes InvalidConnectionXMLException and aborts the load.
        String percentageString = XMLTools.getTagContents(element, XMLTag.SPARK_HEURISTIC_ALLOCATION_PERCENTAGE);
        try {
            sparkHeuristicAllocationPercentage = Integer.parseInt(percentageString);
        } catch (Exception e) {
            XMLTag.throwXMLException(percentageString, XMLTag.SPARK_HEURISTIC_ALLOCATION_PERCENTAGE, e);
        }

        // Each advanced block replaces its map, then reads children in document order. An enabled
        // entry is always passed to add; a disabled one only when no enabled value for its key has
        // been read yet. An XMLException from XMLTools keeps whatever was added before it.
        try {
            advancedHiveSettings = new KeyValueEnableElement.KVEEMap();

            Element advancedHiveListElement = XMLTools.getChildElement(element, XMLTag.ADV_HIVE_SETTINGS, false);
            if (advancedHiveListElement != null) {
                for (Element e : XMLTools.getChildElements(advancedHiveListElement)) {
                    KeyValueEnableElement kvee = XMLTag.getKveeFromElement(e);
                    // Example: a child "x=1" enabled followed by "x=2" disabled; the second is not
                    // passed to add, because an enabled value for x already exists.
                    if (kvee.enabled || !advancedHiveSettingsContainsKey(kvee.key)) {
                        advancedHiveSettings.add(kvee);
                    }
                }
            }
        } catch (XMLException e) {
            // no advanced hive settings
        }

        try {
            advancedHadoopSettings = new KeyValueEnableElement.KVEEMap();
            Element advancedHadoopListElement = XMLTools.getChildElement(element, XMLTag.ADV_HADOOP_SETTINGS, false);
            if (advancedHadoopListElement != null) {
                for (Element e : XMLTools.getChildElements(advancedHadoopListElement)) {
                    KeyValueEnableElement kvee = XMLTag.getKveeFromElement(e);
                    if (kvee.enabled || !advancedHadoopSettingsContainsKey(kvee.key)) {
                        advancedHadoopSettings.add(kvee);
                    }
                }
            }
        } catch (XMLException e) {
            // no advanced hadoop settings
        }

        try {
            advancedSparkSettings = new KeyValueEnableElement.KVEEMap();
            Element advancedSparkListElement = XMLTools.getChildElement(element, XMLTag.ADV_SPARK_SETTINGS, false);
            if (advancedSparkListElement != null) {
                for (Element e : XMLTools.getChildElements(advancedSparkListElement)) {
                    KeyValueEnableElement kvee = XMLTag.getKveeFromElement(e);
                    // The Spark and proxy blocks call getEnabledValueOrNull directly; the Hive and
                    // Hadoop blocks make the same test through the ...ContainsKey helpers.
                    if (kvee.enabled || advancedSparkSettings.getEnabledValueOrNull(kvee.key) == null) {
                        advancedSparkSettings.add(kvee);
                    }
                }
            }
        } catch (XMLException e) {
            // no advanced spark settings
        }

        try {
            advancedObsavoProxySettings = new KeyValueEnableElement.KVEEMap();
            Element advancedObsavoProxyListElement = XMLTools.getChildElement(element, XMLTag.ADV_OBSAVO_PROXY_SETTINGS, false);
            // A missing proxy list restores the default timeouts. A present but empty list loads
            // nothing, so getAdvancedObsavoProxyParameters then returns zeros.
            if (advancedObsavoProxyListElement != null) {
                for (Element e : XMLTools.getChildElements(advancedObsavoProxyListElement)) {
                    KeyValueEnableElement kvee = XMLTag.getKveeFromElement(e);
                    if (kvee.enabled || advancedObsavoProxySettings.getEnabledValueOrNull(kvee.key) == null) {
                        advancedObsavoProxySettings.add(kvee);
                    }
                }
            } else {
                // no advanced obsavo proxy settings
                setDefaultAdvancedObsavoProxyProperties();
            }
        } catch (XMLException e) {
            // no advanced obsavo proxy settings
        }

        // Hadoop and Hive user names default to empty here, while the no-arg constructor uses the
        // OS user and may set "hive" through resetHadoopVersionSpecificFields.
        libDirectory = XMLTools.getTagContents(element, XMLTag.ADDITIONAL_LIB_DIR, XMLTag.EMPTY_STRING);

        hadoopUsername = XMLTools.getTagContents(element, XMLTag.HADOOP_USERNAME, XMLTag.EMPTY_STRING);
        hiveUsername = XMLTools.getTagContents(element, XMLTag.HIVE_USERNAME, XMLTag.EMPTY_STRING);
        hiveURLPostfix = XMLTools.getTagContents(element, XMLTag.HIVE_URL_POSTFIX, XMLTag.EMPTY_STRING);

        // With encryption, a CipherException or IllegalArgumentException is logged and leaves an
        // empty password, so the rest of the entry still loads. Without encryption, the raw tag
        // text is kept, which is null when the tag is absent.
        if (useEncryption) {
            try {
                hivePassword = XMLTag.getDecryptedPassword(element, XMLTag.HIVE_PASSWORD, key);
            } catch (CipherException | IllegalArgumentException e) {
                LogService.getRoot().log(Level.WARNING, "Failed to decrypt hive password: " + e.getMessage());
                hivePassword = XMLTag.EMPTY_STRING;
            }
        } else {
            hivePassword = XMLTools.getTagContents(element, XMLTag.HIVE_PASSWORD);
        }

        udfsInstalledManually = XMLTag.getBooleanElement(XMLTag.MANUALLY_INSTALLED_UDFS, element, false);
        useCustomUDFDatabase = XMLTag.getBooleanElement(XMLTag.USE_CUSTOM_UDF_DATABASE, element, false);
        customUDFDatabase = XMLTools.getTagContents(element, XMLTag.CUSTOM_UDF_DATABASE, XMLTag.EMPTY_STRING);

        // Read before the JDBC id, because a custom driver is built from this path.
        String libsPath = XMLTools.getTagContents(element, XMLTag.HIVE_JDBC_LIB_PATH);
        if (libsPath != null) {
            hiveLibsPath = libsPath;
        }

        String hiveJDBCId = XMLTools.getTagContents(element, XMLTag.HIVE_JDBC);
        if (hiveJDBCId == null) {
            if (hadoopVersion != null) {
                hiveJDBC = hadoopVersion.getDefaultHiveJDBC();
            }
        } else {
            // Any id that starts with "custom_driver" selects a CustomHiveDriver built from
            // hiveLibsPath, whereas toXML writes the path only for the exact id. An unknown id of
            // another form gives a null driver and sets unsupportedTag.
            if (hiveJDBCId.startsWith("custom_driver")) {
                CustomHiveDriver driver = CustomHiveDriver.getCustomHiveDriver(hiveLibsPath);
                hiveJDBC = driver;
            } else {
                hiveJDBC = HiveJDBC.getFromId(hiveJDBCId);
                if (hiveJDBC == null) {
                    unsupportedTag = XMLTag.HIVE_JDBC;
                    LogService.getRoot().log(Level.WARNING, "Hive JDBC version \"" + hiveJDBCId + "\" for connection \"" + name + "\" is not supported.");
                }
            }
        }
        // The container pool defaults to true for XML without the tag, matching the no-arg
        // constructor.
        forceProxyOnServer = XMLTag.getBooleanElement(XMLTag.FORCE_PROXY_ON_SERVER, element, false);
        useContainerPool = XMLTag.getBooleanElement(XMLTag.USE_CONTAINER_POOL, element, true);

        // Each option falls back first to the legacy global parameter and then to the constant,
        // the same chain the no-arg constructor uses. Numbers are read through XMLTag.getInt and
        // getDouble, which return the fallback on any XMLException.
        hdfsDirectory = XMLTools.getTagContents(element, XMLTag.HDFS_DIRECTORY, OLD_GLOBAL_PROP.HDFS_DIRECTORY.getDefault(DEFAULT_HDFS_DIRECTORY));
        tablePrefix = XMLTools.getTagContents(element, XMLTag.TABLE_PREFIX, OLD_GLOBAL_PROP.DEFAULT_TABLE_PREFIX.getDefault(DEFAULT_TABLE_PREFIX));
        autoCleaning = Duration.ofDays(XMLTag.getInt(XMLTag.AUTO_CLEAN, element, OLD_GLOBAL_PROP.AUTO_CLEAN_DAYS.getDefault((int) DEFAULT_AUTO_CLEAN.toDays())));
        sparkGCMonitorLookback = Duration.ofSeconds(XMLTag.getInt(XMLTag.SPARK_GC_MONITOR_LOOKBACK, element, OLD_GLOBAL_PROP.SPARK_GC_MONITOR_LOOKBACK_SECONDS.getDefault((int) DEFAULT_SPARK_GC_MONITOR_LOOKBACK.getSeconds())));
        sparkGCThreshold = XMLTag.getDouble(XMLTag.SPARK_GC_MONITOR_TRESHOLD, element, OLD_GLOBAL_PROP.SPARK_GC_MONITOR_TRESHOLD.getDefault(DEFAULT_SPARK_GC_THRESHOLD));
        hiveCommandTimeout = Duration.ofSeconds(XMLTag.getInt(XMLTag.HIVE_COMMAND_TIMEOUT, element, OLD_GLOBAL_PROP.HIVE_COMMAND_TIMEOUT.getDefault((int) DEFAULT_HIVE_COMMAND_TIMEOUT.getSeconds())));
        logCollectionTimeout = Duration.ofSeconds(XMLTag.getInt(XMLTag.LOG_COLLECTION_TIMEOUT, element, OLD_GLOBAL_PROP.LOG_COLLECTION_TIMEOUT.getDefault((int) DEFAULT_LOG_COLLECTION_TIMEOUT.getSeconds())));
        connectionTimeout = Duration.ofSeconds(XMLTag.getInt(XMLTag.CONNECTION_TIMEOUT, element, OLD_GLOBAL_PROP.CONNECTION_TIMEOUT.getDefault((int) DEFAULT_CONNECTION_TIMEOUT.getSeconds())));
        connectionPoolFastStatementSize = XMLTag.getInt(XMLTag.CONNECTION_POOL_FAST_STATEMENT_SIZE, element, OLD_GLOBAL_PROP.FAST_STATEMENT_POOL_SIZE.getDefault(DEFAULT_CONNECTION_POOL_FAST_STATEMENT_SIZE));
        connectionPoolFastStatementTimeout = Duration.ofSeconds(XMLTag.getInt(XMLTag.CONNECTION_POOL_FAST_STATEMENT_TIMEOUT, element, OLD_GLOBAL_PROP.FAST_STATEMENT_TIMEOUT.getDefault((int) DEFAULT_CONNECTION_POOL_FAST_STATEMENT_TIMEOUT.getSeconds())));
        // A file-format name that is not a constant makes valueOf throw IllegalArgumentException,
        // which this constructor does not catch.
        fileFormatImpala = FileFormatImpala.valueOf(XMLTools.getTagContents(element, XMLTag.FILEFORMAT_IMPALA, OLD_GLOBAL_PROP.FILEFORMAT_IMPALA.getDefault(FileFormatImpala.DEFAULT.name())));
        fileFormatHive = FileFormatHive.valueOf(XMLTools.getTagContents(element, XMLTag.FILEFORMAT_HIVE, OLD_GLOBAL_PROP.FILEFORMAT_HIVE.getDefault(FileFormatHive.DEFAULT.name())));
        connectionPoolContainerSize = XMLTag.getInt(XMLTag.CONTAINER_POOL_SIZE, element, OLD_GLOBAL_PROP.CONTAINER_POOL_SIZE.getDefault(DEFAULT_CONNECTION_POOL_CONTAINER_SIZE));
        connectionPoolContainerTimeout = Duration.ofSeconds(XMLTag.getInt(XMLTag.CONTAINER_POOL_TIMEOUT, element, OLD_GLOBAL_PROP.CONTAINER_TIMEOUT_SEC.getDefault((int) DEFAULT_CONNECTION_POOL_CONTAINER_TIMEOUT.getSeconds())));
        containerIdleTime = Duration.ofSeconds(XMLTag.getInt(XMLTag.CONTAINER_POOL_IDLE_TIMEOUT, element, OLD_GLOBAL_PROP.CONTAINER_IDLE_TIME_SEC.getDefault((int) DEFAULT_CONTAINER_IDLE_TIME_SEC.getSeconds())));
        autoCleaning = Duration.ofDays(XMLTag.getInt(XMLTag.AUTO_CLEAN, element, OLD_GLOBAL_PROP.AUTO_CLEAN_DAYS.getDefault((int) DEFAULT_AUTO_CLEAN.toDays())));
        logCollectionTimeout = Duration.ofSeconds(XMLTag.getInt(XMLTag.LOG_COLLECTION_TIMEOUT, element, OLD_GLOBAL_PROP.LOG_COLLECTION_TIMEOUT.getDefault((int) DEFAULT_LOG_COLLECTION_TIMEOUT.getSeconds())));
    }

    /**
     * Keys of parameters that once applied to every connection; they now only seed defaults in
     * both constructors. Each getDefault overload reads ParameterService and returns its argument
     * when the parameter is unset, or, for numbers, when it does not parse.
     */
    @Deprecated
    public enum OLD_GLOBAL_PROP {
        HDFS_DIRECTORY("solrevex.obsavo.hdfs_directory"),
        CONNECTION_TIMEOUT("solrevex.obsavo.connection.timeout"),
        DEFAULT_TABLE_PREFIX("solrevex.obsavo.table.prefix"),
        FILEFORMAT_HIVE("solrevex.obsavo.fileformat.hive"),
        FILEFORMAT_IMPALA("solrevex.obsavo.fileformat.impala"),
        HIVE_COMMAND_TIMEOUT("solrevex.obsavo.hive_command.timeout"),
        AUTO_CLEAN_DAYS("solrevex.obsavo.cleaning_interval"),
        LOG_COLLECTION_TIMEOUT("solrevex.obsavo.log_collection.timeout"),
        FAST_STATEMENT_POOL_SIZE("solrevex.obsavo.connection_pool.fast_statement.size"),
        FAST_STATEMENT_TIMEOUT("solrevex.obsavo.connection_pool.fast_statement.timeout"),
        CONTAINER_POOL_SIZE("solrevex.obsavo.connection_pool.container.size"),
        CONTAINER_TIMEOUT_SEC("solrevex.obsavo.connection_pool.container.timeout"),
        CONTAINER_IDLE_TIME_SEC("solrevex.obsavo.connection_pool.container.idle_time"),
        SPARK_GC_MONITOR_LOOKBACK_SECONDS("solrevex.obsavo.spark.lookbacksecs"),
        SPARK_GC_MONITOR_TRESHOLD("solrevex.obsavo.spark.gctreshold");

        /**
         * Parameter name looked up in ParameterService.
         */
        public final String key;

        OLD_GLOBAL_PROP(String key) {
            this.key = key;
        }

        /**
         * Null when the parameter has no value; every getDefault overload treats that as unset.
         */
        private String getParameterServiceValue() {
            return ParameterService.getParameterValue(key);
        }

        /**
         * The two file-format parameters are normalized: getFromString maps the stored text to a
         * constant and its name() is returned, so Enum.valueOf in the constructors receives a
         * constant name. Other parameters return the raw text.
         */
        public String getDefault(String defaultValue) {
            String v = getParameterServiceValue();
            if (v != null) {
                switch (this) {
                    case FILEFORMAT_HIVE:
                        return FileFormatHive.getFromString(v).name();
                    case FILEFORMAT_IMPALA:
                        return FileFormatImpala.getFromString(v).name();
                    default:
                        return v;
                }
            } else {
                return defaultValue;
            }
        }

        /**
         * Boolean.parseBoolean is true only for "true", ignoring case; "T", "yes" or "1" give
         * false, not defaultValue.
         */
        public boolean getDefault(boolean defaultValue) {
            String v = getParameterServiceValue();
            if (v != null) {
                return Boolean.parseBoolean(v);
            } else {
                return defaultValue;
            }
        }

        /**
         * Integer.valueOf is unboxed to int. A non-numeric or out-of-range value such as "30s" or
         * "3000000000" returns defaultValue instead of throwing.
         */
        public int getDefault(int defaultValue) {
            String v = getParameterServiceValue();
            try {
                if (v != null) {
                    return Integer.valueOf(v);
                } else {
                    return defaultValue;
                }
            } catch (Exception e) {
                return defaultValue;
            }
        }

        /**
         * Same rule for doubles: "0.9" gives 0.9, while "high" gives defaultValue.
         */
        public double getDefault(double defaultValue) {
            String v = getParameterServiceValue();
            try {
                if (v != null) {
                    return Double.parseDouble(v);
                } else {
                    return defaultValue;
                }
            } catch (Exception e) {
                return defaultValue;
            }
        }

    }

    /**
     * Returns only the name, which may be null, so two entries with different settings print
     * alike.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Dumps the stored fields rather than the effective ones, including the plain Hive password;
     * the JDBC driver is shown by its id.
     */
    public String toStringBasicFields() {
        return MoreObjects.toStringHelper(this)
                .add("masterAddress", masterAddress)
                .add("hiveDB", hiveDB)
                .add("mapredPort", mapredPort)
                .add("hdfsPort", hdfsPort)
                .add("jobHistoryServerPort", jobHistoryServerPort)
                .add("hivePort", hivePort)
                .add("namenodeAddress", namenodeAddress)
                .add("jobHistoryServerAddress", jobHistoryServerAddress)
                .add("jobtrackerAddress", jobtrackerAddress)
                .add("hiveserverAddress", hiveserverAddress)
                .add("singleMasterConfiguration", singleMasterConfiguration)
                .add("useDefaultPorts", useDefaultPorts)
                .add("hiveHighAvailability", hiveHighAvailability)
                .add("zookeeperQuorum", zookeeperQuorum)
                .add("zookeeperNamespace", zookeeperNamespace)
                .add("useObsavoProxy", useObsavoProxy)
                .add("proxyName", proxyName)
                .add("proxySource", proxySource)
                .add("proxyAppServer", proxyAppServer)
                .add("kerberosSecurityEnabled", kerberosSecurityEnabled)
                .add("retrievePrincipalsFromHive", retrievePrincipalsFromHive)
                .add("realm", realm)
                .add("kdc", kdc)
                .add("krbConfFile", krbConfFile)
                .add("saslQopLevel", saslQopLevel)
                .add("nameNodePrincipal", nameNodePrincipal)
                .add("mapredPrincipal", mapredPrincipal)
                .add("hivePrincipal", hivePrincipal)
                .add("clientPrincipal", clientPrincipal)
                .add("useImpersonation", useImpersonation)
                .add("localTestImpersonatedUser", localTestImpersonatedUser)
                .add("jobHistoryServerPrincipal", jobHistoryServerPrincipal)
                .add("keytabFile", keytabFile)
                .add("sparkVersion", sparkVersion)
                .add("sparkAssemblyJar", sparkAssemblyJar)
                .add("sparkResourceAllocationPolicy", sparkResourceAllocationPolicy)
                .add("sparkHeuristicAllocationPercentage", sparkHeuristicAllocationPercentage)
                .add("hadoopVersion", hadoopVersion)
                .add("executionFramework", executionFramework)
                .add("libDirectory", libDirectory)
                .add("hadoopUsername", hadoopUsername)
                .add("hiveVersion", hiveVersion)
                .add("hivePassword", hivePassword)
                .add("udfsInstalledManually", udfsInstalledManually)
                .add("useCustomUDFDatabase", useCustomUDFDatabase)
                .add("customUDFDatabase", customUDFDatabase)
                .add("hiveURLPostfix", hiveURLPostfix)
                .add("hiveUsername", hiveUsername)
                .add("hiveJDBC", (hiveJDBC == null ? hiveJDBC : hiveJDBC.getId()))
                .add("hiveLibsPath", hiveLibsPath)
                .add("forceProxyOnServer", forceProxyOnServer)
                .add("useContainerPool", useContainerPool)
                .add("hdfsDirectory", hdfsDirectory)
                .add("tablePrefix", tablePrefix)
                .add("autoClean", autoCleaning)
                .add("sparkGCMonitorLookback", sparkGCMonitorLookback)
                .add("sparkGCThreshold", sparkGCThreshold)
                .add("connectionTimeout", connectionTimeout)
                .add("hiveCommandTimeout", hiveCommandTimeout)
                .add("logCollectionTimeout", logCollectionTimeout)
                .add("connectionPoolFastStatementSize", connectionPoolFastStatementSize)
                .add("connectionPoolFastStatementTimeout", connectionPoolFastStatementTimeout)
                .add("fileFormatImpala", fileFormatImpala)
                .add("fileFormatHive", fileFormatHive)
                .add("connectionPoolContainerSize", connectionPoolContainerSize)
                .add("connectionPoolContainerTimeout", connectionPoolContainerTimeout)
                .add("containerIdleTime", containerIdleTime)
                .toString();
    }

    /**
     * Example: with a single master "nn.example.org", useDefaultPorts false and hdfsPort 9000, the
     * result is the HDFS URL scheme text followed by "nn.example.org:9000".
     */
    public String getNameNodeConnectionString() {
        return FileSystemSpec.HDFS.urlScheme() + this.getNameNodeAddress() + ":" + this.getNameNodePort();
    }

    /**
     * Builds "host:port" from the effective address and port. getConfiguration uses it for
     * yarn.resourcemanager.address unless the advanced settings provide that key.
     */
    public String getJobTrackerConnectionString() {
        return this.getJobTrackerAddress() + ":" + this.getJobTrackerPort();
    }

    /**
     * Same "host:port" form, used for mapreduce.jobhistory.address. getRequiredDynamicSettings
     * asks for that key to be fetched when the port is 0 or the address is blank.
     */
    public String getJobHistoryPropertyValue() {
        String address = this.getJobHistoryServerAddress();
        int port = this.getJobHistoryServerPort();
        return address + ":" + port;
    }

    public String getName() {
        return name;
    }

    public String getCompatibilityLevel() {
        return compatibilityLevel;
    }

    public String getMasterAddress() {
        return masterAddress;
    }

    public String getExecutionFramework() {
        return executionFramework;
    }

    public String getHiveDB() {
        return hiveDB;
    }

    /**
     * UDFs are stored in customUDFDatabase when useCustomUDFDatabase is set, and otherwise in
     * hiveDB.
     */
    public String getUdfStorageDB() {
        return useCustomUDFDatabase ? customUDFDatabase : hiveDB;
    }

    /**
     * Raw stored ports, returned regardless of useDefaultPorts; the effective ones come from
     * getNameNodePort and the related getters.
     */
    public int getMapredPortIgnoreDefault() {
        return mapredPort;
    }

    public int getHdfsPortIgnoreDefault() {
        return hdfsPort;
    }

    public int getJobHistoryServerPortIgnoreDefault() {
        return jobHistoryServerPort;
    }

    public int getHivePortIgnoreDefault() {
        return hivePort;
    }

    /**
     * Raw per-service addresses, returned even in single-master mode, where the effective getters
     * use masterAddress instead.
     */
    public String getJobTrackerAddressMultipleMasters() {
        return jobtrackerAddress;
    }

    public String getNameNodeAddressMultipleMasters() {
        return namenodeAddress;
    }

    public String getJobHistoryServerAddressMultipleMasters() {
        return jobHistoryServerAddress;
    }

    public String getHiveServerAddressMultipleMasters() {
        return hiveserverAddress;
    }

    public boolean isSingleMasterConfiguration() {
        return singleMasterConfiguration;
    }

    public boolean isUseDefaultPorts() {
        return useDefaultPorts;
    }

    public boolean isHiveHighAvailability() {
        return hiveHighAvailability;
    }

    public String getZookeeperQuorum() {
        return zookeeperQuorum;
    }

    public String getZookeeperNamespace() {
        return zookeeperNamespace;
    }

    /**
     * Returns whether Obsavo proxy should be used for connecting to Hadoop. On the server, the Obsavo proxy is only used
     * if it is forced on server.
     */
    public boolean shouldUseObsavoProxyCheckServer() {

        // use proxy iff client OR forced
        if (ObsavoTools.isRunningOnServer() && !shouldForceProxyOnServer()) {
            return false;
        }

        // Example: on the server with forceProxyOnServer true but useObsavoProxy false, the result
        // is false; both must be true there.
        return isObsavoProxySetInConnection();
    }

    /**
     * Returns whether Obsavo proxy is set to be used for connecting to Hadoop.
     */
    public boolean isObsavoProxySetInConnection() {
        // Raw flag without the server check.
        return this.useObsavoProxy;
    }

    public String getProxyName() {
        return proxyName;
    }

    public String getProxySource() {
        return proxySource;
    }

    public String getProxyAppServer() {
        return proxyAppServer;
    }

    /**
     * Package-private access to the same proxySource value that getProxySource returns.
     */
    String getProxySourceInConnection() {
        return proxySource;
    }

    public boolean isKerberosSecurityEnabled() {
        return kerberosSecurityEnabled;
    }

    /**
     * Same value as isKerberosSecurityEnabled.
     */
    public boolean isSecurityEnabled() {
        return kerberosSecurityEnabled;
    }

    /**
     * Kerberos applies to Hive only when a Hive principal is given; a whitespace-only principal
     * counts as empty. hivePrincipal must be non-null here.
     */
    public boolean isKerberosSecurityEnabledForHive() {
        return kerberosSecurityEnabled && !hivePrincipal.trim().isEmpty();
    }

    public boolean isRetrievePrincipalsFromHive() {
        return retrievePrincipalsFromHive;
    }

    public String getNameNodePrincipal() {
        return nameNodePrincipal;
    }

    public String getMapredPrincipal() {
        return mapredPrincipal;
    }

    public String getHivePrincipal() {
        return hivePrincipal;
    }

    public String getClientPrincipal() {
        return clientPrincipal;
    }

    public boolean isUseImpersonation() {
        return useImpersonation;
    }

    public String getLocalTestImpersonatedUser() {
        return localTestImpersonatedUser;
    }

    public String getJobHistoryServerPrincipal() {
        return jobHistoryServerPrincipal;
    }

    public String getKeytabFile() {
        return keytabFile;
    }

    /**
     * Null for a null or empty path. Otherwise java.io.File resolves a relative path against the
     * working directory, and "/etc/u.keytab" becomes "file:/etc/u.keytab".
     */
    public String getKeytabURI() {
        if (Strings.isNullOrEmpty(keytabFile)) {
            return null;
        }

        return new File(keytabFile).toURI().toString();
    }

    /**
     * Any version other than NONE counts as enabled, including DUMMY_VERSION, which the XML
     * constructor sets for an unknown name.
     */
    public boolean isSparkEnabled() {
        return !SparkVersion.NONE.equals(sparkVersion);
    }

    public SparkVersion getSparkVersion() {
        return sparkVersion;
    }

    public String getCustomSparkRLocation() {
        return customSparkRLocation;
    }

    public void setCustomSparkRLocation(String customSparkRLocation) {
        this.customSparkRLocation = customSparkRLocation;
    }

    public String getCustomPySparkLocation() {
        return customPySparkLocation;
    }

    public void setCustomPySparkLocation(String customPySparkLocation) {
        this.customPySparkLocation = customPySparkLocation;
    }

    public boolean isUseCustomPySparkLocation() {
        return useCustomPySparkLocation;
    }

    public void setUseCustomPySparkLocation(boolean useCustomPySparkLocation) {
        this.useCustomPySparkLocation = useCustomPySparkLocation;
    }

    public boolean isUseCustomSparkRLocation() {
        return useCustomSparkRLocation;
    }

    public void setUseCustomSparkRLocation(boolean useCustomSparkRLocation) {
        this.useCustomSparkRLocation = useCustomSparkRLocation;
    }

    public String getSparkAssemblyJar() {
        return sparkAssemblyJar;
    }

    public String getSparkAssemblyJarToTest() {
        String asmPath = sparkAssemblyJar;
        if (asmPath.endsWith("/*")) {
            asmPath = asmPath.substring(0, asmPath.length() - "/*".length());
        }
        return asmPath;
    }

    public SparkResourceAllocationPolicy getSparkResourceAllocationPolicy() {
        return sparkResourceAllocationPolicy;
    }

    public int getSparkHeuristicAllocationPercentage() {
        return sparkHeuristicAllocationPercentage;
    }

    public SaslQoPLevel getSaslQopLevel() {
        return saslQopLevel;
    }

    public String getKdc() {
        return kdc;
    }

    public String getKrbConfFile() {
        return krbConfFile;
    }

    public String getRealm() {
        return realm;
    }

    public KeyValueEnableElement.KVEEMap getAdvancedHadoopSettings() {
        return advancedHadoopSettings;
    }

    /**
     * True when getEnabledValueOrNull finds a value for key. The XML constructor uses it to decide
     * whether a disabled entry is added while the map is being filled.
     */
    public boolean advancedHadoopSettingsContainsKey(String key) {
        return advancedHadoopSettings.getEnabledValueOrNull(key) != null;
    }

    /**
     * Lists cluster properties to fetch, each as [key, default, isRequired], with "true"/"false"
     * strings in the last slot. Which keys appear depends on the Hive flavour, the job history
     * settings, Kerberos, the operating system, the Spark policy, the container pool and the
     * distribution.
     */
    public List<String[]> getRequiredDynamicSettings() {
        List<String[]> res = new ArrayList<>();

        // hive execution engine
        if (!getHiveVersion().isImpala()) {
            // Impala connections skip this key.
            res.add(new String[] { "hive.execution.engine", null, "false" }); // [key, default, isRequired]
        }

        // mapreduce.framework.name
        res.add(new String[] {
            "mapreduce.framework.name",
            "yarn",
            "true"
        });

        // The three ResourceManager addresses are always required; the staging and history
        // directories that follow are optional.
        res.add(new String[] { "yarn.resourcemanager.scheduler.address", null, "true" });
        res.add(new String[] { "yarn.resourcemanager.resource-tracker.address", null, "true" });
        res.add(new String[] { "yarn.resourcemanager.admin.address", null, "true" });
        res.add(new String[] { "yarn.app.mapreduce.am.staging-dir", null, "false" });
        res.add(new String[] { "mapreduce.jobhistory.done-dir", null, "false" });
        res.add(new String[] { "mapreduce.jobhistory.intermediate-done-dir", null, "false" });
        // The job history address is requested only when it cannot be built locally: when the port
        // is 0 or the effective address is blank, for example multiple masters with an empty
        // jobHistoryServerAddress.
        if (getJobHistoryServerPort() == 0 || getJobHistoryServerAddress().trim().isEmpty()) {
            res.add(new String[] { "mapreduce.jobhistory.address", null, "true" });
        }

        // principals
        if (kerberosSecurityEnabled && retrievePrincipalsFromHive) {
            res.add(new String[] { "dfs.namenode.kerberos.principal", null, "true" });
            res.add(new String[] { "mapreduce.jobhistory.principal", null, "true" });
            res.add(new String[] { "yarn.resourcemanager.principal", null, "true" });
        }

        // cross-platform submit (Windows)
        if (ObsavoTools.isWindows()) {
            // Added only on Windows. Apart from the framework name, this is the only entry with a
            // non-null default.
            res.add(new String[] { "mapreduce.app-submission.cross-platform", "true", "true" });
        }

        // Scheduler maximums are fetched when Spark is enabled with the static heuristic policy,
        // or when the container pool is in use.
        if ((isSparkEnabled() && sparkResourceAllocationPolicy == SparkResourceAllocationPolicy.STATIC_HEURISTIC) || shouldUseContainerPool()) {
            res.add(new String[] { "yarn.scheduler.maximum-allocation-mb", null, "false" });
            res.add(new String[] { "yarn.scheduler.maximum-allocation-vcores", null, "false" });
        }

        if (isSparkEnabled()) {
            res.add(new String[] { "dfs.user.home.dir.prefix", null, "false" });
        }

        if (kerberosSecurityEnabled) {
            res.add(new String[] { "hadoop.security.auth_to_local", null, "false" });
        }

        res.add(new String[] { "mapreduce.application.classpath", null, "false" });
        // Added only when isHDPDistribution, isHDInsight or isCDP holds for the Hadoop version.
        if (hadoopVersion.isHDPDistribution() || hadoopVersion.isHDInsight() || hadoopVersion.isCDP()) {
            res.add(new String[] { "system:hdp.version", null, "false" });
            res.add(new String[] { "mapreduce.application.framework.path", null, "false" });
        }

        res.add(new String[] { "dfs.replication", null, "false" });
        res.add(new String[] { "dfs.client.use.datanode.hostname", null, "false" });
        res.add(new String[] { "dfs.encryption.key.provider.uri", null, "false" });

        if (hiveVersion == HiveVersion.Hive3) {
            // For Hive3, each map entry adds [key, null, mapValue]; the map's value goes in the
            // third slot, the isRequired position.
            ObsavoConf.HIVE3_REQUIRED_KEYS_VALUES.forEach((key, defaultValue) -> res.add(new String[] { key, null, defaultValue }));
        }

        if (shouldUseContainerPool()) {
            // Sizing keys for Spark, Tez, Hive on Tez and MapReduce, all optional, fetched only
            // when the container pool is used.
            res.add(new String[] { "spark.executor.memory", null, "false" });
            res.add(new String[] { "spark.executor.cores", null, "false" });
            res.add(new String[] { "spark.driver.memory", null, "false" });
            res.add(new String[] { "spark.driver.cores", null, "false" });
            res.add(new String[] { "spark.yarn.executor.memoryOverhead", null, "false" });
            res.add(new String[] { "spark.yarn.driver.memoryOverhead", null, "false" });

            res.add(new String[] { "spark.dynamicAllocation.enabled", null, "false" });
            res.add(new String[] { "spark.dynamicAllocation.initialExecutors", null, "false" });
            res.add(new String[] { "spark.dynamicAllocation.minExecutors", null, "false" });
            res.add(new String[] { "spark.dynamicAllocation.maxExecutors", null, "false" });
            res.add(new String[] { "spark.executor.instances", null, "false" });

            res.add(new String[] { "tez.am.container.reuse.enabled", null, "false" });
            res.add(new String[] { "tez.am.resource.cpu.vcores", null, "false" });
            res.add(new String[] { "tez.am.resource.memory.mb", null, "false" });
            res.add(new String[] { "tez.task.resource.cpu.vcores", null, "false" });
            res.add(new String[] { "tez.task.resource.memory.mb", null, "false" });
            res.add(new String[] { "tez.am.session.min.held-containers", null, "false" });
            res.add(new String[] { "tez.session.am.dag.submit.timeout.secs", null, "false" });
            res.add(new String[] { "hive.tez.container.size", null, "false" });
            res.add(new String[] { "hive.tez.cpu.vcores", null, "false" });
            res.add(new String[] { "hive.server2.tez.default.queues", null, "false" });
            res.add(new String[] { "hive.server2.tez.sessions.per.default.queue", null, "false" });
            res.add(new String[] { "hive.prewarm.enabled", null, "false" });
            res.add(new String[] { "hive.prewarm.numcontainers", null, "false" });

            res.add(new String[] { "mapreduce.map.cpu.vcores", null, "false" });
            res.add(new String[] { "mapreduce.map.memory.mb", null, "false" });
        }

        return res;
    }

    /**
     * Keys fetched for information only, without a default or required flag. Impala omits
     * HADOOP_CLASSPATH and the metastore keys.
     */
    public List<String> getDynamicInfoProperties() {
        List<String> dynamicInfos = new ArrayList<>();
        dynamicInfos.add("dfs.namenode.http-address");
        dynamicInfos.add("mapreduce.jobhistory.webapp.address");
        dynamicInfos.add("yarn.resourcemanager.webapp.address");
        dynamicInfos.add("yarn.nodemanager.remote-app-log-dir");
        dynamicInfos.add("yarn.nodemanager.remote-app-log-dir-suffix");
        if (!hiveVersion.isImpala()) {
            dynamicInfos.add("env:HADOOP_CLASSPATH");
        }
        dynamicInfos.add("env:HIVE_CONF_DIR");
        // Hive Metastore keys are only fetched for Hive
        if (!hiveVersion.isImpala()) {
            dynamicInfos.addAll(ObsavoConf.HIVE_METASTORE_KEYS);
        }
        return dynamicInfos;
    }

    /**
     * Rewrites a fetched value in two cases and returns every other value unchanged. A null logger
     * falls back to the root logger, which is used only for the fine message below.
     */
    public String modifyFetchedValueInSpecialCases(Logger log, String key, String value) {
        Logger logger = log;
        if (logger == null) {
            logger = LogService.getRoot();
        }

        String res = value;

        // If Kerberos security is enabled, add explicit rules from the client principal to the "hadoop.security.auth_to_local"
        // before the final "DEFAULT" rule if there is not a rule yet which explicitly handles this client principal.
        if (isKerberosSecurityEnabled() && key.equals("hadoop.security.auth_to_local") && res.contains("DEFAULT")) {
            int indexOfAt = clientPrincipal.indexOf('@');
            if (indexOfAt > 0) {
                int indexOfSlash = clientPrincipal.substring(0, indexOfAt).indexOf('/');
                String usernameFromClientPrincipal = clientPrincipal.substring(0, indexOfSlash > 0 ? indexOfSlash : indexOfAt);
                String defaultExplicitRule1 = "RULE:[1:" + "$" + "1@" + "$" + "0]" + "(" + clientPrincipal + ")" + "s/.*/" + usernameFromClientPrincipal + '/';
                String defaultExplicitRule2 = "RULE:[2:" + "$" + "1/" + "$" + "2@" + "$" + "0]" + "(" + clientPrincipal + ")" + "s/.*/" + usernameFromClientPrincipal + '/';
                // Each rule is inserted only if it is absent, just before the last "DEFAULT" and
                // followed by a tab. With both missing, "... DEFAULT" becomes "...
                // rule1<tab>rule2<tab>DEFAULT", since rule 2 is inserted after rule 1. Running
                // this on its own output adds nothing.
                if (!res.contains(defaultExplicitRule1)) {
                    String DEFAULT = "DEFAULT";
                    int indexDefault = res.lastIndexOf(DEFAULT);
                    if (indexDefault >= 0) {
                        String preIndexDefault = res.substring(0, indexDefault);
                        String postIndexDefault = res.substring(indexDefault);
                        res = preIndexDefault + defaultExplicitRule1 + "\t" + postIndexDefault;
                    }
                }
                if (!res.contains(defaultExplicitRule2)) {
                    String DEFAULT = "DEFAULT";
                    int indexDefault = res.lastIndexOf(DEFAULT);
                    if (indexDefault >= 0) {
                        String preIndexDefault = res.substring(0, indexDefault);
                        String postIndexDefault = res.substring(indexDefault);
                        res = preIndexDefault + defaultExplicitRule2 + "\t" + postIndexDefault;
                    }
                }
            }
        }

        // EMR specific case "mapreduce.jobhistory.address": an internal DNS name like ip-10-0-0-1.ec2.internal:10020
        // is replaced by the IP address it encodes
        if (hadoopVersion.isEmr() && key.equals("mapreduce.jobhistory.address")) {
            if (res.trim().matches("ip-\\d+-\\d+-\\d+-\\d+(\\.ec2\\.internal|):\\d+")) {
                res = res.trim().replace("ip-", "").replace(".ec2.internal", "").replace('-', '.');
                logger.fine("DNS address replaced by IP address in mapreduce.jobhistory.address");
            }
        }

        return res;
    }

    public KeyValueEnableElement.KVEEMap getAdvancedHiveSettings() {
        return advancedHiveSettings;
    }

    /**
     * Same rule as advancedHadoopSettingsContainsKey, applied to the Hive map.
     */
    public boolean advancedHiveSettingsContainsKey(String key) {
        return advancedHiveSettings.getEnabledValueOrNull(key) != null;
    }

    public KeyValueEnableElement.KVEEMap getAdvancedSparkSettings() {
        return advancedSparkSettings;
    }

    public KeyValueEnableElement.KVEEMap getAdvancedObsavoProxySettings() {
        return advancedObsavoProxySettings;
    }

    /**
     * putIfAbsent keeps an enabled value the user configured for this key, such as "false".
     */
    public Map<String, String> getAdvancedSparkSettingMap() {
        final Map<String, String> advancedSparkSettingsMap = getAdvancedSparkSettings().getEnabledKeyValueMap();
        if (getHiveVersion().isImpala()) {
            // With Impala, read Parquet binary columns as strings unless configured otherwise
            advancedSparkSettingsMap.putIfAbsent("spark.sql.parquet.binaryAsString", "true");
        }
        return advancedSparkSettingsMap;
    }

    /**
     * Looks only at enabled entries: a missing or disabled key yields defaultValue, and a
     * non-numeric configured value throws NumberFormatException.
     */
    private static int getIntegerAdvancedPropertyValue(final KeyValueEnableElement.KVEEMap map, final String key, final String defaultValue) {
        final String configuredStringValue = map.getEnabledKeyValueMap().getOrDefault(key, defaultValue);
        return Integer.parseInt(configuredStringValue);
    }

    /**
     * Both timeouts become 0 when the settings are absent or disabled. With the defaults set in
     * setDefaultAdvancedObsavoProxyProperties, they are 5000 and 30000 milliseconds.
     */
    public ObsavoProxyAdvancedParameters getAdvancedObsavoProxyParameters() {
        // An entry holding text such as "5s" makes this call throw NumberFormatException.
        final String unsetDefault = "0";
        final int appServerConnectionTimeout = getIntegerAdvancedPropertyValue(getAdvancedObsavoProxySettings(), "applicationServer.connectionTimeout", unsetDefault);
        final int appServerSocketTimeout = getIntegerAdvancedPropertyValue(getAdvancedObsavoProxySettings(), "applicationServer.socketTimeout", unsetDefault);
        return new ObsavoProxyAdvancedParameters(appServerConnectionTimeout, appServerSocketTimeout);
    }

    public HadoopVersionProperties getHadoopVersion() {
        return hadoopVersion;
    }

    /**
     * The setters store values as given, without validation or null checks, and do not rebuild the
     * cached configuration or class loader.
     */
    protected void setMasterAddress(String masterAddress) {
        this.masterAddress = masterAddress;
    }

    protected void setHivePort(int hivePort) {
        this.hivePort = hivePort;
    }

    protected void setJobtrackerAddress(String jobtrackerAddress) {
        this.jobtrackerAddress = jobtrackerAddress;
    }

    protected void setNamenodeAddress(String namenodeAddress) {
        this.namenodeAddress = namenodeAddress;
    }

    protected void setJobHistoryServerAddress(String jobHistoryServerAddress) {
        this.jobHistoryServerAddress = jobHistoryServerAddress;
    }

    public void setHiveserverAddress(String hiveserverAddress) {
        this.hiveserverAddress = hiveserverAddress;
    }

    protected void setUseDefaultPorts(boolean useDefaultPorts) {
        this.useDefaultPorts = useDefaultPorts;
    }

    protected void setHiveHighAvailability(boolean hiveHighAvailability) {
        this.hiveHighAvailability = hiveHighAvailability;
    }

    protected void setZookeeperQuorum(String zookeeperQuorum) {
        this.zookeeperQuorum = zookeeperQuorum;
    }

    protected void setZookeeperNamespace(String zookeeperNamespace) {
        this.zookeeperNamespace = zookeeperNamespace;
    }

    /**
     * Resets the version-specific fields only when asked to and when the version object actually
     * changes, compared by identity. Setting the same instance again keeps custom ports and the
     * chosen Hive driver.
     */
    protected void setHadoopVersion(HadoopVersionProperties hadoopVersion, boolean resetHadoopVersionSpecificFields) {
        boolean callReset = resetHadoopVersionSpecificFields && this.hadoopVersion != hadoopVersion;
        this.hadoopVersion = hadoopVersion;
        if (callReset) {
            resetHadoopVersionSpecificFields();
        }
    }

    protected void setMapredPort(int mapredPort) {
        this.mapredPort = mapredPort;
    }

    protected void setHdfsPort(int hdfsPort) {
        this.hdfsPort = hdfsPort;
    }

    protected void setJobHistoryServerPort(int jobHistoryServerPort) {
        this.jobHistoryServerPort = jobHistoryServerPort;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected void setHiveDB(String hiveDB) {
        this.hiveDB = hiveDB;
    }

    public void setKerberosSecurityEnabled(boolean kerberosSecurityEnabled) {
        this.kerberosSecurityEnabled = kerberosSecurityEnabled;
    }

    public void setUseObsavoProxy(boolean useObsavoProxy) {
        this.useObsavoProxy = useObsavoProxy;
    }

    public void setProxyName(String proxyName) {
        this.proxyName = proxyName;
    }

    public void setProxySource(String proxySource) {
        this.proxySource = proxySource;
    }

    public void setProxyAppServer(String proxyAppServer) {
        this.proxyAppServer = proxyAppServer;
    }

    protected void setRetrievePrincipalsFromHive(boolean retrievePrincipals) {
        this.retrievePrincipalsFromHive = retrievePrincipals;
    }

    protected void setNameNodePrincipal(String nameNodePrincipal) {
        this.nameNodePrincipal = nameNodePrincipal;
    }

    protected void setMapredPrincipal(String mapredPrincipal) {
        this.mapredPrincipal = mapredPrincipal;
    }

    protected void setHivePrincipal(String hivePrincipal) {
        this.hivePrincipal = hivePrincipal;
    }

    public void setClientPrincipal(String clientPrincipal) {
        this.clientPrincipal = clientPrincipal;
    }

    protected void setUseImpersonation(boolean useImpersonation) {
        this.useImpersonation = useImpersonation;
    }

    protected void setLocalTestImpersonatedUser(String testImpersonatedUser) {
        this.localTestImpersonatedUser = testImpersonatedUser;
    }

    protected void setJobHistoryServerPrincipal(String jobHistoryServerPrincipal) {
        this.jobHistoryServerPrincipal = jobHistoryServerPrincipal;
    }

    public void setKeytabFile(String keytabFile) {
        this.keytabFile = keytabFile;
    }

    public void setSparkVersion(SparkVersion sparkVersion) {
        this.sparkVersion = sparkVersion;
    }

    public void setSparkAssemblyJar(String sparkAssemblyJar) {
        this.sparkAssemblyJar = sparkAssemblyJar;
    }

    protected void setSparkResourceAllocationPolicy(SparkResourceAllocationPolicy sparkResourceAllocationPolicy) {
        this.sparkResourceAllocationPolicy = sparkResourceAllocationPolicy;
    }

    protected void setSparkHeuristicAllocationPercentage(int sparkHeuristicAllocationPercentage) {
        this.sparkHeuristicAllocationPercentage = sparkHeuristicAllocationPercentage;
    }

    protected void setSingleMasterConfiguration(boolean singleMasterConfiguration) {
        this.singleMasterConfiguration = singleMasterConfiguration;
    }

    public void setUseContainerPool(boolean useContainerPool) {
        this.useContainerPool = useContainerPool;
    }

    /**
     * putIfAbsent keeps an existing entry with the same key, whereas the addAll methods below go
     * through putAll.
     */
    protected void addAdvancedHiveSetting(KeyValueEnableElement setting) {
        this.advancedHiveSettings.putIfAbsent(setting); // Note: No replace
    }

    protected void addAdvancedHadoopSetting(KeyValueEnableElement setting) {
        this.advancedHadoopSettings.putIfAbsent(setting); // Note: No replace
    }

    public void clearAdvancedHadoopSettings() {
        this.advancedHadoopSettings.clear();
    }

    public void addAllAdvancedHadoopSettings(List<KeyValueEnableElement> settings) {
        this.advancedHadoopSettings.putAll(settings);
    }

    public void addAllAdvancedHadoopSettings(KeyValueEnableElement.KVEEMap settings) {
        this.advancedHadoopSettings.putAll(settings);
    }

    public void clearAdvancedHiveSettings() {
        this.advancedHiveSettings.clear();
    }

    public void addAllAdvancedHiveSettings(List<KeyValueEnableElement> settings) {
        this.advancedHiveSettings.putAll(settings);
    }

    public void addAllAdvancedHiveSettings(KeyValueEnableElement.KVEEMap settings) {
        this.advancedHiveSettings.putAll(settings);
    }

    protected void addAdvancedSparkSetting(KeyValueEnableElement setting) {
        this.advancedSparkSettings.putIfAbsent(setting); // Note: No replace
    }

    public void clearAdvancedSparkSettings() {
        this.advancedSparkSettings.clear();
    }

    public void addAllAdvancedSparkSettings(List<KeyValueEnableElement> settings) {
        this.advancedSparkSettings.putAll(settings);
    }

    protected void addAdvancedObsavoProxySetting(KeyValueEnableElement setting) {
        this.advancedObsavoProxySettings.putIfAbsent(setting); // Note: No replace
    }

    public void clearAdvancedObsavoProxySettings() {
        this.advancedObsavoProxySettings.clear();
    }

    public void addAllAdvancedObsavoProxySettings(List<KeyValueEnableElement> settings) {
        this.advancedObsavoProxySettings.putAll(settings);
    }

    public void addAllAdvancedSparkSettings(KeyValueEnableElement.KVEEMap settings) {
        this.advancedSparkSettings.putAll(settings);
    }

    public String getLibDirectory() {
        return libDirectory;
    }

    protected void setLibDirectory(String libDirectory) {
        this.libDirectory = libDirectory;
    }

    public String getHadoopUsername() {
        return hadoopUsername;
    }

    public String getHivePassword() {
        return hivePassword;
    }

    public boolean areUDFsInstalledManually() {
        return udfsInstalledManually;
    }

    public boolean isUseCustomUDFDatabase() {
        return useCustomUDFDatabase;
    }

    public String getCustomUDFDatabase() {
        return customUDFDatabase;
    }

    public String getHiveUsername() {
        return hiveUsername;
    }

    public HiveVersion getHiveVersion() {
        return hiveVersion;
    }

    protected void setHadoopUsername(String hadoopUsername) {
        this.hadoopUsername = hadoopUsername;
    }

    protected void setHivePassword(String hivePassword) {
        this.hivePassword = hivePassword;
    }

    public void setUDFsInstalledManually(boolean manuallyInstalledUDFs) {
        this.udfsInstalledManually = manuallyInstalledUDFs;
    }

    protected void setUseCustomUDFDatabase(boolean useCustomUDFDatabase)
    {
        this.useCustomUDFDatabase = useCustomUDFDatabase;
    }

    protected void setCustomUDFDatabase(String customUDFDatabase)
    {
        this.customUDFDatabase = customUDFDatabase;
    }

    protected void setHiveUsername(String hiveUsername) {
        this.hiveUsername = hiveUsername;
    }

    protected void setHiveVersion(HiveVersion hiveVersion) {
        this.hiveVersion = hiveVersion;
    }

    public String getHiveURLPostfix() {
        return hiveURLPostfix;
    }

    protected void setHiveURLPostfix(String hiveURLPostfix) {
        this.hiveURLPostfix = hiveURLPostfix;
    }

    public HiveJDBCInterface getHiveJDBC() {
        return hiveJDBC;
    }

    protected void setHiveJDBC(HiveJDBCInterface hiveJDBC) {
        this.hiveJDBC = hiveJDBC;
    }

    /**
     * Returns the last tag the XML constructor could not map, or the empty string for entries
     * without such a tag.
     */
    public String getUnsupportedTag() {
        return unsupportedTag;
    }

    protected void setSaslQopLevel(SaslQoPLevel saslQopLevel) {
        this.saslQopLevel = saslQopLevel;
    }

    public void setKdc(String kdc) {
        this.kdc = kdc;
    }

    public void setKrbConfFile(String krbConfFile) {
        this.krbConfFile = krbConfFile;
    }

    protected void setRealm(String realm) {
        this.realm = realm;
    }

    public String getHiveLibsPath() {
        return hiveLibsPath;
    }

    protected void setHiveLibsPath(String hiveLibsPath) {
        this.hiveLibsPath = hiveLibsPath;
    }

    protected void setHdfsDirectory(String hdfsDirectory)
    {
        this.hdfsDirectory = hdfsDirectory;
    }

    protected void setConnectionPoolContainerTimeout(Duration connectionPoolContainerTimeout) {
        this.connectionPoolContainerTimeout = connectionPoolContainerTimeout;

    }

    public void setFileFormatImpala(FileFormatImpala fileFormatImpala) {
        this.fileFormatImpala = fileFormatImpala;
    }

    protected void setSparkGCThreshold(double sparkGCThreshold) {
        this.sparkGCThreshold = sparkGCThreshold;
    }

    protected void setSparkGCMonitorLookback(Duration lookback) {
        this.sparkGCMonitorLookback = lookback;
    }

    protected void setConnectionPoolFastStatementSize(int connectionPoolFastStatementSize) {
        this.connectionPoolFastStatementSize = connectionPoolFastStatementSize;
    }

    public void setFileFormatHive(FileFormatHive fileFormatHive) {
        this.fileFormatHive = fileFormatHive;
    }

    protected void setConnectionPoolContainerIdleTime(Duration connectionPoolContainerIdleTime) {
        this.containerIdleTime = connectionPoolContainerIdleTime;
    }

    protected void setConnectionPoolContainerSize(int connectionPoolContainerSize) {
        this.connectionPoolContainerSize = connectionPoolContainerSize;
    }

    protected void setConnectionPoolFastStatementTimeout(Duration connectionPoolFastStatementTimeout) {
        this.connectionPoolFastStatementTimeout = connectionPoolFastStatementTimeout;
    }

    protected void setHiveCommandTimeout(Duration hiveCommandTimeout) {
        this.hiveCommandTimeout = hiveCommandTimeout;
    }

    public void setTablePrefix(String tablePrefix) {
        this.tablePrefix = tablePrefix;

    }

    protected void setConnectionTimeout(Duration connectionTimeout) {
        this.connectionTimeout = connectionTimeout;

    }

    protected void setAutoCleaning(Duration autoCleaning) {
        this.autoCleaning = autoCleaning;

    }

    protected void setLogCollectionTimeout(Duration logCollectionTimeout) {
        this.logCollectionTimeout = logCollectionTimeout;
    }

    /**
     * Raw Hadoop version id from the XML; null for entries created without one. copyEntry carries
     * it over.
     */
    public String getUnsupportedHadoopVersionString() {
        return unsupportedHadoopVersionString;
    }

    /**
     * Serializes this entry alone as a standalone XML document. Parser, encryption or
     * serialization failures become OperatorException.
     */
    public String getAsString(Key key) throws OperatorException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rceElement = toXML(doc, key);
            doc.appendChild(rceElement);
            return XMLTools.toString(rceElement.getOwnerDocument());
        } catch (XMLException | ParserConfigurationException | CipherException e1) {
            throw new OperatorException("Could not create connection XML.", e1);
        }
    }

    /**
     * Builds the Hadoop configuration once, with double-checked locking on configurationLock.
     * Steps in order: file system address, ResourceManager and job history addresses, proxy socket
     * settings, SOCKS masking, Kerberos, then every enabled advanced Hadoop setting except
     * filtered keys, which overwrites earlier values with the same key. Nothing in this class sets
     * the cache back to null, so changes made after the first call are not reflected.
     */
    public ConfigurationMapBuilder.ConfigurationMap getConfiguration() {
        if (this.configuration == null) {
            synchronized (this.configurationLock) {
                if (this.configuration == null) {
                    ConfigurationMapBuilder.ConfigurationMap configuration = new ConfigurationMapBuilder.ConfigurationMap();

                    Set<String> filteredPropertyKeys = new HashSet<>();
                    // fs.default.name takes precedence: when it is set, fs.defaultFS from the
                    // advanced settings is not copied. With neither set, fs.defaultFS is derived
                    // from the name node, except for isHDInsight versions, which get neither key.
                    if (!addAdvancedPropertyIfSet("fs.default.name", configuration)
                            && !addAdvancedPropertyIfSet("fs.defaultFS", configuration)
                            && !this.hadoopVersion.isHDInsight()) {
                        // otherwise use the HDFS name node connection string
                        configuration.set("fs.defaultFS", this.getNameNodeConnectionString());
                    }
                    // Both file system keys are filtered, so the final loop cannot add the other
                    // one back next to the chosen value.
                    filteredPropertyKeys.add("fs.defaultFS");
                    filteredPropertyKeys.add("fs.default.name");

                    // Addresses are derived only when the advanced settings give none; when they
                    // do, the final loop copies the user's value.
                    if (!advancedHadoopSettings.hasValue("yarn.resourcemanager.address")) {
                        configuration.set("yarn.resourcemanager.address", this.getJobTrackerConnectionString());
                    }
                    if (!advancedHadoopSettings.hasValue("mapreduce.jobhistory.address")) {
                        configuration.set("mapreduce.jobhistory.address", this.getJobHistoryPropertyValue());
                    }

                    // shouldUseObsavoProxyCheckServer already accounts for running on the server.
                    if (this.shouldUseObsavoProxyCheckServer()) {
                        configuration.set("obsavo.proxy.name", this.proxyName);
                        configuration.set("obsavo.proxy.source", this.proxySource);
                        configuration.set("hadoop.rpc.socket.factory.class.default", "org.apache.hadoop.net.StandardSocketFactory");
                    }
                    // A SOCKS socket factory from the advanced settings is swapped for the
                    // standard one, and the swap is flagged through "obsavo.proxy.maskStdSocks".
                    // The key is added to the filter so the loop at the end cannot restore the
                    // SOCKS value.
                    if (advancedHadoopSettings.containsKeyAndEnabled("hadoop.rpc.socket.factory.class.default")
                            && "org.apache.hadoop.net.SocksSocketFactory".equals(advancedHadoopSettings.get("hadoop.rpc.socket.factory.class.default").value)) {
                        configuration.set("hadoop.rpc.socket.factory.class.default", "org.apache.hadoop.net.StandardSocketFactory");
                        configuration.set("obsavo.proxy.maskStdSocks", "true");
                        filteredPropertyKeys.add("hadoop.rpc.socket.factory.class.default");
                    }

                    // With retrievePrincipalsFromHive false, the stored principals are used with
                    // their host replaced by _HOST; otherwise getRequiredDynamicSettings asks for
                    // them to be fetched.
                    if (this.isKerberosSecurityEnabled()) {
                        configuration.set("hadoop.security.authentication", "kerberos");
                        configuration.set("hadoop.security.authorization", "true");
                        if (!this.isRetrievePrincipalsFromHive()) {
                            configuration.set("dfs.namenode.kerberos.principal", replaceHostnameInPrincipal(this.getNameNodePrincipal()));
                            configuration.set("mapreduce.jobhistory.principal", replaceHostnameInPrincipal(this.getJobHistoryServerPrincipal()));
                            configuration.set("yarn.resourcemanager.principal", replaceHostnameInPrincipal(this.getMapredPrincipal()));
                        }
                    }

                    // Set all advanced Hadoop settings present except if added to 'filteredPropertyKeys' above
                    this.advancedHadoopSettings.values().stream()
                            .filter(entry -> !filteredPropertyKeys.contains(entry.key))
                            .filter(entry -> entry.enabled)
                            .forEach(entry -> configuration.set(entry.key, entry.value));

                    // The field is published only after the map is complete, so readers outside
                    // the lock never see a partly built configuration.
                    this.configuration = configuration;
                }
            }
        }
        return this.configuration;
    }

    /**
     * Copies one advanced key into the map if it has a value and reports whether it did; used to
     * chain the two file system keys.
     */
    private boolean addAdvancedPropertyIfSet(String key, ConfigurationMapBuilder.ConfigurationMap configuration) {
        if (!advancedHadoopSettings.hasValue(key)) {
            return false;
        }
        configuration.set(key, advancedHadoopSettings.getValue(key));
        return true;
    }

    private static String replaceHostnameInPrincipal(String principal) {
        if (principal.trim().isEmpty()) {
            return principal;
        }
        int index1 = principal.indexOf("/");
        int index2 = principal.indexOf("@");
        return principal.substring(0, index1 + 1) + "_HOST" + principal.substring(index2);
    }

    /**
     * With high availability, only the quorum is returned, without a port; otherwise the effective
     * address and port, such as "hive.example.org:10000".
     */
    public String getHiveServerHostAndPort() {
        if (hiveHighAvailability) {
            return getZookeeperQuorum(); // with HA, it is the zookeeper which is returned
        }
        return getHiveAddress() + ":" + getHivePort();
    }

    /**
     * Pipe-separated summary: the Hadoop version id, the Kerberos flag as "true" or "false", and
     * the Spark version id.
     */
    public String getUsageStatInfo() {
        return getHadoopVersion().getId() + "|" + isSecurityEnabled() + "|" + getSparkVersion().getId();
    }

    /**
     * Only a custom driver has its own class loader, built for this entry's Hadoop version; any
     * other driver gives null.
     */
    public ClassLoader getCustomHiveClassLoaderOrNull() {
        if (this.hiveJDBC instanceof CustomHiveDriver) {
            return ((CustomHiveDriver) this.hiveJDBC).getClassLoader(this.hadoopVersion);
        }
        return null;
    }


    /* classloader stuff */

    private volatile ClassLoader classloader = null;
    /**
     * Guards the one-time creation of classloader in getHadoopClassLoader.
     */
    private Object classLoaderLock = new Object();

    /**
     * Created once from the Hadoop version and lib directory current at the first call; a later
     * setHadoopVersion or setLibDirectory does not rebuild it.
     */
    public ClassLoader getHadoopClassLoader() throws IOException, URISyntaxException {
        if (this.classloader == null) {
            synchronized (this.classLoaderLock) {
                if (this.classloader == null) {
                    classloader = getHadoopVersionClassLoader(getHadoopVersion(), this.getLibDirectory());
                }
            }
        }
        return classloader;
    }

    /**
     * Walks up parent ids to the first version without a parent and builds a URL class loader from
     * that root's YARN and local jar lists, passing getPlatformClassoaderOrNull() and
     * localFileSystemDirectory along. Example: version A with parent B, where B has no parent,
     * uses B's jar lists.
     */
    private static ClassLoader getHadoopVersionClassLoader(HadoopVersionProperties hadoopVersion, String localFileSystemDirectory) throws IOException, URISyntaxException {
        HadoopVersionProperties parentVersion = HadoopVersions.getHadoopVersion(hadoopVersion.getParentId());
        if (parentVersion != null) {
            return getHadoopVersionClassLoader(parentVersion, localFileSystemDirectory);
        } else {
            List<String> dependencies = new ArrayList<>(Arrays.asList(hadoopVersion.getYarnJarList()));
            return ObsavoClassLoaderPool.createURLClassLoader(ObsavoClassLoaderStructFactory.createWithWildCards(ObsavoTools.getPlatformClassoaderOrNull(),
                    dependencies.toArray(new String[0]),
                    localFileSystemDirectory,
                    hadoopVersion.getLocalJarList().toArray(new String[0]),
                    LogService.getRoot()));
        }
    }

}
