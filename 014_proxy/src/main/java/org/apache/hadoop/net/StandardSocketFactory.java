package org.apache.hadoop.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;

import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchService;
import sockslib.client.SocksProxy;
import sockslib.client.SocksSocket;

/**
 * Replaces Hadoop's standard socket factory (obsavo-hadoop-custom.jar comes first in the Hadoop class loader). Without a
 * proxy in the configuration its sockets are Hadoop's plain channel sockets. With obsavo.proxy.name and
 * obsavo.proxy.source they go through that Obsavo proxy (looked up by the search service the plug-in injects); with
 * obsavo.proxy.maskStdSocks, through the SOCKS server hadoop.socks.server names.
 */
public class StandardSocketFactory extends SocketFactory implements Configurable {

    private Configuration conf;
    // null: direct connections
    private SocksProxy proxy;

    /** The SOCKS5 client of an Obsavo proxy: its host, port, user and password. */
    public static SocksProxy createProxy(ProxyConnectionFields fields) throws IOException {
        return new SocksProxy(new InetSocketAddress(fields.getProxyHost(), fields.getProxyPort()), fields.getUser(),
                fields.getPassword());
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
        String proxyName = conf.get("obsavo.proxy.name");
        String proxySource = conf.get("obsavo.proxy.source");
        String socksServer = conf.get("hadoop.socks.server");
        try {
            if (proxyName != null && proxySource != null) {
                proxy = createProxy(ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO(proxySource, proxyName));
            } else if (conf.getBoolean("obsavo.proxy.maskStdSocks", false) && socksServer != null) {
                InetSocketAddress address = NetUtils.createSocketAddr(socksServer);
                proxy = new SocksProxy(address, null, null);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot set up the proxy " + proxySource + "/" + proxyName, e);
        }
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public Socket createSocket() throws IOException {
        return proxy == null ? SocketChannel.open().socket() : new SocksSocket(proxy);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return connected(new InetSocketAddress(address, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(address, port));
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return connected(new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(InetAddress.getByName(host), port, localHost, localPort);
    }

    private Socket connected(InetSocketAddress address) throws IOException {
        Socket socket = createSocket();
        socket.connect(address);
        return socket;
    }

    /** Equal factories make equal IPC connection keys: same class and same proxy. */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && (proxy == null) == (((StandardSocketFactory) obj).proxy == null)
                && (proxy == null || proxy.getInetAddress().equals(((StandardSocketFactory) obj).proxy.getInetAddress())
                        && proxy.getPort() == ((StandardSocketFactory) obj).proxy.getPort());
    }

    @Override
    public int hashCode() {
        return proxy == null ? getClass().hashCode() : proxy.getPort();
    }
}
