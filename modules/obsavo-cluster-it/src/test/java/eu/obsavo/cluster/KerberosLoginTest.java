package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;

import eu.obsavo.security.LoginTools;
import eu.obsavo.security.UgiWrapper;

/**
 * Keytab logins through the program's security helpers against the local KDC (JVM-wide Kerberos settings:
 * this class runs in a JVM of its own).
 */
class KerberosLoginTest {

    @Test
    void keytabLoginSucceedsAndWrongPasswordIsRefused() throws Exception {
        Properties settings = Cluster.settings();
        Configuration conf = new Configuration(false);
        conf.set("hadoop.security.authentication", "kerberos");
        LoginTools.updateKerberosConfig(conf, settings.getProperty("kdc.realm"), settings.getProperty("kdc.host"),
                settings.getProperty("kdc.krb5.conf"));

        String principal = settings.getProperty("kdc.client.principal");
        UgiWrapper ugi = UgiWrapper.doSecureLogin(principal, settings.getProperty("kdc.client.keytab"), null);
        assertEquals(principal, ugi.getUserName());

        // keys made from another password than the principal's
        RuntimeException refused = assertThrows(RuntimeException.class, () -> UgiWrapper.doSecureLogin(
                settings.getProperty("kdc.password.principal"), settings.getProperty("kdc.wrong.password.keytab"), null));
        // refused by the KDC, not for want of a keytab
        assertTrue(refused.getMessage().startsWith("Error occured during secure login"), refused.getMessage());
        assertTrue(refused.getMessage().contains("PREAUTH_FAILED"), refused.getMessage());
    }
}
