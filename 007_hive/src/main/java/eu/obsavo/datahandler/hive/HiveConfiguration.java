/*
 * Holds the mutable settings from which a Hive or Impala JDBC connection string is built: server
 * location, database, Kerberos and SASL options, proxy and impersonation data, ZooKeeper
 * discovery, a free-form URL postfix and key/value advanced settings, plus timeouts and pool
 * sizes. Callers fill it through the setters and then pass it to JdbcConnectionTools, which reads
 * the getters to assemble the connection string. Equality is largely defined through that same
 * string, so two configurations match when they would produce the same URL and also carry the same
 * credentials, proxy identity and advanced settings. The advanced settings map belongs to the
 * instance and is copied whenever a whole map is passed in or handed out.
 */
package eu.obsavo.datahandler.hive;

import eu.obsavo.tools.Pair;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Contains configuration settings for Hive connection creation.
 */
public class HiveConfiguration {

    /**
     * Prepended to every connection string built by JdbcConnectionTools, ahead of the optional
     * connection string prefix and the "jdbc:" scheme.
     */
    public static final String HIVE_JDBC_PREFIX = "obsavo_";
    /**
     * Appended directly after the principal value whenever a principal is written into the
     * connection string.
     */
    public static final String KERBEROS_DEFAULT_AUTH_POSTFIX = ";auth=kerberos;kerberosAuthType=fromSubject";
    /**
     * Placeholder that may appear inside hivePrincipal; JdbcConnectionTools.getHivePrincipal
     * replaces it with the server address or with a fixed ZooKeeper host marker.
     */
    public static final String SERVER_HOST_TEMPLATE = "__hiveserver_hostname__";

    private HiveVersion hiveVersion;
    private String hiveAddress;
    private int hivePort;
    /**
     * Written verbatim after "://" in the connection string; hiveAddress and hivePort are stored
     * separately, and hiveAddress is the value that fills the principal placeholder.
     */
    private String hiveServerHostAndPort;
    private String hiveUsername;
    private String hivePassword;
    private String hiveDB;
    private String saslQoPLevelId;
    private boolean isSecurityEnabled;
    private boolean isKerberosSecurityEnabled;
    /**
     * Separate from isKerberosSecurityEnabled: this flag decides in equals whether username and
     * password are compared, while the other flag decides whether a principal goes into the URL.
     */
    private boolean isKerberosSecurityEnabledForHive;
    private String hivePrincipal;
    private String clientPrincipal;
    private String keytabFile;
    private boolean isHiveHighAvailability;
    private String zookeeperNamespace;
    private String zookeeperQuorum;
    /**
     * This field, connectionStringPrefix and connectionStringTag are read through getters that
     * turn null into an empty string, so the string builders can trim and concatenate them without
     * ever writing the text null.
     */
    private String hiveURLPostfix;
    private boolean shouldUseObsavoProxy;
    private String proxySource;
    private String proxyName;
    private Pair<String[], String[]> proxyAttrs;
    private String proxyConnectionPostFix;
    private String connectionStringPrefix;
    private String connectionStringTag;
    private boolean isImpala;
    /**
     * Starts empty and is never left null, because the bulk setter replaces null with a new empty
     * map; the single-key accessors therefore use it without checks.
     */
    private Map<String, String> advancedSettings = new HashMap<>();
    private String impersonatedUser;
    private boolean isExecutionEngineOverrideNeeded;
    private ClassLoader jdbcClassLoader;
    private Duration connectionTimeout;
    private Duration hiveCommandTimeout;

    /**
     * Timeouts and pool sizes have no defaults: an unset Duration reads as null and an unset size
     * reads as 0.
     */
    private int fastPoolSize;
    private Duration fastConnectionPoolTimeout;
    private Duration containerPoolTimeout;
    private int containerPoolSize;
    private Duration containerIdleTime;


    @Override
    public int hashCode() {
        return Objects.hash(hiveAddress, hivePort, impersonatedUser);
    }

    /**
     * Returns at the first mismatch, checking the Kerberos flag, client principal, keytab and
     * proxy use first. It then rebuilds both connection strings through JdbcConnectionTools and
     * compares them, which covers the host and port string, database, principal, impersonated user
     * when security is on, ZooKeeper namespace and URL postfix in one step. Username and password
     * matter only when Hive Kerberos is off. Advanced settings are compared last as whole maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof HiveConfiguration)) {
            return false;
        }
        HiveConfiguration other = (HiveConfiguration) o;

        if (isKerberosSecurityEnabledForHive != other.isKerberosSecurityEnabledForHive) {
            return false;
        }
        if (!Objects.equals(clientPrincipal, other.clientPrincipal)) {
            return false;
        }
        if (!Objects.equals(keytabFile, other.keytabFile)) {
            return false;
        }
        if (shouldUseObsavoProxy != other.shouldUseObsavoProxy) {
            return false;
        }
        if (shouldUseObsavoProxy) {
            if (!Objects.equals(proxyName, other.proxyName) || !Objects.equals(proxySource, other.proxySource)) {
                if (!Objects.deepEquals(proxyAttrs, other.proxyAttrs)) {
                    return false;
                }
            }
        }
        if (!JdbcConnectionTools.getConnectionString(this).equals(JdbcConnectionTools.getConnectionString(other))) {
            return false;
        }

        if (!isKerberosSecurityEnabledForHive) {
            if (!(Objects.equals(hiveUsername, other.hiveUsername) && Objects.equals(hivePassword, other.hivePassword))) {
                return false;
            }
        }

        if (!Objects.equals(advancedSettings, other.advancedSettings)) {
            return false;
        }
        return true;
    }

    public HiveVersion getHiveVersion() {
        return hiveVersion;
    }

    public void setHiveVersion(HiveVersion hiveVersion) {
        this.hiveVersion = hiveVersion;
    }

    public String getHiveAddress() {
        return hiveAddress;
    }

    public void setHiveAddress(String hiveAddress) {
        this.hiveAddress = hiveAddress;
    }

    public int getHivePort() {
        return hivePort;
    }

    public void setHivePort(int hivePort) {
        this.hivePort = hivePort;
    }

    public String getHiveServerHostAndPort() {
        return hiveServerHostAndPort;
    }

    public void setHiveServerHostAndPort(String hiveServerHostAndPort) {
        this.hiveServerHostAndPort = hiveServerHostAndPort;
    }

    public String getHiveUsername() {
        return hiveUsername;
    }

    public void setHiveUsername(String hiveUsername) {
        this.hiveUsername = hiveUsername;
    }

    public String getHivePassword() {
        return hivePassword;
    }

    public void setHivePassword(String hivePassword) {
        this.hivePassword = hivePassword;
    }

    public String getHiveDB() {
        return hiveDB;
    }

    public void setHiveDB(String hiveDB) {
        this.hiveDB = hiveDB;
    }

    public String getSaslQoPLevelId() {
        return saslQoPLevelId;
    }

    public void setSaslQoPLevelId(String saslQoPLevelId) {
        this.saslQoPLevelId = saslQoPLevelId;
    }

    public boolean isSecurityEnabled() {
        return isSecurityEnabled;
    }

    public void setSecurityEnabled(boolean isSecurityEnabled) {
        this.isSecurityEnabled = isSecurityEnabled;
    }

    public boolean isKerberosSecurityEnabled() {
        return isKerberosSecurityEnabled;
    }

    public void setKerberosSecurityEnabled(boolean isKerberosSecurityEnabled) {
        this.isKerberosSecurityEnabled = isKerberosSecurityEnabled;
    }

    public boolean isKerberosSecurityEnabledForHive() {
        return isKerberosSecurityEnabledForHive;
    }

    public void setKerberosSecurityEnabledForHive(boolean isKerberosSecurityEnabledForHive) {
        this.isKerberosSecurityEnabledForHive = isKerberosSecurityEnabledForHive;
    }

    public String getHivePrincipal() {
        return hivePrincipal;
    }

    public void setHivePrincipal(String hivePrincipal) {
        this.hivePrincipal = hivePrincipal;
    }

    public String getClientPrincipal() {
        return clientPrincipal;
    }

    public void setClientPrincipal(String clientPrincipal) {
        this.clientPrincipal = clientPrincipal;
    }

    public String getKeytabFile() {
        return keytabFile;
    }

    public void setKeytabFile(String keytabFile) {
        this.keytabFile = keytabFile;
    }

    public String getImpersonatedUser() {
        return impersonatedUser;
    }

    /**
     * Written into the URL as hive.server2.proxy.user only by the single-argument builder and only
     * when security is enabled; it is also one of the three values hashed by hashCode.
     */
    public void setImpersonatedUser(String impersonatedUser) {
        this.impersonatedUser = impersonatedUser;
    }

    public boolean isHiveHighAvailability() {
        return isHiveHighAvailability;
    }

    /**
     * Adds ZooKeeper service discovery to the URL and, when a quorum is also set, makes the
     * principal use the ZooKeeper host marker instead of the address.
     */
    public void setHiveHighAvailability(boolean isHiveHighAvailability) {
        this.isHiveHighAvailability = isHiveHighAvailability;
    }

    public String getZookeeperNamespace() {
        return zookeeperNamespace;
    }

    public void setZookeeperNamespace(String zookeeperNamespace) {
        this.zookeeperNamespace = zookeeperNamespace;
    }

    public String getZookeeperQuorum() {
        return zookeeperQuorum;
    }

    public void setZookeeperQuorum(String zookeeperQuorum) {
        this.zookeeperQuorum = zookeeperQuorum;
    }

    public String getHiveURLPostfix() {
        return emptyIfNull(hiveURLPostfix);
    }

    public void setHiveURLPostfix(String hiveURLPostfix) {
        this.hiveURLPostfix = hiveURLPostfix;
    }

    /**
     * When true, both builders append the URL-encoded proxy source and name, and equals also
     * compares the proxy identity.
     */
    public boolean isShouldUseObsavoProxy() {
        return this.shouldUseObsavoProxy;
    }

    public void setShouldUseObsavoProxy(boolean shouldUseObsavoProxy) {
        this.shouldUseObsavoProxy = shouldUseObsavoProxy;
    }

    public String getProxySource() {
        return this.proxySource;
    }

    public void setProxySource(String proxySource) {
        this.proxySource = proxySource;
    }

    public String getProxyName() {
        return this.proxyName;
    }

    public void setProxyName(String proxyName) {
        this.proxyName = proxyName;
    }

    public Pair<String[], String[]> getProxyAttrs() {
        return this.proxyAttrs;
    }

    public void setProxyAttrs(Pair<String[], String[]> proxyAttrs) {
        this.proxyAttrs = proxyAttrs;
    }

    public String getConnectionStringPrefix() {
        return emptyIfNull(connectionStringPrefix);
    }

    public void setConnectionStringPrefix(String connectionStringPrefix) {
        this.connectionStringPrefix = connectionStringPrefix;
    }

    public String getConnectionStringTag() {
        return emptyIfNull(connectionStringTag);
    }

    public void setConnectionStringTag(String connectionStringTag) {
        this.connectionStringTag = connectionStringTag;
    }

    /**
     * When true, the builders omit sasl.qop and the overload with options drops every key=value
     * option.
     */
    public boolean isImpala() {
        return isImpala;
    }

    public void setImpala(boolean isImpala) {
        this.isImpala = isImpala;
    }

    public String getProxyConnectionPostFix() {
        return proxyConnectionPostFix;
    }

    public void setProxyConnectionPostFix(String proxyConnectionPostFix) {
        this.proxyConnectionPostFix = proxyConnectionPostFix;
    }

    /**
     * Keeps a private copy, so later changes to the caller's map do not reach this configuration;
     * passing null resets the settings to an empty map.
     */
    public void setAdvancedSettings(Map<String, String> advancedSettings) {
        if (advancedSettings != null) {
            this.advancedSettings = new HashMap<>(advancedSettings);
        } else {
            this.advancedSettings = new HashMap<>();
        }
    }

    /**
     * @return A copy of the advanced settings.
     */
    public Map<String, String> getAdvancedSettings() {
        // The connection string builder iterates over this copy, so nothing it does can alter the
        // stored settings.
        return new HashMap<>(advancedSettings);
    }

    /**
     * Unlike setAdvancedSettings, this writes straight into the owned map; putting a key again
     * replaces its earlier value.
     */
    public void setAdvancedSetting(String key, String value) {
        advancedSettings.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public String getAdvancedSetting(String key) {
        return advancedSettings.get(key);
    }

    /**
     * Kept as given; equals ignores it, so configurations differing only in class loader compare
     * equal.
     */
    public void setJdbcClassLoader(ClassLoader classloader) {
        this.jdbcClassLoader = classloader;
    }

    public ClassLoader getJdbcClassLoader() {
        return this.jdbcClassLoader;
    }

    /**
     * Shared by the prefix, tag and URL postfix getters so that the connection string builders
     * need no null checks on those values.
     */
    private String emptyIfNull(String source) {
        return source == null ? "" : source;
    }

    /**
     * Neither equals nor either connection string builder reads this flag.
     */
    public void setExecutionEngineOverrideNeeded(boolean isExecutionEngineOverrideNeeded) {
        this.isExecutionEngineOverrideNeeded = isExecutionEngineOverrideNeeded;
    }

    public boolean isExecutionEngineOverrideNeeded() {
        return this.isExecutionEngineOverrideNeeded;

    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Duration connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Duration getHiveCommandTimeout() {
        return hiveCommandTimeout;
    }

    public void setHiveCommandTimeout(Duration hiveCommandTimeout) {
        this.hiveCommandTimeout = hiveCommandTimeout;
    }

    /**
     * Returns the fast pool timeout that setFastConnectionPoolTimeout stores.
     */
    public Duration getFastConnectionTimeout() {
        return fastConnectionPoolTimeout;
    }

    public void setFastConnectionPoolTimeout(Duration fastConnectionTimeout) {
        this.fastConnectionPoolTimeout = fastConnectionTimeout;
    }

    public Duration getContainerPoolTimeout() {
        return containerPoolTimeout;
    }

    public void setContainerPoolTimeout(Duration containerPoolTimeout) {
        this.containerPoolTimeout = containerPoolTimeout;
    }

    public int getFastPoolSize() {
        return this.fastPoolSize;
    }

    public void setFastPoolSize(int poolSize) {
        this.fastPoolSize = poolSize;
    }

    public int getContainerPoolSize() {
        return this.containerPoolSize;
    }

    public void setContainerPoolSize(int poolSize) {
        this.containerPoolSize = poolSize;
    }


    public Duration getContainerIdleTime() {
        return this.containerIdleTime;
    }

    public void setContainerIdleTime(Duration containerIdleTime) {
        this.containerIdleTime = containerIdleTime;
    }
}
