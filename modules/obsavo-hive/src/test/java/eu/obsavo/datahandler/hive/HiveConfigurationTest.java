/*
 * Checks which HiveConfiguration fields enter equality and hashCode, and how that carries over to
 * StatementPool's ConnectionKey and ServerKey. Key lookups from equal settings must return the
 * very same objects, so pool entries can be found by key. The connection key is finer than
 * equality, since it also separates proxy attributes and impersonated users, while the server key
 * does not separate proxy attributes.
 */
package eu.obsavo.datahandler.hive;

import static eu.obsavo.datahandler.hive.JdbcConnectionToolsTest.configuration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import eu.obsavo.proxy.ProxyConnectionFields;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Equality of configurations, which decides the connection a pooled statement may be reused for.
 */
class HiveConfigurationTest {

	/**
	 * Only the port varies between calls, so any difference between two results is in the proxy
	 * attributes alone.
	 */
	private static ProxyConnectionFields proxy(int port) {
		return new ProxyConnectionFields("localhost", port, "u", "p", false, null, null, false, null);
	}

	/**
	 * Name and source go into equality, while the attributes reach only the connection key.
	 */
	private static HiveConfiguration withProxy(String name, ProxyConnectionFields attrs) {
		HiveConfiguration conf = configuration("localhost", 10000);
		conf.setShouldUseObsavoProxy(true);
		conf.setProxySource("repo");
		conf.setProxyName(name);
		conf.setProxyAttrs(attrs);
		return conf;
	}

	@Test
	void sameSettingsGiveTheSamePoolKeys() {
		HiveConfiguration a = configuration("localhost", 10000);
		HiveConfiguration b = configuration("localhost", 10000);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertSame(StatementPool.ConnectionKey.get(a), StatementPool.ConnectionKey.get(b));
		assertSame(StatementPool.ServerKey.get(a), StatementPool.ServerKey.get(b));
	}

	@Test
	void credentialsCountOnlyWithoutKerberos() {
		HiveConfiguration a = configuration("localhost", 10000);
		HiveConfiguration b = configuration("localhost", 10000);
		b.setHivePassword("secret");
		assertNotEquals(a, b);
		// With Kerberos on for Hive the password no longer counts, but the keytab file does.
		a.setKerberosSecurityEnabledForHive(true);
		b.setKerberosSecurityEnabledForHive(true);
		assertEquals(a, b);
		b.setKeytabFile("/etc/other.keytab");
		assertNotEquals(a, b);
	}

	@Test
	void connectionStringAndAdvancedSettingsCount() {
		HiveConfiguration a = configuration("localhost", 10000);
		HiveConfiguration b = configuration("localhost", 10000);
		b.setHiveDB("sales");
		assertNotEquals(a, b);

		b = configuration("localhost", 10000);
		b.setAdvancedSettings(Map.of("hive.execution.engine", "tez"));
		assertNotEquals(a, b);
		// the getter hands out a copy
		b.getAdvancedSettings().clear();
		assertEquals("tez", b.getAdvancedSetting("hive.execution.engine"));
		// Adding the same pair one at a time makes the configurations equal again, whichever
		// setter was used.
		a.setAdvancedSetting("hive.execution.engine", "tez");
		assertEquals(a, b);
	}

	@Test
	void proxyNameCountsButNotItsAttributes() {
		assertEquals(withProxy("p1", proxy(1081)), withProxy("p1", proxy(2081)));
		assertNotEquals(withProxy("p1", proxy(1081)), withProxy("p2", proxy(1081)));
	}

	@Test
	void connectionKeyAlsoSeparatesProxyAttributesAndImpersonatedUsers() {
		HiveConfiguration a = withProxy("p1", proxy(1081));
		HiveConfiguration b = withProxy("p1", proxy(2081));
		assertEquals(a, b);
		assertNotSame(StatementPool.ConnectionKey.get(a), StatementPool.ConnectionKey.get(b));
		assertSame(StatementPool.ServerKey.get(a), StatementPool.ServerKey.get(b));

		// without security the impersonated user is not in the connection string
		HiveConfiguration c = configuration("localhost", 10000);
		HiveConfiguration d = configuration("localhost", 10000);
		d.setImpersonatedUser("bob");
		// Equality ignores the user here, yet the connection key still differs, so each
		// impersonated user gets its own statements.
		assertEquals(c, d);
		assertNotSame(StatementPool.ConnectionKey.get(c), StatementPool.ConnectionKey.get(d));
	}
}
