/*
 * Holds the settings for reaching one Hive server: address, port, credentials, Kerberos, high
 * availability, proxy, URL pieces, timeouts and pool sizes. Each value is set and read through its
 * own setter and getter. Equality does not compare every field. It compares the security and proxy
 * fields, the JDBC connection string that JdbcConnectionTools.getConnectionString builds from this
 * object, the credentials when Kerberos is off for Hive, and the advanced settings.
 * ContainerStatementPool reads the container pool size, pool timeout and idle time from each
 * instance it gets.
 */
package eu.obsavo.datahandler.hive;

import eu.obsavo.proxy.ProxyConnectionFields;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HiveConfiguration {

	/**
	 * Constant for the Hive JDBC prefix.
	 */
	public static final String HIVE_JDBC_PREFIX = "obsavo_";
	/**
	 * Constants for default authentication method for kerberos.
	 */
	public static final String KERBEROS_DEFAULT_AUTH_POSTFIX = ";auth=kerberos;kerberosAuthType=fromSubject";


	/**
	 * Template value for Hive server host and port (to be replaced).
	 */
	public static final String SERVER_HOST_TEMPLATE = "__hiveserver_hostname__";

	/**
	 * Hive version.
	 */
	private HiveVersion hiveVersion;
	/**
	 * The address of the Hive server.
	 */
	private String hiveAddress;
	/**
	 * JDBC port of the Hive server.
	 */
	private int hivePort;

	private String hiveServerHostAndPort;

	/**
	 * User for Hive authentication (not for impersonation!).
	 */
	private String hiveUsername;
	/**
	 * Password for Hive authentication (not for impersonation!).
	 */
	private String hivePassword;
	/**
	 * The name of the default database (schema) in Hive to connect to.
	 */
	private String hiveDB;

	private String saslQoPLevelId;

	/**
	 * Whether connection is secure.
	 */
	private boolean isSecurityEnabled;
	/**
	 * Whether Kerberos security is enabled.
	 */
	private boolean isKerberosSecurityEnabled;
	/**
	 * Whether HiveServer2 uses Kerberos authentication.
	 */
	private boolean isKerberosSecurityEnabledForHive;
	/**
	 * HiveServer2 Kerberos principal.
	 */
	private String hivePrincipal;
	/**
	 * Client Kerberos principal
	 */
	private String clientPrincipal;
	/**
	 * Path for the Kerberos keytab file of the client.
	 */
	private String keytabFile;

	/**
	 * Whether HA mode is enabled.
	 */
	private boolean isHiveHighAvailability;
	/**
	 * Zookeeper HA mode namespace.
	 */
	private String zookeeperNamespace;
	/**
	 * Zookeeper HA mode quorum.
	 */
	private String zookeeperQuorum;

	/**
	 * Read back through getHiveURLPostfix, which returns an empty string while this is null.
	 */
	private String hiveURLPostfix;

	/**
	 * Whether to use the Obsavo proxy JDBC driver.
	 */
	private boolean shouldUseObsavoProxy;
	private String proxySource;
	private String proxyName;
	/**
	 * Obsavo proxy attributes.
	 */
	private ProxyConnectionFields proxyAttrs;
	/**
	 * Additional parameters for the obsavo proxy connection string.
	 */
	private String proxyConnectionPostFix;

	private String connectionStringPrefix;
	private String connectionStringTag;

	/**
	 * Starts as an empty map, so the single-key accessors work before setAdvancedSettings is ever
	 * called. Both the setter and the getter copy the map, so outside maps never share state with
	 * this field.
	 */
	private Map<String, String> advancedSettings = new HashMap<>();

	private String impersonatedUser;
	private boolean isImpala;

	/**
	 * Whether an execution engine override is needed for the hive configuration.
	 */
	private boolean isExecutionEngineOverrideNeeded;

	/**
	 * Not part of equals or hashCode, so configurations that differ only in class loader count as
	 * equal.
	 */
	private ClassLoader jdbcClassLoader;

	private Duration connectionTimeout;
	private Duration hiveCommandTimeout;

	private int fastPoolSize;
	/**
	 * Read through getFastConnectionTimeout and written through setFastConnectionPoolTimeout; the
	 * accessor names differ from the field name.
	 */
	private Duration fastConnectionPoolTimeout;
	private Duration containerPoolTimeout;
	private int containerPoolSize;
	/**
	 * The container idle check calls toMillis on this value for AVAILABLE and USED statements, so
	 * it must be set before such statements exist. An available statement is closed once its last
	 * close is older than now minus this time. Example: idle time 60 s, closed at 100,000 ms, now
	 * 170,000 ms. Since 100,000 < 110,000, the statement is closed.
	 */
	private Duration containerIdleTime;

	/**
	 * Hashes only address, port and impersonated user, and Objects.hash accepts nulls. Changing
	 * any of these fields while the object is a hash key changes its bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(hiveAddress, hivePort, impersonatedUser);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The instanceof test also accepts subclasses.
		if (o == null || !(o instanceof HiveConfiguration))
			return false;
		HiveConfiguration other = (HiveConfiguration) o;

		// The cheap field comparisons run before the more costly step of building two connection
		// strings.
		if (this.isKerberosSecurityEnabledForHive != other.isKerberosSecurityEnabledForHive)
			return false;
		if (!Objects.equals(clientPrincipal, other.clientPrincipal))
			return false;
		if (!Objects.equals(keytabFile, other.keytabFile))
			return false;
		if (this.shouldUseObsavoProxy != other.shouldUseObsavoProxy)
			return false;
		// With the proxy off, the proxy fields are not compared at all.
		if (this.shouldUseObsavoProxy) {
			// If proxy name and source both match, the attributes are never compared. If either
			// differs, the configurations stay equal only when deepEquals finds the attributes the
			// same. Example: names "a" and "b" with equal attributes still pass this check.
			if (!Objects.equals(this.proxyName, other.proxyName) || !Objects.equals(this.proxySource, other.proxySource)) {
				if (!Objects.deepEquals(this.proxyAttrs, other.proxyAttrs)) {
					return false;
				}
			}
		}

		//check connection string for Hive
		if (!JdbcConnectionTools.getConnectionString(this).equals(JdbcConnectionTools.getConnectionString(other))) {
			return false;
		}

		// for Non-Kerberos use username-password
		if (!isKerberosSecurityEnabledForHive) {
			if (!Objects.equals(hiveUsername, other.hiveUsername))
				return false;
			if (!Objects.equals(hivePassword, other.hivePassword))
				return false;
		}

		// HashMap equality ignores insertion order and compares keys and values. An empty map and
		// a map set from null are equal.
		return Objects.equals(advancedSettings, other.advancedSettings);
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

	public void setImpersonatedUser(String impersonatedUser) {
		this.impersonatedUser = impersonatedUser;
	}

	public boolean isHiveHighAvailability() {
		return isHiveHighAvailability;
	}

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

	/**
	 * Returns an empty string instead of null, so callers can append the result straight into a
	 * URL.
	 */
	public String getHiveURLPostfix() { return emptyIfNull(hiveURLPostfix); }

	public void setHiveURLPostfix(String hiveURLPostfix) {
		this.hiveURLPostfix = hiveURLPostfix;
	}

	public boolean isShouldUseObsavoProxy() {
		return shouldUseObsavoProxy;
	}

	public void setShouldUseObsavoProxy(boolean shouldUseObsavoProxy) {
		this.shouldUseObsavoProxy = shouldUseObsavoProxy;
	}

	public String getProxySource() {
		return proxySource;
	}

	public void setProxySource(String proxySource) {
		this.proxySource = proxySource;
	}

	public String getProxyName() {
		return proxyName;
	}

	public void setProxyName(String proxyName) {
		this.proxyName = proxyName;
	}

	public ProxyConnectionFields getProxyAttrs() {
		return proxyAttrs;
	}

	public void setProxyAttrs(ProxyConnectionFields proxyAttrs) {
		this.proxyAttrs = proxyAttrs;
	}

	/**
	 * Same empty-for-null rule as the URL postfix; the stored field may still be null.
	 */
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

	public boolean isImpala() {
		return isImpala;
	}

	public void setImpala(boolean impala) {
		isImpala = impala;
	}

	public String getProxyConnectionPostFix() {
		return proxyConnectionPostFix;
	}

	public void setProxyConnectionPostFix(String proxyConnectionPostFix) {
		this.proxyConnectionPostFix = proxyConnectionPostFix;
	}

	/**
	 * Copies the map, so later changes to the caller's map do not affect this object. Passing null
	 * yields an empty map rather than a null field.
	 */
	public void setAdvancedSettings(Map<String, String> advancedSettings) {
		if (advancedSettings != null) {
			this.advancedSettings = new HashMap<>(advancedSettings);
		} else {
			this.advancedSettings = new HashMap<>();
		}
	}

	/**
	 * Returns a fresh copy, so changes to it are not seen here. Use setAdvancedSetting to change a
	 * single entry.
	 */
	public Map<String, String> getAdvancedSettings() {
		return new HashMap<>(advancedSettings);
	}

	/**
	 * Writes straight into the internal map, replacing any value already stored under the key.
	 */
	public void setAdvancedSetting(String key, String value) {
		advancedSettings.put(key, value);
	}

	public String getAdvancedSetting(String key) {
		return advancedSettings.get(key);
	}

	public void setJdbcClassLoader(ClassLoader classLoader) {
		jdbcClassLoader = classLoader;
	}

	public ClassLoader getJdbcClassLoader() {
		return jdbcClassLoader;
	}

	/**
	 * Shared by the URL postfix, connection string prefix and tag getters. Each therefore returns
	 * a non-null string even when its field was never set.
	 */
	private String emptyIfNull(String source) {
		return source == null ? "" : source;
	}

	public void setExecutionEngineOverrideNeeded(boolean isExecutionEngineOverrideNeeded) {
		this.isExecutionEngineOverrideNeeded = isExecutionEngineOverrideNeeded;
	}

	public boolean isExecutionEngineOverrideNeeded() {
		return isExecutionEngineOverrideNeeded;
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
	 * Getter and setter names differ for the same field; both read and write
	 * fastConnectionPoolTimeout.
	 */
	public Duration getFastConnectionTimeout() {
		return fastConnectionPoolTimeout;
	}

	public void setFastConnectionPoolTimeout(Duration fastConnectionTimeout) {
		this.fastConnectionPoolTimeout = fastConnectionTimeout;
	}

	/**
	 * ContainerStatementPool.getPoolTimeout returns this value for this configuration.
	 */
	public Duration getContainerPoolTimeout() {
		return containerPoolTimeout;
	}

	public void setContainerPoolTimeout(Duration containerPoolTimeout) {
		this.containerPoolTimeout = containerPoolTimeout;
	}

	public int getFastPoolSize() {
		return fastPoolSize;
	}

	public void setFastPoolSize(int poolSize) {
		this.fastPoolSize = poolSize;
	}

	/**
	 * ContainerStatementPool.getPoolSize returns this value as the pool size for this
	 * configuration.
	 */
	public int getContainerPoolSize() {
		return containerPoolSize;
	}

	public void setContainerPoolSize(int poolSize) {
		this.containerPoolSize = poolSize;
	}

	public Duration getContainerIdleTime() {
		return containerIdleTime;
	}

	public void setContainerIdleTime(Duration containerIdleTime) {
		this.containerIdleTime = containerIdleTime;
	}
}
