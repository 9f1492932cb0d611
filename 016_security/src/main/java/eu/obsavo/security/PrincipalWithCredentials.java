/*
 * Holds a Kerberos principal with its keytab path, impersonated user, realm, KDC and krb5.conf
 * path, and hands out interned instances through get so that equal credentials map to one shared
 * object. UgiRegistry uses these instances as map keys, so equals and hashCode decide which logins
 * share a UGI entry.
 */
package eu.obsavo.security;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.Objects;

/**
 * Container class for storing Kerberos credentials.
 */
public class PrincipalWithCredentials {
	private final String principal;
	private final String keytabPath;
	private final String impersonatedUser;

	private final String realm;
	private final String kdc;

	private final String krbConfFile;

	/**
	 * Principal, realm and KDC must be non-null. Keytab path, impersonated user and krb5.conf path
	 * may be null, which is why equals compares those three in a null-safe way.
	 */
	private PrincipalWithCredentials(String principal, String keytabPath, String impersonatedUser, String realm,
			String kdc, String krbConfFile) {

		Objects.requireNonNull(principal);
		Objects.requireNonNull(realm);
		Objects.requireNonNull(kdc);
		this.principal = principal;
		this.keytabPath = keytabPath;
		this.impersonatedUser = impersonatedUser;
		this.realm = realm;
		this.kdc = kdc;
		this.krbConfFile = krbConfFile;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getKeytabPath() {
		return keytabPath;
	}

	/*
	 * interns instances so that equal credentials share a single object
	 */
	private static Interner<PrincipalWithCredentials> interner = Interners.newStrongInterner();

	/**
	 * Builds a candidate and returns the equal instance already interned, or the candidate itself
	 * if there is none. The strong interner keeps every returned instance reachable for the life
	 * of the class.
	 */
	public static PrincipalWithCredentials get(String principal, String keytabPath, String impersonatedUser, String realm,
			String kdc, String krbConfFile) {
		return interner.intern(new PrincipalWithCredentials(principal, keytabPath, impersonatedUser, realm, kdc, krbConfFile));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PrincipalWithCredentials other = (PrincipalWithCredentials) obj;

		if (krbConfFile == null) {
			if (other.krbConfFile != null) {
				return false;
			}
		} else if (!krbConfFile.equals(other.krbConfFile)) {
			return false;
		}

		if (!realm.equals(other.realm)) {
			return false;
		}
		if (!kdc.equals(other.kdc)) {
			return false;
		}
		
		if (impersonatedUser == null) {
			if (other.impersonatedUser != null) {
				return false;
			}
		} else if (!impersonatedUser.equals(other.impersonatedUser)) {
			return false;
		}
		if (keytabPath == null) {
			if (other.keytabPath != null) {
				return false;
			}
		} else if (!keytabPath.equals(other.keytabPath)) {
			return false;
		}
		if (!principal.equals(other.principal)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// krbConfFile is left out of the hash, so two instances that differ only in it share a
		// hash code but stay unequal. Equal objects still always get equal hashes.
		return Objects.hash(keytabPath, principal, impersonatedUser, realm, kdc);
	}

}
