/*
 * Checks that ObsavoProxyUtils can hand the plug-in's proxy lookup to a second, separate class
 * loader, and that the hostname it picks follows the active Spring profile. The first test swaps
 * the static ProxySearchService for a lambda and injects it into a URLClassLoader built over the
 * same code location. It then reaches the injected object only by reflection, because its types
 * belong to the other loader. The previous service is put back in finally so later tests see the
 * original. A loader lacking the proxy classes must make injection throw IllegalStateException.
 */
package eu.obsavo.connections.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchService;
import eu.obsavo.proxy.ProxyConnectionSearchServiceInterface;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The plug-in's own proxy search service is handed to the copy of the proxy classes another class
 * loader holds; what it finds arrives there as that loader's ProxyConnectionFields.
 */
class ObsavoProxyUtilsTest {

	@Test
	void searchServiceIsInjectedIntoAnotherClassLoader() throws Exception {
		// Location of the code holding ProxyConnectionFields; the new loader's parent is the
		// platform loader, not the test's loader, so it defines its own copy of these classes
		// instead of delegating.
		URL jar = ProxyConnectionFields.class.getProtectionDomain().getCodeSource().getLocation();
		ProxyConnectionSearchServiceInterface previous = ProxyConnectionSearchService.ProxySearchService;
		try (URLClassLoader other = new URLClassLoader(new URL[] { jar }, ClassLoader.getPlatformClassLoader())) {
			// Repository and proxy names are folded into the user and keystore path, so the
			// assertions below show that the call with "Local" and "edge" reached this lambda.
			ProxyConnectionSearchService.ProxySearchService = (repository, proxy) -> new ProxyConnectionFields("127.0.0.1", 1080,
					repository + "-user", "secret", true, "/keys/" + proxy, "changeit", false, null);

			ObsavoProxyUtils.injectProxyConnectionSearcherService(other);

			Class<?> otherService = Class.forName("eu.obsavo.proxy.ProxyConnectionSearchService", true, other);
			Object injected = otherService.getField("ProxySearchService").get(null);
			// Invoked reflectively: the injected object implements the other loader's interface,
			// so a cast to this loader's type would fail.
			Object fields = injected.getClass().getMethod("getProxyAsPOJO", String.class, String.class).invoke(injected, "Local", "edge");
			Class<?> otherFields = Class.forName("eu.obsavo.proxy.ProxyConnectionFields", true, other);
			assertEquals(otherFields, fields.getClass());
			assertNotSame(ProxyConnectionFields.class, otherFields);
			assertEquals("Local-user", otherFields.getMethod("getUser").invoke(fields));
			// The lambda passes port 1080; the test expects 1082 as the REST API port of the
			// fields the other loader builds.
			assertEquals(1082, otherFields.getMethod("getRestApiPort").invoke(fields));
			assertEquals("/keys/edge", otherFields.getMethod("getKeystorePath").invoke(fields));
		} finally {
			ProxyConnectionSearchService.ProxySearchService = previous;
		}

		// a loader without the proxy classes
		try (URLClassLoader empty = new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader())) {
			assertThrows(IllegalStateException.class, () -> ObsavoProxyUtils.injectProxyConnectionSearcherService(empty));
		}
	}

	@Test
	void clusterHostIsUsedOnlyWithTheKerberosProfile() {
		Properties properties = new Properties();
		// With no spring.profiles.active, or with kerberos only as one of several profiles
		// ("kerberos,dev"), the result is localhost; only the value "kerberos" alone yields the
		// cluster host.
		assertEquals("localhost", ObsavoProxyUtils.getHostnameBasedOnClusterKerberization(properties, "edge.example.org"));
		properties.setProperty("spring.profiles.active", "kerberos,dev");
		assertEquals("localhost", ObsavoProxyUtils.getHostnameBasedOnClusterKerberization(properties, "edge.example.org"));
		properties.setProperty("spring.profiles.active", "kerberos");
		assertEquals("edge.example.org", ObsavoProxyUtils.getHostnameBasedOnClusterKerberization(properties, "edge.example.org"));
		// A null argument counts as neither local nor connected.
		assertFalse(ObsavoProxyUtils.isLocalOrConnected(null));
	}
}
