package eu.obsavo.security;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

public class LoginTools {
	/**
	 * Updates Kerberos configuration, visible for the entire JVM.
	 * 
	 * @param conf
	 *            Hadoop configuration to be used by UGI
	 */
	public static void updateKerberosConfig(Configuration conf, String realm, String kdc, String krbConfFile)
			throws KrbException {
		// Locks on System.class so concurrent callers don't interleave property writes with the
		// refresh; these settings apply to the whole JVM.
		synchronized (System.class) {
			System.setProperty("java.security.krb5.realm", realm);
			System.setProperty("java.security.krb5.kdc", kdc);
			// A null or blank krbConfFile leaves any earlier java.security.krb5.conf value in
			// place.
			if (krbConfFile != null && krbConfFile.trim().length() > 0) {
				System.setProperty("java.security.krb5.conf", krbConfFile);
			}

			System.setProperty("javax.security.auth.useSubjectCredsOnly", "true");
			// Refreshes after the properties are set so Kerberos rereads them, and hands UGI its
			// configuration only after that.
			Config.refresh();
			UserGroupInformation.setConfiguration(conf);
		}
	}

	/**
	 * Updates Kerberos configuration, visible for the entire JVM.
	 * 
	 * @param classLoader
	 *            The class loader associated with the Hadoop configuration object to
	 *            be used by UGI.
	 * @param conf
	 *            Hadoop configuration to be used by UGI
	 */
	public static void updateKerberosConfig(ClassLoader classLoader, Map<String, String> conf, String realm, String kdc,
			String krbConfFile) throws KrbException {
		// Every map entry is copied, and the class loader is set before the configuration reaches
		// UGI.
		Configuration hadoopConf = new Configuration();

		for (Map.Entry<String, String> e : conf.entrySet()) {
			hadoopConf.set(e.getKey(), e.getValue());
		}

		hadoopConf.setClassLoader(classLoader);

		updateKerberosConfig(hadoopConf, realm, kdc, krbConfFile);
	}

	/**
	 * Reads the Kerberos configuration for the given realm, KDC and krb5.conf file (the same JVM-wide
	 * properties {@link #updateKerberosConfig} sets, without touching UGI). A blank realm or KDC
	 * leaves both to the krb5.conf file.
	 */
	public static Config readKerberosConfig(String realm, String kdc, String krbConfFile) throws KrbException {
		synchronized (System.class) {
			if (realm != null && !realm.trim().isEmpty() && kdc != null && !kdc.trim().isEmpty()) {
				System.setProperty("java.security.krb5.realm", realm);
				System.setProperty("java.security.krb5.kdc", kdc);
			}
			if (krbConfFile != null && krbConfFile.trim().length() > 0) {
				System.setProperty("java.security.krb5.conf", krbConfFile);
			}
			Config.refresh();
			return Config.getInstance();
		}
	}

}
