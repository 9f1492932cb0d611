/*
 * Provides a DNS check and a port check for subclasses. Each check runs either on the local
 * machine or through the proxy check server, chosen by the connection entry. Both read the
 * connection from the test context on every call and look the proxy up by source and name each
 * time. The DNS check reports through its return value and logs. The port check reports only
 * through exceptions.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.tools.config.actions.ActionResult;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.ObsavoProxyConnectionTester;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Base class for network checks. Depending on the connection, lookups and connects run locally or
 * through the Obsavo Proxy.
 */
public abstract class TestNetworking extends AbstractObsavoTest {

    /**
     * Connect timeout for the local socket check, set to 20 seconds.
     */
    protected static final int SOCKET_TIMEOUT_MILLIS = 20000;

    protected TestNetworking(ObsavoTestType type, ObsavoTestContext context) throws ConnectionException {
        super(type, context);
    }

    /**
     * Returns false on a mismatch and throws UnknownHostException when the local lookup fails. The
     * local forward lookup runs in both branches, so the proxy path also requires the host to
     * resolve locally.
     */
    protected boolean isDNSLookupOk(String host) throws UnknownHostException {
        ObsavoConnectionEntry entry = getTestContext().getConnection();

        InetAddress inetAddress = InetAddress.getByName(host);
        String ip = inetAddress.getHostAddress();
        if (!entry.shouldUseObsavoProxyCheckServer()) {
            // reverse DNS only checked when no Obsavo Proxy is used
            byte[] ipByte = inetAddress.getAddress();
            // An InetAddress built from raw bytes carries no hostname, so getCanonicalHostName
            // performs a real reverse lookup instead of echoing the input.
            InetAddress ipAddress = InetAddress.getByAddress(ipByte);
            String reversedHostName = ipAddress.getCanonicalHostName();
            log(4, String.format("DNS test for '%s' resulted in IP:'%s', reverse DNS:'%s'", host, ip, reversedHostName));
            if (!reversedHostName.equals(host) && !ip.equals(host)) {
                log(5, "Reverse DNS lookup failed! Reversed hostname doesn't match input");
                return false;
            }
            return true;
        } else {
            ProxyConnectionFields proxy = ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO(
                    entry.getProxySource(),
                    entry.getProxyName()
            );
            ActionResult result = new ObsavoProxyConnectionTester(proxy).resolveDns(host);
            // A result that is neither FAILURE nor SUCCESS falls through and counts as passed.
            if (ActionResult.Result.FAILURE.equals(result.getResult())) {
                log(5, "DNS lookup on the Obsavo Proxy failed.");
                return false;
            } else if (ActionResult.Result.SUCCESS.equals(result.getResult())) {
                // The proxy returns its resolved IP in the message, and that IP has to equal the
                // locally resolved one.
                String proxyResolvedIp = result.getMessage();
                if (!proxyResolvedIp.equals(ip)) {
                    log(5, "DNS lookup resulted in different IP address locally (" + ip + ") "
                            + "and on the Obsavo Proxy (" + proxyResolvedIp + ").");
                    return false;
                }
            }
            log(2, "Proxy setup detected. Reverse DNS lookup skipped.");
            return true;
        }
    }

    /**
     * Returns nothing. A normal return means the port accepted a connection or the proxy did not
     * report FAILURE, and any failure is thrown as an IOException.
     */
    protected void isPortInUse(String host, int port) throws IOException, NumberFormatException {
        ObsavoConnectionEntry entry = getTestContext().getConnection();

        if (entry.shouldUseObsavoProxyCheckServer()) {
            ProxyConnectionFields proxy = ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO(
                    entry.getProxySource(),
                    entry.getProxyName()
            );
            ActionResult result = new ObsavoProxyConnectionTester(proxy).test(host, port);
            // Only FAILURE throws here, so every other result value is treated as reachable.
            if (ActionResult.Result.FAILURE.equals(result.getResult())) {
                throw new IOException(result.getMessage());
            }
        } else {
            Socket soc = new Socket();
            // Any connect failure or timeout throws from this line. A successful connection is
            // closed straight away.
            soc.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT_MILLIS);
            soc.close();
        }
    }
}
