/*
 * Holds an immutable pair of proxy application-server timeouts in milliseconds, together with the
 * property keys they are named by. It also offers a shared default instance of 5,000 ms for
 * connecting and 30,000 ms for the socket. Instances compare and hash by both values, so two
 * objects built separately with equal timeouts behave the same in equality checks and hash-based
 * collections.
 */
package eu.obsavo.connection;

import java.util.Objects;

/**
 * Advanced Obsavo Proxy parameters: the application server's connection and socket timeouts.
 */
public class ObsavoProxyAdvancedParameters {

	/**
	 * The property key that names the connection timeout; the key for the socket timeout follows
	 * the same "applicationServer." prefix.
	 */
	public static final String APP_SERVER_CONNECTION_TIMEOUT_KEY = "applicationServer.connectionTimeout";
	/**
	 * Application server's connection timeout in milliseconds.
	 */
	public static final int DEFAULT_APP_SERVER_CONNECTION_TIMEOUT_MILLIS = 5_000;

	public static final String APP_SERVER_SOCKET_TIMEOUT_KEY = "applicationServer.socketTimeout";
	/**
	 * Application server's socket timeout in milliseconds.
	 */
	public static final int DEFAULT_APP_SERVER_SOCKET_TIMEOUT_MILLIS = 30_000;

	/**
	 * Built from the two default constants, so it equals new ObsavoProxyAdvancedParameters(5000,
	 * 30000).
	 */
	public static final ObsavoProxyAdvancedParameters DEFAULT_INSTANCE =
			new ObsavoProxyAdvancedParameters(
					DEFAULT_APP_SERVER_CONNECTION_TIMEOUT_MILLIS,
					DEFAULT_APP_SERVER_SOCKET_TIMEOUT_MILLIS);

	private final int appServerConnectionTimeout;
	private final int appServerSocketTimeout;

	/**
	 * Values are stored as given, with no range check; zero or negative values pass through
	 * unchanged.
	 */
	public ObsavoProxyAdvancedParameters(int appServerConnectionTimeout, int appServerSocketTimeout) {
		this.appServerConnectionTimeout = appServerConnectionTimeout;
		this.appServerSocketTimeout = appServerSocketTimeout;
	}

	public int getAppServerConnectionTimeout() {
		return appServerConnectionTimeout;
	}

	public int getAppServerSocketTimeout() {
		return appServerSocketTimeout;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain
		// instance with the same timeouts.
		if (o == null || getClass() != o.getClass()) return false;
		ObsavoProxyAdvancedParameters that = (ObsavoProxyAdvancedParameters) o;
		return appServerConnectionTimeout == that.appServerConnectionTimeout && appServerSocketTimeout ==
				that.appServerSocketTimeout;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, which keeps equal objects in the same
		// hash bucket.
		return Objects.hash(appServerConnectionTimeout, appServerSocketTimeout);
	}

	@Override
	public String toString() {
		return "ObsavoProxyAdvancedParameters{" +
				"appServerConnectionTimeout=" + appServerConnectionTimeout +
				", appServerSocketTimeout=" + appServerSocketTimeout +
				'}';
	}

}
