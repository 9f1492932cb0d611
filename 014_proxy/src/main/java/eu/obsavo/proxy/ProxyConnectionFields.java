/*
 * Holds one immutable set of proxy connection settings and derives extra values from them on read.
 * The command and REST API ports are the stored proxy port plus fixed offsets. In token mode the
 * getters replace a null user or password with defaults. equals and hashCode compare the raw
 * stored fields instead, and both leave out cacertPath.
 */
package eu.obsavo.proxy;

import java.util.Objects;

/**
 * A POJO class that contains all proxy connection properties.
 */
public class ProxyConnectionFields {

    /**
     * Added to the proxy port by getCommandPort, so proxy port 8080 gives command port 8081.
     */
    public static final int COMMAND_PORT_OFFSET = 1;
    /**
     * Added to the proxy port by getRestApiPort, so proxy port 8080 gives REST API port 8082.
     */
    public static final int REST_API_PORT_OFFSET = 2;

    private final String proxyHost;
    private final int proxyPort;
    private final String user;
    private final String password;
    private final boolean secured;
    private final String keystorePath;
    private final String keystorePassword;
    private final boolean useToken;
    private final String cacertPath;

    public ProxyConnectionFields(final String proxyHost, final int proxyPort, final String user,
            final String password, final boolean secured, final String keystorePath, final String keystorePassword,
            final boolean useToken, final String cacertPath) {
        super();
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.user = user;
        this.password = password;
        this.secured = secured;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.useToken = useToken;
        this.cacertPath = cacertPath;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public int getCommandPort() {
        return getProxyPort() + COMMAND_PORT_OFFSET;
    }

    public int getRestApiPort() {
        return getProxyPort() + REST_API_PORT_OFFSET;
    }

    public String getUser() {
        // Only a null user is replaced, and only in token mode, where it becomes "tokenuser". An
        // empty user string is returned unchanged, and outside token mode null passes through.
        return (isUseToken() && user == null) ? "tokenuser" : user;
    }

    public String getPassword() {
        // In token mode a null password becomes an empty string. A non-null password, or any
        // password outside token mode, is returned unchanged.
        return (isUseToken() && password == null) ? "" : password;
    }

    public boolean isSecured() {
        return secured;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getCacertPath() {
        return cacertPath;
    }

    public boolean isUseToken() {
        return useToken;
    }

    @Override
    public int hashCode() {
        // Uses the raw user and password rather than the token-mode defaults, so two objects with
        // null credentials hash alike even though their getters could differ in token mode.
        return Objects.hash(keystorePassword, keystorePath, password, proxyHost, proxyPort, secured, useToken, user);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a base-class
        // instance, even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ProxyConnectionFields other = (ProxyConnectionFields) obj;
        return Objects.equals(keystorePassword, other.keystorePassword) && Objects.equals(keystorePath, other.keystorePath)
                && Objects.equals(password, other.password) && Objects.equals(proxyHost, other.proxyHost)
                && proxyPort == other.proxyPort && secured == other.secured && useToken == other.useToken
                && Objects.equals(user, other.user);
    }

    @Override
    public String toString() {
        // Prints the raw user, which may be null, plus host, port and both flags. The password,
        // keystore values and cacertPath are not included.
        return "ProxyConnectionFields{" + "proxyHost='" + proxyHost + '\'' + ", proxyPort=" + proxyPort + ", user='"
                + user + '\'' + ", secured=" + secured + ", useToken=" + useToken + '}';
    }
}
