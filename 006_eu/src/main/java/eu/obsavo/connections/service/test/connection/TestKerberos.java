/*
 * Checks that the connection's keytab holds keys for its client principal and, for connections
 * that use the Obsavo proxy check server, that the Kerberos configuration makes the client use
 * only TCP. call() reads the connection entry from the test context, loads the keytab and logs
 * each matching key, then runs the TCP check. Each failure is logged at level 8 and returns ERROR
 * rather than throwing. isKerberosConfiguredToUseTCP reads the JDK's Kerberos configuration,
 * looking at the realm section before the defaults section.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.tools.Tools;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;

import java.io.File;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import org.apache.commons.lang3.ArrayUtils;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

/**
 * Tests main Kerberos-related configuration properties.
 */
public class TestKerberos extends AbstractObsavoTest {

	/***************************************
	 * Constants
	 ***************************************/
	private static final String LIBDEFAULTS = "libdefaults";

	/**
	 * Section and key names as they appear in the Kerberos configuration file; the failure message
	 * in call() uses them to print a ready-made entry.
	 */
	private static final String REALMS = "realms";

	private static final String UDP_PREFERENCE_LIMIT = "udp_preference_limit";

	/**
	 * A UDP preference limit of 1 makes the client choose TCP for its messages. The check compares
	 * this string to the configured value with equals, so only this exact text counts as forcing
	 * TCP.
	 */
	private static final String FORCE_TCP_VALUE = "1";

	private TestKerberos(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.KERBEROS, context);
	}

	/**
	 * Returns a {@link TestKerberos} instance for the specified context.
	 *
	 * @param context
	 * 		the test context
	 * @return the instance
	 * @throws ConnectionException
	 * 		if the context was not correct
	 */
	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestKerberos(context);
	}

	@Override
	public ObsavoTestStatus call() throws ConnectionException, KrbException {
		ObsavoConnectionEntry obsavoEntry = getTestContext().getConnection();

		KeyTab keytab = KeyTab.getInstance(new File(obsavoEntry.getKeytabFile()));
		KerberosPrincipal kerberosPrincipal = new KerberosPrincipal(obsavoEntry.getClientPrincipal());

		KerberosKey[] kerberosKeys = keytab.getKeys(kerberosPrincipal);
		// ArrayUtils.isEmpty treats null and a zero-length array alike, so both cases end in ERROR
		// before any key is logged.
		if (ArrayUtils.isEmpty(kerberosKeys)) {
			log(8, String.format(
					"Could not found keys for principal %s. Please check your keytab file.", obsavoEntry.getClientPrincipal()));
			return ObsavoTestStatus.ERROR;
		} else {
			for (KerberosKey kerberosKey : kerberosKeys) {
				log(2, String.format("Matching principal from keytab: %s and algo: %s",
						kerberosKey.getPrincipal(), kerberosKey.getAlgorithm()));
			}
		}

		// The TCP-only rule applies only to connections that use the Obsavo proxy check server.
		if (obsavoEntry.shouldUseObsavoProxyCheckServer() && !isKerberosConfiguredToUseTCP(obsavoEntry)) {
			// The suggested entry is built for this connection's realm, so it matches the
			// realm-level key that is looked up first.
			log(8, "Obsavo requires that only TCP communication should be used with kerberos."
					+ " Please add the following entry to your Kerberos configuration:" + Tools.getLineSeparator()
					+ "[" + REALMS + "]" + Tools.getLineSeparator()
					+ obsavoEntry.getRealm() + " = {" + Tools.getLineSeparator()
					+ "  " + UDP_PREFERENCE_LIMIT + " = " + FORCE_TCP_VALUE + Tools.getLineSeparator()
					+ "}");
			return ObsavoTestStatus.ERROR;
		}
		return ObsavoTestStatus.SUCCESS;
	}

	private boolean isKerberosConfiguredToUseTCP(ObsavoConnectionEntry rce) throws KrbException {

		// A realm-level value takes precedence, and libdefaults is read only when the realm has no
		// such key. For example, if the realm sets 1000 and libdefaults sets 1, the result is
		// false. A KrbException from Config.getInstance() propagates out of call().
		String udpPreferenceLimit = Config.getInstance().get(new String[]{REALMS, rce.getRealm(), UDP_PREFERENCE_LIMIT});
		if (udpPreferenceLimit == null) {
			udpPreferenceLimit = Config.getInstance().get(new String[]{LIBDEFAULTS, UDP_PREFERENCE_LIMIT});
		}

		if (FORCE_TCP_VALUE.equals(udpPreferenceLimit)) {
			return true;
		}
		return false;
	}

}
