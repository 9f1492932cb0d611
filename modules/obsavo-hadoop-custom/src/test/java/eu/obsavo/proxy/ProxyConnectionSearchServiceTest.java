/*
 * Tests the static ProxySearchService hook on ProxyConnectionSearchService. A map-backed
 * implementation is set in the field, queried through getProxyAsPOJO, and the field is cleared
 * after every test. The first test then loads the same classes again through a separate
 * URLClassLoader to show that the reloaded copy has its own, still null, static field. It bridges
 * that copy back to this loader's service with a dynamic proxy. The remaining tests cover the
 * repository location string, the token-mode defaults of ProxyConnectionFields and its equals,
 * hashCode and toString.
 */
package eu.obsavo.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The proxy lookup: a search service injected into the static field of each class loader's copy.
 */
class ProxyConnectionSearchServiceTest {

	/**
	 * Shared fixture: localhost on port 1081, user and password, secured with keystore path and
	 * password, token mode off, and a CA certificate path; the equality test compares other
	 * instances against it.
	 */
	private static final ProxyConnectionFields PROXY =
			new ProxyConnectionFields("localhost", 1081, "user", "pw", true, "/ks.jks", "kspw", false, "/ca.pem");

	/**
	 * Finds connections by their repository location, as the plug-in's implementation does.
	 */
	private static class MapSearchService extends ProxyConnectionSearchService {
		/**
		 * Keys are location strings in the form getRepoLocationString builds, for example //Local
		 * Repository/Connections/proxy1.
		 */
		private final Map<String, ProxyConnectionFields> connections;

		MapSearchService(Map<String, ProxyConnectionFields> connections) {
			this.connections = connections;
		}

		/**
		 * Builds the key with the same static helper the tests check, so lookups and stored keys
		 * agree; an unknown location throws with that string as the message instead of returning
		 * null.
		 */
		@Override
		public ProxyConnectionFields getProxyAsPOJO(String repoName, String proxyName) {
			ProxyConnectionFields fields = connections.get(getRepoLocationString(repoName, proxyName));
			if (fields == null) {
				throw new IllegalArgumentException(getRepoLocationString(repoName, proxyName));
			}
			return fields;
		}
	}

	/**
	 * The field is static and shared by every test in the JVM, so it is reset to null after each
	 * one.
	 */
	@AfterEach
	void reset() {
		ProxyConnectionSearchService.ProxySearchService = null;
	}

	@Test
	void injectedServiceAnswersInEachClassLoader() throws Exception {
		ProxyConnectionSearchService.ProxySearchService = new MapSearchService(Map.of("//Local Repository/Connections/proxy1", PROXY));
		ProxyConnectionFields found = ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO("Local Repository", "proxy1");
		assertSame(PROXY, found);
		// The fixture sets only port 1081; the asserted 1082 and 1083 show the command and REST
		// ports come out as that port plus one and plus two.
		assertEquals(1082, found.getCommandPort());
		assertEquals(1083, found.getRestApiPort());

		// the jar loaded again by another class loader has its own, still empty field
		URL classes = ProxyConnectionFields.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform class loader as parent, the application class loader is outside the
		// delegation chain, so the classes are defined again from the same code location instead
		// of being returned from this loader.
		try (URLClassLoader other = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())) {
			Class<?> otherService = Class.forName(ProxyConnectionSearchService.class.getName(), true, other);
			Class<?> otherInterface = Class.forName(ProxyConnectionSearchServiceInterface.class.getName(), true, other);
			Class<?> otherFields = Class.forName(ProxyConnectionFields.class.getName(), true, other);
			// A distinct Class object plus a null field shows the injection above did not reach
			// the reloaded copy.
			assertNotSame(ProxyConnectionSearchService.class, otherService);
			Field field = otherService.getField("ProxySearchService");
			assertNull(field.get(null));

			// a bridge into this loader's service, handing out the other loader's field objects
			Object bridge = Proxy.newProxyInstance(other, new Class<?>[] { otherInterface }, (p, method, args) -> {
				// The two String arguments go to this loader's service, and the result is copied
				// field by field into the other loader's ProxyConnectionFields through its first
				// public constructor, because this loader's type cannot be returned where the
				// other loader's type is expected.
				ProxyConnectionFields f = ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO((String) args[0], (String) args[1]);
				return otherFields.getConstructors()[0].newInstance(f.getProxyHost(), f.getProxyPort(), f.getUser(), f.getPassword(),
						f.isSecured(), f.getKeystorePath(), f.getKeystorePassword(), f.isUseToken(), f.getCacertPath());
			});
			// The field is static, so the receiver passed to set and get is null.
			field.set(null, bridge);
			Object otherFound = otherInterface.getMethod("getProxyAsPOJO", String.class, String.class)
					.invoke(field.get(null), "Local Repository", "proxy1");
			// The result is an instance of the reloaded class, and its derived command port is
			// again 1082.
			assertSame(otherFields, otherFound.getClass());
			assertEquals(1082, otherFields.getMethod("getCommandPort").invoke(otherFound));
		}
	}

	@Test
	void repoLocationMarksMissingParts() {
		// A null repository or an empty proxy name each turn into {undefined} in place of that
		// part of the location.
		assertEquals("//repo/Connections/p1", ProxyConnectionSearchService.getRepoLocationString("repo", "p1"));
		assertEquals("//{undefined}/Connections/p1", ProxyConnectionSearchService.getRepoLocationString(null, "p1"));
		assertEquals("//repo/Connections/{undefined}", ProxyConnectionSearchService.getRepoLocationString("repo", ""));
	}

	@Test
	void tokenModeFillsUserAndPasswordOnlyWhenMissing() {
		// In token mode a missing user reads as tokenuser and a missing password as an empty
		// string; with token mode off both stay null, and a user that is given is kept.
		ProxyConnectionFields token = new ProxyConnectionFields("localhost", 1081, null, null, false, null, null, true, null);
		assertEquals("tokenuser", token.getUser());
		assertEquals("", token.getPassword());
		ProxyConnectionFields noToken = new ProxyConnectionFields("localhost", 1081, null, null, false, null, null, false, null);
		assertNull(noToken.getUser());
		assertNull(noToken.getPassword());
		ProxyConnectionFields tokenWithUser = new ProxyConnectionFields("localhost", 1081, "bob", "pw", false, null, null, true, null);
		assertEquals("bob", tokenWithUser.getUser());
	}

	@Test
	void equalityIgnoresTheCaCertificateButNotTheRawUser() {
		// Only the CA path differs, yet the objects are equal with equal hash codes, while a
		// different keystore password breaks equality.
		ProxyConnectionFields otherCa = new ProxyConnectionFields("localhost", 1081, "user", "pw", true, "/ks.jks", "kspw", false, "/other.pem");
		assertEquals(PROXY, otherCa);
		assertEquals(PROXY.hashCode(), otherCa.hashCode());
		assertNotEquals(PROXY, new ProxyConnectionFields("localhost", 1081, "user", "pw", true, "/ks.jks", "other", false, "/ca.pem"));

		// the same user name as seen through the token-mode default, but not the same fields
		ProxyConnectionFields defaulted = new ProxyConnectionFields("localhost", 1081, null, "", false, null, null, true, null);
		// Both getters return tokenuser, yet the objects differ, so equals compares the stored
		// user (null against tokenuser) rather than the getter's value.
		ProxyConnectionFields named = new ProxyConnectionFields("localhost", 1081, "tokenuser", "", false, null, null, true, null);
		assertEquals(defaulted.getUser(), named.getUser());
		assertNotEquals(defaulted, named);
		// secrets stay out of the text
		assertEquals("ProxyConnectionFields{proxyHost='localhost', proxyPort=1081, user='user', secured=true, useToken=false}", PROXY.toString());
	}
}
