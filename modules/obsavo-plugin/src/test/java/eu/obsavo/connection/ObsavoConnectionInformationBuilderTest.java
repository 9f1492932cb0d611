/*
 * Tests build connection information with the fluent builder and check the configuration
 * parameters it yields, looked up by their "group.key" names. The first test stores the built
 * connection in a filesystem repository and reads it back through the repository entry. It then
 * checks values, enabled flags, encryption and the repository link. The second test inspects the
 * configuration straight from build() in three cases: Kerberos off, Kerberos on without a
 * principal, and nothing set at all. The helper assertEnabled pairs a value check with an enabled
 * check and names the key when an assertion fails.
 */
package eu.obsavo.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.versioned.NewFilesystemRepository;

import eu.obsavo.connections.proxy.ObsavoProxyUtils;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connection the program saves holds its settings under the group and key names the entry
 * factory and the connection handler read back; Kerberos settings count only with Kerberos on.
 */
class ObsavoConnectionInformationBuilderTest {

	@Test
	void connectionSavedInARepositoryFolderReadsBackWithItsSettings(@TempDir Path dir) throws Exception {
		// The repository is rooted in the JUnit temporary directory, so each run starts from an
		// empty folder and the stored connection does not outlive the test.
		NewFilesystemRepository repository = new NewFilesystemRepository("Local", dir);
		// Every setter is called, so each parameter checked below has a value that was set
		// explicitly; withRepository ties the connection to the same repository it is stored in,
		// which the assertSame below relies on.
		ConnectionInformation built = new ObsavoConnectionInformationBuilder("cluster")
				.withObsavoConnectionXml("<obsavo-connection name=\"cluster\"/>")
				.withEnableKerberos(true)
				.withKerberosPrincipal("analyst@EXAMPLE.ORG")
				.withKerberosKeytab("a2V5dGFi")
				.withHiveDefaultDB("analytics")
				.withHivePassword("secret")
				.withUseObsavoProxy(true)
				.withObsavoProxyName("proxy")
				.withRepository(repository)
				.build();
		// The connection is stored first so that locate finds it under this path, and the
		// read-back goes through the repository's stored form rather than the object built above.
		repository.storeConnection("Connections/cluster", built);

		ConnectionEntry entry = (ConnectionEntry) repository.locate("Connections/cluster");
		// retrieveData is called with null, and the cast assumes the entry's data is a connection
		// container.
		ConnectionInformation read = ((ConnectionInformationContainerIOObject) entry.retrieveData(null)).getConnectionInformation();
		ConnectionConfiguration configuration = read.getConfiguration();

		assertEquals("cluster", configuration.getName());
		assertEquals("<obsavo-connection name=\"cluster\"/>", configuration.getParameter("connection.obsavo_connection.xml").getValue());
		assertEnabled(configuration, "security.enable_kerberos", "true");
		assertEnabled(configuration, "security.kerberos_principal", "analyst@EXAMPLE.ORG");
		assertEnabled(configuration, "security.kerberos_keytab", "a2V5dGFi");
		assertEnabled(configuration, "hive.default_database", "analytics");
		assertEnabled(configuration, "hive.hive_password", "secret");
		assertEnabled(configuration, "obsavo_proxy.use_proxy", "true");
		assertEnabled(configuration, "obsavo_proxy.name", "proxy");
		// Keytab and password are the parameters marked encrypted while the principal stays plain,
		// so a change to which keys are encrypted shows up here.
		assertTrue(configuration.getParameter("security.kerberos_keytab").isEncrypted());
		assertTrue(configuration.getParameter("hive.hive_password").isEncrypted());
		assertFalse(configuration.getParameter("security.kerberos_principal").isEncrypted());
		assertSame(repository, read.getRepository());
		// isLocalOrConnected is asked about the repository taken from the connection read back,
		// which here is the local filesystem repository.
		assertTrue(ObsavoProxyUtils.isLocalOrConnected(read.getRepository()));
	}

	/**
	 * The key is passed as the failure message, so a failing assertion names the parameter whose
	 * value or enabled flag was wrong.
	 */
	private static void assertEnabled(ConnectionConfiguration configuration, String key, String value) {
		ConfigurationParameter parameter = configuration.getParameter(key);
		assertEquals(value, parameter.getValue(), key);
		assertTrue(parameter.isEnabled(), key);
	}

	@Test
	void kerberosSettingsAreDisabledUnlessKerberosIsOn() {
		// Principal and keytab are given although Kerberos is off, to show that their values are
		// kept while the parameters are disabled.
		ConnectionConfiguration off = new ObsavoConnectionInformationBuilder("plain")
				.withEnableKerberos(false)
				.withKerberosPrincipal("analyst@EXAMPLE.ORG")
				.withKerberosKeytab("a2V5dGFi")
				.build().getConfiguration();
		assertEquals("false", off.getParameter("security.enable_kerberos").getValue());
		assertFalse(off.getParameter("security.kerberos_principal").isEnabled());
		// The principal keeps its value while disabled, so the value is still in the configuration
		// if Kerberos is switched on later.
		assertEquals("analyst@EXAMPLE.ORG", off.getParameter("security.kerberos_principal").getValue());
		assertFalse(off.getParameter("security.kerberos_keytab").isEnabled());

		// Kerberos on, but no principal given: the principal stays disabled
		ConnectionConfiguration onWithoutPrincipal = new ObsavoConnectionInformationBuilder("kerberized")
				.withEnableKerberos(true).build().getConfiguration();
		assertFalse(onWithoutPrincipal.getParameter("security.kerberos_principal").isEnabled());

		// nothing set: Kerberos, hive password and proxy name off; default database and proxy flag enabled
		ConnectionInformation bare = new ObsavoConnectionInformationBuilder("bare").build();
		ConnectionConfiguration none = bare.getConfiguration();
		// Without a call to withEnableKerberos the flag's value is null, not "false" as in the
		// first case.
		assertNull(none.getParameter("security.enable_kerberos").getValue());
		assertFalse(none.getParameter("security.kerberos_keytab").isEnabled());
		assertFalse(none.getParameter("hive.hive_password").isEnabled());
		assertTrue(none.getParameter("hive.default_database").isEnabled());
		assertTrue(none.getParameter("obsavo_proxy.use_proxy").isEnabled());
		assertFalse(none.getParameter("obsavo_proxy.name").isEnabled());
		// Without a withRepository call the connection has no repository.
		assertNull(bare.getRepository());
	}
}
