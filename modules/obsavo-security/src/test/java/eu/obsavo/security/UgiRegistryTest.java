/*
 * Checks two behaviours around Kerberos logins. UgiRegistry returns a stored UgiWrapper only for a
 * key equal to the one it was stored under. Setting an impersonated user keeps the same wrapper
 * while doAs runs as a proxy over the first login. PrincipalWithCredentials.get returns the
 * identical instance for equal arguments, so assertSame can compare keys by identity.
 */
package eu.obsavo.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.Test;

/**
 * Logins are cached per credentials: the registry key is the interned PrincipalWithCredentials, so
 * only credentials equal in all six values share a login.
 */
class UgiRegistryTest {

    @Test
    void loginsAreSharedOnlyByEqualCredentials() {
        // The stored key: its third and sixth values are null, and every later lookup changes
        // exactly one value from it.
        PrincipalWithCredentials p = PrincipalWithCredentials.get("hive/host@EXAMPLE.COM", "/k/hive.keytab", null,
                "EXAMPLE.COM", "localhost", null);
        UgiWrapper ugi = UgiWrapper.createRemoteUser("hive");
        UgiRegistry.put(p, ugi);

        PrincipalWithCredentials same = PrincipalWithCredentials.get("hive/host@EXAMPLE.COM", "/k/hive.keytab", null,
                "EXAMPLE.COM", "localhost", null);
        // Equal arguments must yield the very same instance, not just an equal one.
        assertSame(p, same);
        assertSame(ugi, UgiRegistry.get(same));

        // differing only in the krb5.conf file: same hash, still another login
        PrincipalWithCredentials otherConf = PrincipalWithCredentials.get("hive/host@EXAMPLE.COM", "/k/hive.keytab",
                null, "EXAMPLE.COM", "localhost", "/etc/krb5.conf");
        // Because the hashes match, a lookup can only tell these keys apart through equals.
        assertEquals(p.hashCode(), otherConf.hashCode());
        assertNotEquals(p, otherConf);
        assertNull(UgiRegistry.get(otherConf));
        // no impersonation is not the same as impersonating an empty name
        assertNull(UgiRegistry.get(PrincipalWithCredentials.get("hive/host@EXAMPLE.COM", "/k/hive.keytab", "",
                "EXAMPLE.COM", "localhost", null)));
        // Only the second value is dropped here, so the lookup must fail on that difference alone.
        assertNull(UgiRegistry.get(PrincipalWithCredentials.get("hive/host@EXAMPLE.COM", null, null,
                "EXAMPLE.COM", "localhost", null)));

        // Null is accepted for the second, third and sixth values but refused for the fourth.
        assertThrows(NullPointerException.class,
                () -> PrincipalWithCredentials.get("hive", null, null, null, "localhost", null));
    }

    @Test
    void impersonationReplacesTheUgiInsideTheSameWrapper() throws Exception {
        UgiWrapper wrapper = UgiWrapper.createRemoteUser("alice");
        // The setter returns the wrapper itself, and the name it reports afterwards is the
        // impersonated one.
        assertSame(wrapper, wrapper.setImpersonatdUser("bob"));
        assertEquals("bob", wrapper.getUserName());
        // Inside doAs the current user is the proxy. Its real user is the name the wrapper was
        // created with, and its method is PROXY.
        String[] users = wrapper.doAs((PrivilegedExceptionAction<String[]>) () -> {
            UserGroupInformation current = UserGroupInformation.getCurrentUser();
            return new String[] {current.getUserName(), current.getRealUser().getUserName(),
                    current.getAuthenticationMethod().name()};
        });
        assertEquals("bob", users[0]);
        assertEquals("alice", users[1]);
        assertEquals("PROXY", users[2]);
    }
}
