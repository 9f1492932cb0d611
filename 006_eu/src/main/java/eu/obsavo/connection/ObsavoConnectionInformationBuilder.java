/*
 * Collects Obsavo connection settings through chained with... calls and turns them into a
 * ConnectionInformation whose configuration holds four parameter groups: connection, security,
 * hive and obsavo_proxy. Each setter stores its value and sets a matching enabled flag to true,
 * and build() reads those flags to decide which parameters are enabled. It attaches a repository
 * only when one was given. Kerberos and proxy booleans are kept as the strings "true" or "false",
 * so they sit in the configuration like the other text values.
 */
package eu.obsavo.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.repository.Repository;
import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder to build a connection information based on a Obsavo connection from a user specified XML
 */
class ObsavoConnectionInformationBuilder {

	private final String name;

	/**
	 * The default is a localized GUI message. If build() runs without withObsavoConnectionXml,
	 * that text becomes the connection XML.
	 */
	private String obsavoConnectionXml = I18N.getGUIMessage(
			"gui.label.connection.parameter.rmx_obsavo.obsavo-connection.connection.obsavo_connection.xml.content");
	/**
	 * Each value field pairs with a ...ParamEnabled flag. The flags that start false (principal,
	 * keytab, hive password, proxy name) leave their parameter disabled in build() until the
	 * matching setter runs, and repositoryParamEnabled skips inRepository in the same way.
	 */
	private boolean obsavoConnectionXmlParamEnabled = true;
	/**
	 * Left null unless withEnableKerberos runs, and Boolean.valueOf(null) is false, so by default
	 * both Kerberos principal and keytab come out disabled.
	 */
	private String enableKerberos = null;
	private boolean enableKerberosParamEnabled = true;
	private String kerberosPrincipal = null;
	private boolean kerberosPrincipalParamEnabled = false;
	private String kerberosKeytab = null;
	private boolean kerberosKeytabParamEnabled = false;
	private String hiveDefaultDB = null;
	private boolean hiveDefaultDBParamEnabled = true;
	private String hivePassword = null;
	private boolean hivePasswordParamEnabled = false;
	private Repository repository = null;
	private boolean repositoryParamEnabled = false;
	/**
	 * Left null unless withUseObsavoProxy runs, yet its flag starts true, so use_proxy is still
	 * added as an enabled parameter, with a null value.
	 */
	private String useObsavoProxy = null;
	private boolean useObsavoProxyParamEnabled = true;
	private String obsavoProxyName = null;
	/**
	 * Set by withObsavoProxyName, and it gates the proxy "name" parameter in build().
	 */
	private boolean radopProxyNameParamEnabled = false;


	/**
	 * These are the only two strings b2s produces, and build() parses them back with
	 * Boolean.valueOf.
	 */
	private static final String CONN_BOOLEAN_TRUE = "true";
	private static final String CONN_BOOLEAN_FALSE = "false";

	ObsavoConnectionInformationBuilder(String name) {
		this.name = name;
	}

	/**
	 * Maps true to "true" and false to "false", e.g. withEnableKerberos(true) stores "true".
	 */
	private String b2s(boolean in) {
		return in ? CONN_BOOLEAN_TRUE : CONN_BOOLEAN_FALSE;
	}

	public ObsavoConnectionInformationBuilder withObsavoConnectionXml(String obsavoConnectionXml) {
		this.obsavoConnectionXml = obsavoConnectionXml;
		this.obsavoConnectionXmlParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withEnableKerberos(boolean enableKerberos) {
		this.enableKerberos = b2s(enableKerberos);
		this.enableKerberosParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withKerberosPrincipal(String kerberosPrincipal) {
		this.kerberosPrincipal = kerberosPrincipal;
		this.kerberosPrincipalParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withKerberosKeytab(String kerberosKeytab) {
		this.kerberosKeytab = kerberosKeytab;
		this.kerberosKeytabParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withHiveDefaultDB(String hiveDefaultDB) {
		this.hiveDefaultDB = hiveDefaultDB;
		this.hiveDefaultDBParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withHivePassword(String hivePassword) {
		this.hivePassword = hivePassword;
		this.hivePasswordParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withRepository(Repository repository) {
		this.repository = repository;
		this.repositoryParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withUseObsavoProxy(boolean useObsavoProxy) {
		this.useObsavoProxy = b2s(useObsavoProxy);
		this.useObsavoProxyParamEnabled = true;
		return this;
	}

	public ObsavoConnectionInformationBuilder withObsavoProxyName(String obsavoProxyName) {
		this.obsavoProxyName = obsavoProxyName;
		this.radopProxyNameParamEnabled = true;
		return this;
	}


	/**
	 * Group and key names must match what the entry factory reads back, e.g. "connection" with
	 * "obsavo_connection.xml" and "security" with "enable_kerberos" and "kerberos_keytab". The
	 * constructor's name becomes the configuration name.
	 */
	public ConnectionInformation build() {
		// The second argument is the connection type id under which the groups below are stored.
		ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder(name,
				"rmx_obsavo:obsavo-connection");

		// Obsavo Connection Group

		List<ConfigurationParameter> obsavoGroup = new ArrayList<>();
		// The XML parameter is always enabled, because the factory parses this value
		// unconditionally.
		obsavoGroup.add(ParameterUtility.getCPBuilder("obsavo_connection.xml")
				.withValue(obsavoConnectionXml).enable().build());
		configBuilder.withKeys("connection", obsavoGroup);

		// Security Group parameters

		List<ConfigurationParameter> securityGroup = new ArrayList<>();
		// Boolean.valueOf is true only for "true", ignoring case; null or any other text gives
		// false. Example: withKerberosPrincipal("p") without withEnableKerberos gives false here,
		// so the principal parameter is built disabled.
		boolean securityEnabled = Boolean.valueOf(enableKerberos);
		securityGroup.add(ParameterUtility.getCPBuilder("enable_kerberos")
				.withValue(enableKerberos).enable().build());
		// The principal is enabled only when Kerberos is on and withKerberosPrincipal was called.
		securityGroup.add(ParameterUtility.getCPBuilder("kerberos_principal")
				.withValue(kerberosPrincipal).enable(securityEnabled && kerberosPrincipalParamEnabled).build());
		securityGroup.add(ParameterUtility.getCPBuilder("kerberos_keytab", true)
				.withValue(kerberosKeytab).enable(securityEnabled && kerberosKeytabParamEnabled).build());
		configBuilder.withKeys("security", securityGroup);

		// Additional Hive parameters

		List<ConfigurationParameter> hiveGroup = new ArrayList<>();
		// The default database is always enabled, even when its value is still null.
		hiveGroup.add(ParameterUtility.getCPBuilder("default_database")
				.withValue(hiveDefaultDB).enable().build());
		hiveGroup.add(ParameterUtility.getCPBuilder("hive_password", true)
				.withValue(hivePassword).enable(hivePasswordParamEnabled).build());
		configBuilder.withKeys("hive", hiveGroup);

		// Proxy Information

		List<ConfigurationParameter> proxyGroup = new ArrayList<>();
		// The "obsavo_proxy" group uses plain keys, "use_proxy" and "name", which are qualified by
		// the group name.
		proxyGroup.add(ParameterUtility.getCPBuilder("use_proxy").withValue(useObsavoProxy)
				.enable(useObsavoProxyParamEnabled).build());
		proxyGroup.add(ParameterUtility.getCPBuilder("name").withValue(obsavoProxyName)
				.enable(radopProxyNameParamEnabled).build());
		configBuilder.withKeys("obsavo_proxy", proxyGroup);

		// Building Connection Information from Connection Configuration

		ConnectionInformationBuilder infoBuilder = new ConnectionInformationBuilder(configBuilder.build());

		// Without withRepository the result has no repository.
		// RepositoryObsavoConnectionEntryFactory.create dereferences getRepository() of the
		// connection.
		if (this.repositoryParamEnabled) {
			// Without this the built information has no repository.
			infoBuilder.inRepository(this.repository);
		}

		// Builder state is not reset here, so calling build() again yields another object with the
		// same settings.
		return infoBuilder.build();
	}

}
