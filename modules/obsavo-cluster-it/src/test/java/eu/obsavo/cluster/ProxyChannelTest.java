/*
 * Runs a Nest through a SOCKS5 relay that is started fresh for each test, and records the relay's
 * log messages to see which connections went through it. Each test writes its own host
 * configuration directory, then has the launcher run proxy-channel.xml with it. That directory
 * holds a proxied copy of the first connection entry and a "relay" proxy connection carrying the
 * relay's port and login. With force-proxy-on-server set, the run succeeds and the namenode's
 * address shows up among the relay's CONNECT messages. Without it, the launcher fails with the
 * validator's reason and the relay logs nothing.
 */
package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sockslib.common.methods.UsernamePasswordMethod;
import sockslib.server.SocksProxyServer;
import sockslib.server.SocksServerBuilder;
import sockslib.server.manager.MemoryBasedUserManager;

/**
 * The Obsavo Proxy channel: a connection with the proxy on, naming a proxy connection of the host's repository
 * (a SOCKS5 relay of stubs/sockslib on 127.0.0.1, with a login), runs a Nest (proxy-channel.xml) whose HDFS
 * traffic goes through the relay.
 */
class ProxyChannelTest {

    private static final Logger RELAY_LOG = Logger.getLogger(SocksProxyServer.class.getName());

    /**
     * Gathers each message the relay logs, such as "CONNECT host:port"; a copy-on-write list lets
     * the test read it while records may still be added.
     */
    private final List<String> connects = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            connects.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private SocksProxyServer relay;

    @BeforeEach
    void startRelay() throws Exception {
        // FINE lets the relay's per-connection messages reach the handler; the logger is static,
        // so stopRelay removes this instance's handler again.
        RELAY_LOG.setLevel(Level.FINE);
        RELAY_LOG.addHandler(handler);
        MemoryBasedUserManager users = new MemoryBasedUserManager();
        users.addUser("relay-user", "relay-password");
        // Port 0 lets the system choose a free port, which configDir reads with getBindPort, so
        // the relay must be started first; it accepts only the user added above.
        relay = SocksServerBuilder.newSocks5ServerBuilder().setBindAddress(InetAddress.getLoopbackAddress()).setBindPort(0)
                .setSocksMethods(new UsernamePasswordMethod()).setUserManager(users).build();
        relay.start();
    }

    @AfterEach
    void stopRelay() {
        relay.shutdown();
        RELAY_LOG.removeHandler(handler);
    }

    @Test
    void aNestRunsThroughTheRelay() throws Exception {
        // The "forced" directory writes forceproxyonserver as T.
        ProcessRun run = ProcessRun.run(configDir("forced", true), process());
        assertEquals(List.of("ExampleSet (2 examples, 2 regular attributes, 0 special attributes)", "id=1, name=one", "id=2, name=two"),
                run.result(1));
        // the Hadoop client's connections (the Hive driver connects by itself: its address is not among the channel's)
        assertTrue(connects.contains("CONNECT 127.0.0.1:" + Cluster.settings().getProperty("hdfs.namenode.port")), connects.toString());
    }

    @Test
    void withoutForceProxyOnServerTheValidatorsReasonIsShown() throws Exception {
        // The launcher must exit with code 1, and its standard error is merged into the returned
        // text.
        String output = ProcessRun.failure(configDir("not-forced", false), process());
        assertTrue(output.contains("Invalid connection: local-proxy: gui.dialog.error.manage_obsavo_connections.force_proxy_on_server_disabled"), output);
        // No connection reached the relay: the run stopped before any traffic.
        assertEquals(List.of(), connects);
    }

    private static Path process() throws Exception {
        return Path.of(ProxyChannelTest.class.getResource("/proxy-channel.xml").toURI());
    }

    /**
     * A host configuration directory: the local cluster's connections file with "local-proxy" added (its connection
     * "local" through the proxy connection "relay"), and "relay" in the repository "Local Repository".
     */
    private Path configDir(String name, boolean forceProxyOnServer) throws Exception {
        // Relative to the working directory, with one folder per case, overwritten on each run.
        Path dir = Path.of("target/proxy-config", name);
        Path connections = ProcessRun.ROOT.resolve("cluster/run/config/obsavo_connections.xml");
        String entries = Files.readString(connections);
        // The first entry's text up to, but not including, its closing tag, which the write below
        // adds back after the edits.
        String local = entries.substring(entries.indexOf("<obsavo-connection-entry>"), entries.indexOf("</obsavo-connection-entry>"));
        // Each replace needs its tag exactly as written; forceproxyonserver is placed right after
        // useObsavoProxy.
        String proxied = local.replace("<name>local</name>", "<name>local-proxy</name>")
                .replace("<obsavoProxyName></obsavoProxyName>", "<obsavoProxyName>relay</obsavoProxyName>")
                .replace("<obsavoProxySource></obsavoProxySource>", "<obsavoProxySource>Local Repository</obsavoProxySource>")
                .replace("<useObsavoProxy>F</useObsavoProxy>", "<useObsavoProxy>T</useObsavoProxy>"
                        + "<forceproxyonserver>" + (forceProxyOnServer ? "T" : "F") + "</forceproxyonserver>");
        Files.createDirectories(dir);
        // The edited, re-closed entry goes before the root's closing tag, so the file keeps the
        // original entries and adds local-proxy.
        Files.writeString(dir.resolve("obsavo_connections.xml"), entries.replace("</obsavo-entries>", proxied + "</obsavo-connection-entry>\n</obsavo-entries>"));
        // The proxy connection named "relay" in the repository that obsavoProxySource names.
        Path relayConnection = dir.resolve("repositories/Local Repository/Connections/relay.conninfo");
        Files.createDirectories(relayConnection.getParent());
        Files.writeString(relayConnection, "<connection type=\"rmx_obsavo:obsavo-proxy\" id=\"relay\"><group name=\"Setup\">"
                + parameter("Obsavo_Proxy_server_host", "127.0.0.1") + parameter("Obsavo_Proxy_server_port", String.valueOf(relay.getBindPort()))
                + parameter("SolreVex_Server_username", "relay-user") + parameter("SolreVex_Server_password", "relay-password")
                + parameter("Use_SSL", "false") + parameter("Use_Token", "false") + "</group></connection>");
        return dir.toAbsolutePath();
    }

    private static String parameter(String key, String value) {
        // The value is inserted without XML escaping; the values passed here contain no markup
        // characters.
        return "<parameter key=\"" + key + "\" enabled=\"true\" encrypted=\"false\">" + value + "</parameter>";
    }
}
