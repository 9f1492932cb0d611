/*
 * Immutable value holding two application-server timeouts, plus the property key names for them
 * and a shared default instance built from the default millisecond values. Equality, hashing and
 * the string form all use just these two numbers.
 */
package eu.obsavo.connections.proxy;

import java.util.Objects;

/**
 * Advanced Obsavo Proxy connection parameters.
 */
public class ObsavoProxyAdvancedParameters {
    public static final String APP_SERVER_CONNECTION_TIMEOUT_KEY = "applicationServer.connectionTimeout";
    public static final String APP_SERVER_SOCKET_TIMEOUT_KEY = "applicationServer.socketTimeout";

    public static final int DEFAULT_APP_SERVER_CONNECTION_TIMEOUT_MILLIS = 5000;
    /**
     * Evaluates to 30000 milliseconds, that is 30 seconds.
     */
    public static final int DEFAULT_APP_SERVER_SOCKET_TIMEOUT_MILLIS = 10000 * 3;

    /**
     * Fields are final and never change, so this one default object can be shared by all callers.
     */
    public static final ObsavoProxyAdvancedParameters DEFAULT_INSTANCE = new ObsavoProxyAdvancedParameters(DEFAULT_APP_SERVER_CONNECTION_TIMEOUT_MILLIS, DEFAULT_APP_SERVER_SOCKET_TIMEOUT_MILLIS);

    private final int appServerConnectionTimeout;
    private final int appServerSocketTimeout;
    

    /**
     * No range check is done, so zero or negative values are stored as given.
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
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a base instance, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ObsavoProxyAdvancedParameters that = (ObsavoProxyAdvancedParameters) o;
        return appServerConnectionTimeout == that.appServerConnectionTimeout
                && appServerSocketTimeout == that.appServerSocketTimeout;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(appServerConnectionTimeout, appServerSocketTimeout);
    }

    @Override
    public String toString() {
		return "ObsavoProxyAdvancedParameters{" + "appServerConnectionTimeout=" + appServerConnectionTimeout
				+ ", appServerSocketTimeout=" + appServerSocketTimeout + "}";
    }
}
