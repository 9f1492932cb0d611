/*
 * Checks a proxy configuration by opening a SOCKS socket through a proxy built from
 * ProxyConnectionFields and exchanging newline-terminated text with the command port at localhost.
 * doWork runs test(), which sends "Test" and needs exactly "Ok" back. resolveDns sends "Resolve
 * DNS <host>" and returns what follows "Ok ". test(host, port) only checks that a connection can
 * be opened. Caught failures come back as FAILURE results rather than exceptions. FailedAlready
 * reports an exception that was raised before a tester could be built.
 */
package eu.obsavo.connections.proxy;

import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import eu.obsavo.proxy.ProxyConnectionFields;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.net.StandardSocketFactory;

import sockslib.client.SocksProxy;
import sockslib.client.SocksSocket;

/**
 * The connection tester to check for correctly configured Obsavo proxy connections.
 */
public class ObsavoProxyConnectionTester extends TestConfigurableAction {

    /**
     * Each request is written as one line, and the answer is read as one line.
     */
    public static final String SOCKS_SERVER_TEST_REQUEST = "Test";
    public static final String SOCKS_SERVER_RESOLVE_DNS_REQUEST = "Resolve DNS ";
    public static final String SOCKS_SERVER_TEST_RESPONSE = "Ok";
    /**
     * The command socket targets localhost on the command port, reached through the SOCKS proxy.
     */
    public static final String LOCAL_HOST = "localhost";
    private static final Logger log = LogService.getRoot();

    final ProxyConnectionFields proxyConnectionFields;

    public ObsavoProxyConnectionTester(ProxyConnectionFields proxyConnectionFields) {
        this.proxyConnectionFields = proxyConnectionFields;
    }

    @Override
    public ActionResult doWork() {

        log.fine("Obsavo Proxy Connection test started");

        return test();
    }

    private SocksProxy createProxy() throws IOException, RepositoryException {
        return StandardSocketFactory.createProxy(proxyConnectionFields);
    }

    /**
     * Sends no data: success means only that a SOCKS connection to host:port was set up, and the
     * socket is closed in finally either way.
     */
    public ActionResult test(String host, int port) {
        SocksProxy proxy = null;
        Socket socket = null;
        try {
            proxy = createProxy();
            socket = new SocksSocket(proxy, new InetSocketAddress(host, port));
        } catch (IOException | RepositoryException | RuntimeException e) {
            log.log(Level.WARNING, e, () -> "Test Failed");
            return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
        } finally {
            closeSocket(socket, proxy);
        }
        return new SimpleActionResult("SOCKS Proxy network test is successful.", ActionResult.Result.SUCCESS);
    }

    public ActionResult test() {
        SocksProxy proxy = null;
        Socket socket = null;
        BufferedReader responseReader = null;
        OutputStreamWriter commandWriter = null;
        // Proxy creation is in its own try so that its failure, including a RuntimeException,
        // returns before any socket is opened; the second block catches only IOException.
        try {
            proxy = createProxy();
        } catch (IOException | RepositoryException | RuntimeException e) {
            log.log(Level.WARNING, e, () -> "Failed to create a SocksProxy");
            return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
        }
        try {
            socket = new SocksSocket(proxy, new InetSocketAddress(LOCAL_HOST, proxyConnectionFields.getCommandPort()));
            commandWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            commandWriter.write(SOCKS_SERVER_TEST_REQUEST + "\n");
            commandWriter.flush();

            // The request is encoded as UTF-8, but the reply is decoded with the platform default
            // charset.
            responseReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.defaultCharset()));
            String response = responseReader.readLine();

            // null means the stream ended before a full line arrived; anything other than exactly
            // "Ok", such as "Ok " with a trailing space, fails.
            if (response == null || !response.equals(SOCKS_SERVER_TEST_RESPONSE)) {
                return new SimpleActionResult("Bad response from Socks server: " + response, ActionResult.Result.FAILURE);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, e, () -> "Test Failed");
            return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
        } finally {
            // Writer and reader are closed before the socket, and errors from closing them are
            // ignored.
            if (commandWriter != null) {
                try {
                    commandWriter.close();
                } catch (IOException ignored) {
                }
            }
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException ignored) {
                }
            }
            closeSocket(socket, proxy);
        }
        return new SimpleActionResult("SOCKS Proxy network test is successful.", ActionResult.Result.SUCCESS);
    }

    public ActionResult resolveDns(String host) {
        SocksProxy proxy = null;
        Socket socket = null;
        BufferedReader responseReader = null;
        OutputStreamWriter commandWriter = null;
        try {
            proxy = createProxy();
        } catch (IOException | RepositoryException | RuntimeException e) {
            log.log(Level.WARNING, e, () -> "Connection test of resolving DNS Failed");
            return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
        }
        try {
            socket = new SocksSocket(proxy, new InetSocketAddress(LOCAL_HOST, proxyConnectionFields.getCommandPort()));
            commandWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            commandWriter.write(SOCKS_SERVER_RESOLVE_DNS_REQUEST + host + "\n");
            commandWriter.flush();

            responseReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.defaultCharset()));
            String response = responseReader.readLine();

            // Here the reply only has to start with "Ok".
            if (response == null || !response.startsWith(SOCKS_SERVER_TEST_RESPONSE)) {
                return new SimpleActionResult("Bad response from Socks server: " + response, ActionResult.Result.FAILURE);
            }
            return new SimpleActionResult(response.substring(SOCKS_SERVER_TEST_RESPONSE.length() + 1), ActionResult.Result.SUCCESS);
        } catch (IOException e) {
            // Logged at SEVERE, while the other I/O failures in this class log at WARNING.
            log.log(Level.SEVERE, e, () -> "Resolving DNS via Obsavo Proxy failed");
            return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
        } finally {
            if (commandWriter != null) {
                try {
                    commandWriter.close();
                } catch (IOException ignored) {
                }
            }
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException ignored) {
                }
            }
            closeSocket(socket, proxy);
        }
    }

    private void closeSocket(Socket socket, SocksProxy proxy) {
        // proxy is always set whenever socket is, because the socket is only built after
        // createProxy succeeds, so the null check on socket keeps proxy.getProxySocket() from
        // seeing a null proxy.
        if (socket != null && proxy.getProxySocket() != null) {
            try {
                socket.close();
            } catch (Exception e) {
                log.log(Level.WARNING, "Could not close the socket", e);
            }
        }
    }


    /**
     * Built by ObsavoProxyConnection.getTestAction when the fields could not be assembled; the
     * stored cause is logged and reported only when doWork runs.
     */
    static class FailedAlready extends TestConfigurableAction {
        private final Exception cause;

        public FailedAlready(Exception cause) {
            this.cause = cause;
        }

        @Override
        public ActionResult doWork() {
            log.log(Level.WARNING, cause, () -> "Test failed");
            return new SimpleActionResult("Test failed: " + cause.getMessage(), ActionResult.Result.FAILURE);
        }
    }

}
