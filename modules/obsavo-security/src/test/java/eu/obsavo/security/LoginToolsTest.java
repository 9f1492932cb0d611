/*
 * Checks LoginTools.updateKerberosConfig against the JVM's Kerberos settings and Hadoop's
 * UserGroupInformation, using only a krb5.conf in a temporary folder. These settings are
 * process-wide. Each test therefore runs between a snapshot of the system properties and a restore
 * that also reloads the Kerberos configuration and resets UGI, so later tests start from the
 * original state.
 */
package eu.obsavo.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.krb5.Config;

/**
 * The JVM-wide Kerberos configuration the program sets before every secure call, without a KDC.
 */
class LoginToolsTest {

    @TempDir
    Path tmp;

    /**
     * Copy of the system properties taken before each test.
     */
    private Properties saved;

    @BeforeEach
    void saveProperties() {
        // Cloned, not referenced, because the test changes the live properties.
        saved = (Properties) System.getProperties().clone();
    }

    @AfterEach
    void restoreProperties() throws Exception {
        System.setProperties(saved);
        // Restoring the properties is not enough on its own. The Kerberos Config keeps what it
        // read and must be reloaded.
        Config.refresh();
        // A fresh Hadoop Configuration puts UGI back on its default settings.
        UserGroupInformation.setConfiguration(new org.apache.hadoop.conf.Configuration());
    }

    @Test
    void kerberosSettingsReachTheJvmAndHadoop() throws Exception {
        Path krb5 = tmp.resolve("krb5.conf");
        // The file names its own default realm, so the test can tell which source wins.
        Files.write(krb5, List.of("[libdefaults]", " default_realm = FILE.REALM"));

        // Passes Hadoop settings that ask for kerberos authentication, a realm, a host and port,
        // and the krb5.conf path.
        LoginTools.updateKerberosConfig(getClass().getClassLoader(),
                Map.of("hadoop.security.authentication", "kerberos"), "EXAMPLE.COM", "localhost:88", krb5.toString());

        assertEquals(krb5.toString(), System.getProperty("java.security.krb5.conf"));
        // With this set to true, JAAS takes credentials only from the current Subject.
        assertEquals("true", System.getProperty("javax.security.auth.useSubjectCredsOnly"));
        // refreshed: the realm property wins over the file's default realm
        assertEquals("EXAMPLE.COM", Config.getInstance().getDefaultRealm());
        // The authentication setting was passed on to UGI.
        assertTrue(UserGroupInformation.isSecurityEnabled());

        // a blank krb5.conf keeps the earlier one; security off reaches UGI too
        LoginTools.updateKerberosConfig(getClass().getClassLoader(),
                Map.of("hadoop.security.authentication", "simple"), "OTHER.ORG", "127.0.0.1", " ");
        assertEquals(krb5.toString(), System.getProperty("java.security.krb5.conf"));
        // The new realm applies even though the blank path kept the old file, so the realm is set
        // apart from the file.
        assertEquals("OTHER.ORG", Config.getInstance().getDefaultRealm());
        assertFalse(UserGroupInformation.isSecurityEnabled());
    }
}
