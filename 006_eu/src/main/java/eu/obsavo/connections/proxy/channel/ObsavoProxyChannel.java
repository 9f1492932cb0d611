package eu.obsavo.connections.proxy.channel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.selector.ProxySelectorHolder;
import eu.obsavo.proxy.ProxyConnectionFields;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import org.apache.hadoop.net.StandardSocketFactory;

import sockslib.client.SocksProxy;
import sockslib.common.methods.UsernamePasswordMethod;
import sockslib.server.SocksProxyServer;
import sockslib.server.SocksServerBuilder;
import sockslib.server.manager.MemoryBasedUserManager;

/**
 * The proxy channel is a lazily-initialised, reference-counted local SOCKS5 proxy server that forwards the traffic to the proxy
 * described by its {@link ObsavoProxyChannelConfig}. Channels with equal {@link ObsavoProxyChannelConfig} are shared, see
 * {@link #getChannel(ObsavoConnectionEntry)}.
 * <p>
 * A reference can be requested and relinquished at the same time only in a synchronized
 * fashion.
 */
public class ObsavoProxyChannel {

    // Static members
    //<editor-fold>
    private static final Map<ObsavoProxyChannelConfig, ObsavoProxyChannel> channels = new ConcurrentHashMap<>();
    //</editor-fold>

    // Inner instance
    //<editor-fold>
    /** References to start calls returned from {@link #start()} */
    private final Set<ProxyHandle> handles = ConcurrentHashMap.newKeySet();
    //</editor-fold>

    public static final ObsavoProxyChannel NO_OP_CHANNEL = new ObsavoProxyChannel((ObsavoProxyChannelConfig) null) {
        // This handle has a null channel, so closing it never calls stop. Every caller gets the
        // same handle.
        private final ProxyHandle noProxyHandle = new ProxyHandle(null);

        @Override
        public synchronized ProxyHandle start() {
            return noProxyHandle;
        }

        @Override
        protected synchronized void stop(ProxyHandle reference) {
            //nothing to stop
        }

        @Override
        public synchronized String toString() {
            return "Obsavo proxy is not used";
        }
    };

    //<editor-fold desc="ServerUserPassword">
    private static final class ServerUserPassword {
        private final SocksProxyServer server;
        private final String user;
        private final String password;

        private ServerUserPassword(SocksProxyServer server, String user, String password) {
            this.server = server;
            this.user = user;
            this.password = password;
        }
    }
    //</editor-fold>

    //<editor-fold>
    /** One-and-only server instance constructed on first {@link #start()} and destructed on last {@link #stop(ProxyHandle)} */
    private SocksProxyServer socksProxyServer = null;

    /** Proxy connection and target addresses in an object */
    private final ObsavoProxyChannelConfig obsavoProxyChannelConfig;
    //</editor-fold>

    /** Gets the channel for the connection. See {@link ObsavoProxyChannel#ObsavoProxyChannel(ObsavoProxyChannelConfig)}. */
    public static ObsavoProxyChannel getChannel(final ObsavoConnectionEntry connection) {
        ObsavoProxyChannelConfig config = new ObsavoProxyChannelConfig(connection);
        // Channels are shared by config equality, which covers proxy source, proxy name and target
        // addresses. Nothing in this class removes an entry, so a channel stays in the map and can
        // restart after its server stops.
        return channels.computeIfAbsent(config, c -> new ObsavoProxyChannel(config));
    }

    /** Hidden constructor. See {@link ObsavoProxyChannel#getChannel(ObsavoConnectionEntry)}. */
    private ObsavoProxyChannel(final ObsavoProxyChannelConfig config) {
        this.obsavoProxyChannelConfig = config;
    }

    private ServerUserPassword buildLocalSocksProxyServer(final ProxyConnectionFields obsavoProxyConnection) {
        SocksServerBuilder socksServerBuilder = SocksServerBuilder.newSocks5ServerBuilder();

        // The hash code in thread names tells apart the threads of different channels, e.g.
        // "socks-proxy-12345-0".
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("socks-proxy-" + this.hashCode() + "-%d").build();
        socksServerBuilder.setExecutorService(Executors.newCachedThreadPool(threadFactory));

        // let OS determine the port
        socksServerBuilder.setBindPort(0);
        // Binding to loopback keeps the local server unreachable from other hosts.
        socksServerBuilder.setBindAddress(InetAddress.getLoopbackAddress());

        // build proxy
        try {
            // An IOException while building the upstream proxy is rethrown unchecked.
            SocksProxy proxy = StandardSocketFactory.createProxy(obsavoProxyConnection);
            socksServerBuilder.setProxy(proxy);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        // Clients must authenticate with these random per-server credentials. start() registers
        // them with ObsavoProxyChannelAuthenticator under the bound address.
        socksServerBuilder.setSocksMethods(new UsernamePasswordMethod());

        MemoryBasedUserManager userManager = new MemoryBasedUserManager();

        String username = ObsavoTools.getRandomString();
        String pwd = ObsavoTools.getRandomString();
        userManager.addUser(username, pwd);

        socksServerBuilder.setUserManager(userManager);

        SocksProxyServer server = socksServerBuilder.build();
        return new ServerUserPassword(server, username, pwd);
    }

    /**
     * Creates a {@link ProxyHandle} that references this channel. Starts the local SOCKS5 proxy server if not yet started. Must be relinquished
     * when closed. This method can only be called synchronously with {@link #stop(ProxyHandle)}.
     *
     * @return the {@link ProxyHandle} that references this channel
     */
    public synchronized ProxyHandle start() throws IOException {
        // The server is built lazily on the first handle; later calls reuse the running server.
        if (socksProxyServer == null) {
            ServerUserPassword serverUserPassword = buildLocalSocksProxyServer(obsavoProxyChannelConfig.getProxyConnectionFields());
            SocksProxyServer server = serverUserPassword.server;

            // The port is read after start because the builder asked for port 0, so the real port
            // exists only once the server is bound.
            server.start();
            socksProxyServer = server;
            int port = socksProxyServer.getBindPort();
            InetAddress host = socksProxyServer.getBindAddress();
            LogService.getRoot().log(Level.FINE, toString("started"));

            InetSocketAddress obsavoProxyChannelAddress = new InetSocketAddress(host, port);
            Set<SocketAddress> targetAddresses = obsavoProxyChannelConfig.getTargetAddresses();
            // The selector route and the credentials are keyed by the same address. stop()
            // rebuilds that address to remove both.
            ProxySelectorHolder.INSTANCE.update(obsavoProxyChannelAddress, targetAddresses);
            ObsavoProxyChannelAuthenticatorHolder.INSTANCE.putCredentials(obsavoProxyChannelAddress, serverUserPassword.user,
                    serverUserPassword.password.toCharArray());
        }
        // Each call adds a distinct handle; the size of the handle set is the reference count.
        ProxyHandle ref = new ProxyHandle(this);
        handles.add(ref);
        return ref; 
    }

    /**
     * This is to be called by {@link ProxyHandle#close()}. Decrements the reference counter of this proxy instance. If reference counter reaches zero,
     * shuts down the proxy server and removes its proxy selector entries and credentials.
     *
     * @param reference
     *         handle to deregister.
     */
    protected synchronized void stop(final ProxyHandle reference) {
        // Decrement and bookkeep reference counts
        if (handles.isEmpty()) {
            // Closing with no live handles is rejected. Closing the last handle twice throws here,
            // while a repeated close with other handles still live is silently ignored by remove.
            throw new IllegalStateException(String.format("Illegal proxy close at : %s", Thread.currentThread().getName()));
        }

        handles.remove(reference);

        // Teardown happens only when the last handle is gone.
        if (handles.size() <= 0 && socksProxyServer != null) {
            // The address is captured before shutdown because socksProxyServer is nulled below and
            // the cleanup needs it.
            InetSocketAddress serverAddress = new InetSocketAddress(socksProxyServer.getBindAddress(), socksProxyServer.getBindPort());

            socksProxyServer.shutdown();
            LogService.getRoot().log(Level.FINE, toString("stopped"));
            socksProxyServer = null;
            ProxySelectorHolder.INSTANCE.remove(serverAddress, obsavoProxyChannelConfig.getTargetAddresses());
            ObsavoProxyChannelAuthenticatorHolder.INSTANCE.removeCredentials(serverAddress);
            LogService.getRoot().log(Level.FINE, toString("reset"));
        }
    }

    /**
     * Synchronized so that the server state and the handle count are read consistently with start
     * and stop.
     */
    private synchronized String toString(final String postfix) {
        return String.format("%s %s", toString(), postfix);
    }

    @Override
    public synchronized String toString() {
        if (socksProxyServer == null) {
            return String.format("ObsavoProxyChannel %s not configured and not running.", hashCode());
        } else {
            return String.format("[%s] ObsavoProxyChannel %d, references: %d, route {%s:%d -> %s:%d}", Thread.currentThread().getName(), hashCode(),
                    handles.size(), socksProxyServer.getBindAddress().getHostAddress(), socksProxyServer.getBindPort(),
                    socksProxyServer.getProxy().getInetAddress().getHostAddress(), socksProxyServer.getProxy().getPort());
        }
    }

    /**
     * Referencing proxy handle such that if closed, decrements the reference count on {@link #proxy}.
     */
    public static class ProxyHandle implements AutoCloseable {

        /** Reference to the Obsavo proxy channel that was the factory of this handle instance. */
        public final ObsavoProxyChannel proxy;

        /**
         * A null channel makes close a no-op; NO_OP_CHANNEL relies on this.
         */
        public ProxyHandle(final ObsavoProxyChannel proxy) {
            this.proxy = proxy;
        }

        @Override
        public void close() {
            if (proxy != null) {
                proxy.stop(this);
            }
        }
    }
}
