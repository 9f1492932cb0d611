/*
 * Answers Java's authentication requests. A SOCKS5 request whose host and port match a registered
 * local proxy channel gets that channel's stored credentials. Any other request goes to the
 * GlobalAuthenticator: the request state is copied into it and its protected
 * getPasswordAuthentication is called reflectively. Credentials are added and removed through
 * ObsavoProxyChannelAuthenticatorHolder as channels start and stop.
 */
package eu.obsavo.connections.proxy.channel;

import com.solrevex.tools.GlobalAuthenticator;
import com.solrevex.tools.LogService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Custom {@link Authenticator} used by {@link ObsavoProxyChannel}.
 */
public class ObsavoProxyChannelAuthenticator extends Authenticator {

    /**
     * Keyed by the local channel's bound address; concurrent because socket threads read it while
     * channels start and stop.
     */
    private Map<SocketAddress, PasswordAuthentication> authentications = new ConcurrentHashMap<>();

    ObsavoProxyChannelAuthenticator() {
    }

    private SocketAddress getAuthenticatorKey() {
        // This key must equal the address registered in ObsavoProxyChannel.start, or the stored
        // credentials are never found.
        return new InetSocketAddress(getRequestingHost(), getRequestingPort());
    }

    private PasswordAuthentication tryGlobalAuthenticator() throws NoSuchMethodException, InvocationTargetException,
                                                                   IllegalAccessException {
        // Locks the shared GlobalAuthenticator so concurrent requests cannot overwrite each
        // other's copied request fields before its lookup runs.
        synchronized (GlobalAuthenticator.getInstance()) {

            GlobalAuthenticator globalAuthenticator = GlobalAuthenticator.getInstance();
            //copy the state
            FieldUtils.writeField(globalAuthenticator, "requestingHost", getRequestingHost(), true);
            FieldUtils.writeField(globalAuthenticator, "requestingSite", getRequestingSite(), true);
            FieldUtils.writeField(globalAuthenticator, "requestingPort", getRequestingPort(), true);
            FieldUtils.writeField(globalAuthenticator, "requestingProtocol", getRequestingProtocol(), true);
            FieldUtils.writeField(globalAuthenticator, "requestingPrompt", getRequestingPrompt(), true);
            FieldUtils.writeField(globalAuthenticator, "requestingURL", getRequestingURL(), true);
            FieldUtils.writeField(globalAuthenticator, "requestingAuthType", getRequestorType(), true);
            // getDeclaredMethod finds the method only if GlobalAuthenticator itself declares it;
            // an inherited one causes NoSuchMethodException, which the caller logs.
            Method getPasswordAuthentication = GlobalAuthenticator.class.getDeclaredMethod("getPasswordAuthentication");
            getPasswordAuthentication.setAccessible(true);
            return (PasswordAuthentication) getPasswordAuthentication.invoke(globalAuthenticator);
        }
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A request matches only if its protocol is SOCKS5 and its host and port equal a stored
        // key; the isEmpty check skips the key lookup when no channel is registered.
        if (!authentications.isEmpty() && "SOCKS5".equals(getRequestingProtocol()) && authentications.containsKey(getAuthenticatorKey())) {
            //SOCKS5 request to a registered Obsavo proxy channel
            LogService.getRoot().log(Level.FINER, "Authenticating to Obsavo proxy channel");
            return authentications.get(getAuthenticatorKey());
        } else {
            //any other authentication request is delegated to the GlobalAuthenticator
            try {
                LogService.getRoot().log(Level.FINER, "Calling GlobalAuthenticator.getPasswordAuthentication");
                return tryGlobalAuthenticator();
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                LogService.getRoot().log(Level.WARNING, "Could not get password from GlobalAuthenticator", e);
            }
            // Null tells the caller that no credentials are available.
            return null;
        }
    }

    /**
     * Replaces any credentials already stored under the same address.
     */
    void putPasswordAuthentication(SocketAddress key, String username, char[] password) {
        authentications.put(key, new PasswordAuthentication(username, password));
    }

    void removePasswordAuthentication(SocketAddress key) {
        authentications.remove(key);
    }
}
