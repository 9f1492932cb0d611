/*
 * Runs a Kerberos diagnostic for one connection. call() skips the test when Kerberos security is
 * off, and otherwise tries a keytab login, reporting success if it works. When login fails, it
 * checks the Kerberos configuration for a TCP-only setting and then probes each KDC address over
 * TCP, logging advice for either problem. Once login has failed the result is ERROR, whatever the
 * later checks find.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.tools.Tools;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannelConfig;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.security.UgiWrapper;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

/**
 * Tests the authentication against the KDC. On failure, it checks whether Kerberos is configured to use TCP and
 * whether any KDC server is reachable.
 */
public class TestKDC extends TestNetworking {

	private static final String LIBDEFAULTS = "libdefaults";
	private static final String REALMS = "realms";
	private static final String UDP_PREFERENCE_LIMIT = "udp_preference_limit";
	/**
	 * A udp_preference_limit of 1 makes the Kerberos client send every message over TCP instead of
	 * UDP.
	 */
	private static final String FORCE_TCP_VALUE = "1";

	private TestKDC(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.KDC, context);
	}

	public static ObsavoTest create(final ObsavoTestContext context) throws ConnectionException {
		return new TestKDC(context);
	}

	@Override
	public ObsavoTestStatus call() throws Exception {

		ObsavoConnectionEntry rce = getTestContext().getConnection();

		if (!rce.isKerberosSecurityEnabled()) {
			log(2, "Kerberos security is disabled. No need to run this test.");
			return ObsavoTestStatus.DISABLED;
		}

		if (isKerberosAuthSuccess(rce)) {
			return ObsavoTestStatus.SUCCESS;
		}

		// The TCP recommendation is only logged when the proxy check server is used, and the
		// reachability probe below runs either way.
		if (!isKerberosConfiguredToUseTCP(rce) && rce.shouldUseObsavoProxyCheckServer()) {
			log(5, "We recommend that only TCP communication should be used with kerberos. Add the following entry to your Kerberos configuration file:" + Tools.getLineSeparator()
					+ "[" + REALMS + "]" + Tools.getLineSeparator()
					+ rce.getRealm() + " = {"+ Tools.getLineSeparator()
					+ "  " + UDP_PREFERENCE_LIMIT + " = " + FORCE_TCP_VALUE + Tools.getLineSeparator()
					+ "}");
		}

		if (!isAnyKDCServerReachable(rce)) {
			log(5, "TCP access should be provided to KDC addresses from "
					+ (rce.shouldUseObsavoProxyCheckServer() ? "Obsavo Proxy" : "Solrevex")
					+ " host");
		}

		return ObsavoTestStatus.ERROR;
	}

	private boolean isKerberosConfiguredToUseTCP(ObsavoConnectionEntry rce) throws KrbException {
		// A value set on the realm takes precedence, and libdefaults is read only when the realm
		// has none. For example, realm "1465" with libdefaults "1" gives false. A KrbException
		// from Config propagates out of call().
		String udpPreferenceLimit = Config.getInstance().get(REALMS, rce.getRealm(), UDP_PREFERENCE_LIMIT);

		if (udpPreferenceLimit == null) {
			udpPreferenceLimit = Config.getInstance().get(LIBDEFAULTS, UDP_PREFERENCE_LIMIT);
		}

		// This is an exact string match, so a setting missing in both places (null) counts as UDP.
		if (FORCE_TCP_VALUE.equals(udpPreferenceLimit)) {
			return true; // TCP mode
		} else {
			return false; // UDP is being used
		}
	}

	private boolean isKerberosAuthSuccess(ObsavoConnectionEntry rce) {
		String clientPrincipal = rce.getClientPrincipal();
		String keytabFile = rce.getKeytabFile();
		String impersonatedUser = getTestContext().getHadoopContext().getImpersonatedUser();
		UgiWrapper ugiWrapper = null;
		// Only a RuntimeException from the login is treated as failure. The finally block logs out
		// whenever a wrapper was obtained, and a logout IOException is only logged, so it does not
		// change the result.
		try {
			ugiWrapper = UgiWrapper.doSecureLogin(clientPrincipal, keytabFile, impersonatedUser);
		} catch (RuntimeException e) {
			log(8, "Authenticating to KDC failed with: " + e.getMessage());
			return false;
		} finally {
			if (ugiWrapper != null) {
				try {
					ugiWrapper.logoutUserFromKeytab();
				} catch (IOException e) {
					log(2, "Logout failed using keytab. " + e.getMessage());
				}
			}
		}
		return true;
	}

	private boolean isAnyKDCServerReachable(ObsavoConnectionEntry rce) {
		// The loop returns at the first address that accepts a connection within
		// SOCKET_TIMEOUT_MILLIS, and an empty address list gives false. Try-with-resources closes
		// each socket.
		for (SocketAddress socketAddress : ObsavoProxyChannelConfig.collectKDCAddresses(rce)) {
			try (Socket socket = new Socket()) {
				socket.connect(socketAddress, SOCKET_TIMEOUT_MILLIS);
				return true;
			} catch (IOException e) {
				log(2, "Connecting to KDC server at " + socketAddress.toString() + "failed with: " + e.getMessage());
			}
		}
		return false;
	}
}
