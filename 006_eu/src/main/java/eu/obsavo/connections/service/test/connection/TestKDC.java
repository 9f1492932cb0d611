package eu.obsavo.connections.service.test.connection;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannelConfig;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.connections.service.test.integration.TestNetworking;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.security.UgiWrapper;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import sun.security.krb5.KrbException;

/**
 * Test whether Kerberos login succeeds with the provided credentials.
 */
public class TestKDC extends TestNetworking {
    private TestKDC(ObsavoTestContext testContext) throws ConnectionException {
        super(ObsavoTestType.KDC, testContext);
    }

    public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
        return new TestKDC(testContext);
    }

    @Override
    public ObsavoTestStatus call() throws ConnectionException, KrbException {
        ObsavoConnectionEntry rce = getTestContext().getConnection();

        // DISABLED, not SUCCESS, marks that the test did not apply.
        if (!rce.isKerberosSecurityEnabled()) {
            log(2, "Kerberos security is disabled. No need to run this test.");
            return ObsavoTestStatus.DISABLED;
        }

        if (isKerberosAuthSuccess(rce)) {
            return ObsavoTestStatus.SUCCESS;
        } else {
            // The proxy reachability probe only adds diagnostics to the log. Its result is ignored
            // and ERROR is returned either way. A KrbException from collecting addresses
            // propagates.
            checkKDCServiceReachableViaProxyChannel(rce);
            return ObsavoTestStatus.ERROR;
        }
    }

    /**
     * Test whether a secure login with the Kerberos credentials specified succeeds.
     * log out the {@link UgiWrapper} if it was logged in.
     *
     * @param rce the connection holding the Kerberos credentials
     * @return true if the UGI was able to be logged in, false otherwise
     */
    private boolean isKerberosAuthSuccess(ObsavoConnectionEntry rce) {
        String clientPrincipal = rce.getClientPrincipal();
        String keytabFile = rce.getKeytabFile();
        String impersonatedUser = getTestContext().getHadoopContext().getImpersonatedUser();

        // Stays null if login throws, so the finally block logs out only a session that was
        // actually created.
        UgiWrapper ugiWrapper = null;
        try {
            ugiWrapper = UgiWrapper.doSecureLogin(clientPrincipal, keytabFile, impersonatedUser);
            log(2, "Kerberos login succeed");
            return true;
        } catch (RuntimeException e) {
            log(8, "Kerberos login failed with: " + e.getMessage());
            return false;
        } finally {
            if (ugiWrapper != null) {
                try {
                    ugiWrapper.logoutUserFromKeytab();
                    log(2, "Kerberos logout succeed");
                } catch (IOException e) {
                    log(8, "Kerberos logout failed with: " + e.getMessage());
                    // Returning from finally overrides the true returned above, so a failed logout
                    // reports the login as failed.
                    return false;
                }
            }
        }
    }

    /**
     * Checks connectivity to the KDC service via {@link ObsavoProxyChannelConfig#collectKDCAddresses(ObsavoConnectionEntry)}.
     *
     * @param rce for extracting KDC addresses
     * @return true if connectivity is alive, false otherwise
     * @throws KrbException if the KDC addresses could not be collected
     */
    private boolean checkKDCServiceReachableViaProxyChannel(ObsavoConnectionEntry rce) throws KrbException {
        // Tries the addresses in order and stops at the first that connects. Each attempt waits at
        // most 20000 ms, and the socket is closed by try-with-resources.
        for (SocketAddress socketAddress : ObsavoProxyChannelConfig.collectKDCAddresses(rce)) {
            try (Socket socket = new Socket()) {
                log(4, String.format("Checking network layer connectivity to KDC (%s) via Obsavo Proxy", socketAddress.toString()));
                socket.connect(socketAddress, 20000);
                log(4, "KDC service is reachable over Obsavo Proxy");
                return true;
            } catch (IOException e) {
                log(4, "Network layer connectivity to KDC service failed with: " + e.getMessage());
            }
        }
        log(8, "Network layer connectivity is not present to any of the configured KDC services");
        return false;
    }

}
