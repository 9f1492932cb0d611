/*
 * Enum singleton that owns the one ObsavoProxyChannelAuthenticator. Channels in this package use
 * it to store and drop credentials, and the same instance can be installed as the JVM-wide default
 * authenticator.
 */
package eu.obsavo.connections.proxy.channel;

import java.net.Authenticator;
import java.net.SocketAddress;

/**
 * Singleton holding the {@link ObsavoProxyChannelAuthenticator} with the credentials of the Obsavo proxy channels.
 */
public enum ObsavoProxyChannelAuthenticatorHolder {
    INSTANCE(new ObsavoProxyChannelAuthenticator());

    private final transient ObsavoProxyChannelAuthenticator obsavoProxyChannelAuthenticator;

    ObsavoProxyChannelAuthenticatorHolder(ObsavoProxyChannelAuthenticator obsavoProxyChannelAuthenticator) {
        this.obsavoProxyChannelAuthenticator = obsavoProxyChannelAuthenticator;
    }

    void putCredentials(SocketAddress key, String username, char[] password) {
        obsavoProxyChannelAuthenticator.putPasswordAuthentication(key, username, password);
    }

    void removeCredentials(SocketAddress key) {
        obsavoProxyChannelAuthenticator.removePasswordAuthentication(key);
    }

    /**
     * Credentials stored earlier stay in the instance and take effect once it is installed here.
     */
    public void setAsDefaultAuthenticator() {
        Authenticator.setDefault(obsavoProxyChannelAuthenticator);
    }
}
