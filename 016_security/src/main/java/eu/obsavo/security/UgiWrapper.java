/*
 * Wraps a Hadoop UGI so callers can log in from a keytab, optionally impersonate a user, and run
 * actions as that identity. Logins and logouts lock the UserGroupInformation class, the same
 * monitor UgiRegistry holds while renewing.
 */
package eu.obsavo.security;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;

import org.apache.hadoop.security.UserGroupInformation;

public class UgiWrapper {
    private UserGroupInformation ugi;

    public UgiWrapper(UserGroupInformation ugi) {
        Objects.requireNonNull(ugi);
        this.ugi = ugi;
    }

    UserGroupInformation getUgi() {
        return ugi;
    }

    /**
     * Replaces the held UGI with a proxy for impersonatedUser whose real user is the current UGI.
     * Calling it twice nests one proxy inside another.
     */
    public UgiWrapper setImpersonatdUser(String impersonatedUser) {
        ugi = UserGroupInformation.createProxyUser(impersonatedUser, ugi);
        return this;
    }

    public String getUserName() {
        return ugi.getUserName();
    }

    public <T> T doAs(PrivilegedExceptionAction<T> action) throws IOException, InterruptedException {
        return ugi.doAs(action);
    }

    public <T> T doAs(PrivilegedAction<T> action) {
        return ugi.doAs(action);
    }

    public static UgiWrapper createRemoteUser(String userName) {
        return new UgiWrapper(UserGroupInformation.createRemoteUser(userName));
    }

    /*
     * Monitor used to serialize UGI logins, logouts and token renewals
     */
    public static Object getLock() {
        return UserGroupInformation.class;
    }

    public void logoutUserFromKeytab() throws IOException {
        synchronized (getLock()) {
            ugi.logoutUserFromKeytab();
        }
    }

    public static UgiWrapper doSecureLogin(String clientPrincipal, String keytabFile, String impersonatedUser) {
        UgiWrapper wrapper;
        synchronized (getLock()) {
            // An IOException from the keytab login is rethrown unchecked with its message. A null
            // or empty impersonatedUser keeps the keytab user itself.
            try {
                UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(clientPrincipal,
                        keytabFile);
                if (impersonatedUser != null && !impersonatedUser.isEmpty()) {
                    ugi = UserGroupInformation.createProxyUser(impersonatedUser, ugi);
                }

                wrapper = new UgiWrapper(ugi);
            } catch (IOException e) {
                throw new RuntimeException("Error occured during secure login: " + e.getMessage(), e);
            }
        }
        return wrapper;
    }
}
