/*
 * Checks the JDBC connection strings that JdbcConnectionTools builds from a HiveConfiguration, and
 * provides configuration(), the base that the pool and configuration tests start from. A string is
 * made of a fixed leading part, the connection-string prefix, then jdbc:<tag>://<host and
 * port>/<db>, followed by the Kerberos part, the proxy user, the proxy source and name, and the
 * URL postfix, in that order. The variant that takes an options map inserts those options as conf
 * vars after the postfix's '?', and the HWC variant drops the program's own parts.
 */
package eu.obsavo.datahandler.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.obsavo.proxy.ProxyConnectionFields;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connection strings as the program builds them from a connection's {@link HiveConfiguration}.
 */
class JdbcConnectionToolsTest {

	@BeforeAll
	static void loggers() {
		// The tools log through a static logger, which is set before any test calls them.
		JdbcConnectionTools.setLogger(Logger.getLogger("test"));
	}

	/**
	 * Filled the way the program fills it from a connection entry (HadoopContext).
	 */
	static HiveConfiguration configuration(String host, int port) {
		// A new object is returned each call, with no security, an empty password, principal,
		// postfix and prefix, and the hive2 tag, so tests change only what they check.
		HiveConfiguration conf = new HiveConfiguration();
		conf.setHiveVersion(HiveVersion.Hive2);
		conf.setHiveAddress(host);
		conf.setHivePort(port);
		// In the cases below, the URL's host and port come from this combined field, which the
		// high-availability test replaces with the quorum.
		conf.setHiveServerHostAndPort(host + ":" + port);
		conf.setHiveUsername("hive");
		conf.setHivePassword("");
		conf.setHiveDB("default");
		conf.setSaslQoPLevelId("auth");
		conf.setHivePrincipal("");
		conf.setHiveURLPostfix("");
		conf.setProxySource("");
		conf.setProxyName("");
		conf.setConnectionStringPrefix("");
		conf.setConnectionStringTag("hive2");
		conf.setConnectionTimeout(Duration.ofSeconds(30));
		conf.setContainerPoolSize(2);
		conf.setContainerPoolTimeout(Duration.ofSeconds(5));
		conf.setContainerIdleTime(Duration.ofHours(1));
		return conf;
	}

	private static HiveConfiguration kerberosProxyHa() {
		HiveConfiguration conf = configuration("hs2.example", 10000);
		conf.setSecurityEnabled(true);
		conf.setKerberosSecurityEnabled(true);
		conf.setKerberosSecurityEnabledForHive(true);
		// The placeholder is replaced by the HiveServer host in the principal, or by
		// ZOOKEEPER_PRINCIPAL_HOST in the high-availability case.
		conf.setHivePrincipal("hive/__hiveserver_hostname__@EXAMPLE.COM");
		conf.setSaslQoPLevelId("auth-conf");
		conf.setImpersonatedUser("alice");
		conf.setShouldUseObsavoProxy(true);
		conf.setProxySource("Local Repository");
		conf.setProxyName("proxy 1");
		conf.setProxyAttrs(new ProxyConnectionFields("localhost", 1081, "u", "p", false, null, null, false, null));
		// The prefix sits between the fixed leading part and "jdbc:".
		conf.setConnectionStringPrefix("a1b2c3d4e5f6");
		return conf;
	}

	@Test
	void connectionStringForKerberosProxyAndSettings() {
		HiveConfiguration conf = kerberosProxyHa();
		// Text before the '?' holds the session vars and is appended as given; text after it holds
		// the URL's own conf vars.
		conf.setHiveURLPostfix("ssl=true?hive.exec.parallel=true");
		conf.setAdvancedSettings(Map.of("mapreduce.job.queuename", "team a"));

		assertEquals("obsavo_a1b2c3d4e5f6jdbc:hive2://hs2.example:10000/default"
				+ ";principal=hive/hs2.example@EXAMPLE.COM;auth=kerberos;kerberosAuthType=fromSubject;sasl.qop=auth-conf"
				+ ";hive.server2.proxy.user=alice"
				+ ";obsavo.proxy.source=Local+Repository;obsavo.proxy.name=proxy+1"
				+ ";ssl=true?hive.exec.parallel=true",
				JdbcConnectionTools.getConnectionString(conf));
		// the variant the statements connect with: the settings become conf vars, before the URL's own
		Map<String, String> options = new LinkedHashMap<>();
		// A LinkedHashMap keeps insertion order, which the expected order of conf vars relies on.
		options.put("hive.execution.engine", "mr");
		options.put("mapreduce.job.queuename", "default");
		// The advanced setting overrides the option's value in place (team+a, not default), spaces
		// become '+', and this variant leaves out the proxy user.
		assertEquals("obsavo_a1b2c3d4e5f6jdbc:hive2://hs2.example:10000/default"
				+ ";principal=hive/hs2.example@EXAMPLE.COM;auth=kerberos;kerberosAuthType=fromSubject;sasl.qop=auth-conf"
				+ ";obsavo.proxy.source=Local+Repository;obsavo.proxy.name=proxy+1"
				+ ";ssl=true?hive.execution.engine=mr;mapreduce.job.queuename=team+a;hive.exec.parallel=true",
				JdbcConnectionTools.getConnectionString(options, conf));
		// The caller's options map is not changed by the override.
		assertEquals("default", options.get("mapreduce.job.queuename"));
	}

	/** A postfix that ends with its '?' has session vars and no conf vars of its own. */
	@Test
	void postfixEndingWithAQuestionMark() {
		HiveConfiguration conf = configuration("h", 10000);
		// After a trailing '?', the options follow directly with no extra separator.
		conf.setHiveURLPostfix("ssl=true?");
		Map<String, String> options = new LinkedHashMap<>();
		options.put("hive.execution.engine", "mr");
		assertEquals("obsavo_jdbc:hive2://h:10000/default;ssl=true?hive.execution.engine=mr",
				JdbcConnectionTools.getConnectionString(options, conf));
	}

	@Test
	void highAvailabilityUsesZookeeperAndPrincipalHostPlaceholder() {
		HiveConfiguration conf = kerberosProxyHa();
		conf.setShouldUseObsavoProxy(false);
		conf.setImpersonatedUser(null);
		conf.setHiveHighAvailability(true);
		conf.setZookeeperQuorum("zk1:2181,zk2:2181");
		conf.setZookeeperNamespace("hiveserver2");
		// With high availability the authority lists the quorum, the principal host becomes
		// ZOOKEEPER_PRINCIPAL_HOST, and serviceDiscoveryMode and zooKeeperNamespace are appended.
		conf.setHiveServerHostAndPort("zk1:2181,zk2:2181");

		assertEquals("obsavo_a1b2c3d4e5f6jdbc:hive2://zk1:2181,zk2:2181/default"
				+ ";principal=hive/ZOOKEEPER_PRINCIPAL_HOST@EXAMPLE.COM;auth=kerberos;kerberosAuthType=fromSubject;sasl.qop=auth-conf"
				+ ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2",
				JdbcConnectionTools.getConnectionString(conf));
		// without a quorum the HiveServer address fills the placeholder
		conf.setZookeeperQuorum(null);
		// Without a quorum, the HiveServer address fills the host placeholder.
		assertEquals("hive/hs2.example@EXAMPLE.COM", JdbcConnectionTools.getHivePrincipal(conf));
	}

	@Test
	void securityPartsNeedTheirSwitches() {
		HiveConfiguration conf = configuration("localhost", 10000);
		conf.setImpersonatedUser("alice"); // no security: no proxy user
		conf.setKerberosSecurityEnabled(true); // blank principal: no Kerberos part
		conf.setHivePrincipal("  ");
		// A postfix of blanks adds nothing, not even a separator.
		conf.setHiveURLPostfix("  ");
		assertEquals("obsavo_jdbc:hive2://localhost:10000/default", JdbcConnectionTools.getConnectionString(conf));
		// A null options map gives the same string as calling without options.
		assertEquals("obsavo_jdbc:hive2://localhost:10000/default", JdbcConnectionTools.getConnectionString(null, conf));
	}

	@Test
	void impalaGetsNoQopAndNoOptions() {
		HiveConfiguration conf = kerberosProxyHa();
		conf.setShouldUseObsavoProxy(false);
		conf.setImpersonatedUser(null);
		conf.setImpala(true);
		conf.setConnectionStringTag("impala");
		// The postfix's own leading ';' is kept once, not doubled, in the expected string.
		conf.setHiveURLPostfix(";ssl=1?x=1");
		conf.setAdvancedSettings(Map.of("a", "b"));

		// Impala strings drop sasl.qop and ignore both the options map and the advanced settings.
		assertEquals("obsavo_a1b2c3d4e5f6jdbc:impala://hs2.example:10000/default"
				+ ";principal=hive/hs2.example@EXAMPLE.COM;auth=kerberos;kerberosAuthType=fromSubject;ssl=1?x=1",
				JdbcConnectionTools.getConnectionString(Map.of("c", "d"), conf));
	}

	@Test
	void hwcStringHasNoObsavoPartsAndTrustStoreOnlyWithSsl() {
		HiveConfiguration conf = kerberosProxyHa();
		conf.setHiveURLPostfix("SSL=True");
		// The HWC string has no leading part or prefix, no Kerberos or proxy parts, but keeps the
		// proxy user; the trust store is appended for the SSL=True postfix and not for the http
		// one.
		assertEquals("jdbc:hive2://hs2.example:10000/default;hive.server2.proxy.user=alice;SSL=True;sslTrustStore=/tmp/ts.jks",
				JdbcConnectionTools.getConnectionStringForHwc(conf, "/tmp/ts.jks"));
		conf.setHiveURLPostfix("transportMode=http");
		assertEquals("jdbc:hive2://hs2.example:10000/default;hive.server2.proxy.user=alice;transportMode=http",
				JdbcConnectionTools.getConnectionStringForHwc(conf, "/tmp/ts.jks"));
	}
}
