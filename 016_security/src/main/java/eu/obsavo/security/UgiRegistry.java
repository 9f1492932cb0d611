/*
 * Keeps a process-wide map from credentials to logged-in UGIs, with the time each was last
 * renewed, and logs them in again from their keytabs. startRenewalThread must run first: it looks
 * up the Hadoop 2.x static keytab fields and starts one daemon thread that relogs every registered
 * principal every ten minutes. renewTokenIfNecessary lets callers relog on demand once twenty
 * minutes have passed since the last recorded renewal. All renewals hold the UserGroupInformation
 * class monitor, the same lock UgiWrapper uses for logins and logouts.
 */
package eu.obsavo.security;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.hadoop.security.UserGroupInformation;

public class UgiRegistry {
	/**
	 * Both maps are keyed by interned PrincipalWithCredentials. The renewal thread walks the keys
	 * of principalToUGI, so only principals added through put are renewed.
	 */
	private static volatile Map<PrincipalWithCredentials, UgiWrapper> principalToUGI = new ConcurrentHashMap<>();
	private static volatile Map<PrincipalWithCredentials, Long> principalToLastRenewal = new ConcurrentHashMap<>();
	private static volatile Thread tokenRenewalThread;

	/*
	 * Static keytab fields of the Hadoop 2.x UGI, set reflectively before relogin.
	 * Both stay null on Hadoop 3.x.
	 */
	private static Field ugiKeytabPrincipalField;
	private static Field ugiKeytabFileField;

	public static void put(PrincipalWithCredentials principal, UgiWrapper ugi) {
		principalToUGI.put(principal, ugi);

		// Record the login time as the last renewal
		registerRenewal(principal);
	}

	public static UgiWrapper get(PrincipalWithCredentials principal) {
		return principalToUGI.get(principal);
	}

	private static void registerRenewal(PrincipalWithCredentials principal) {
		principalToLastRenewal.put(principal, System.currentTimeMillis());
	}

	public static void renewTokenIfNecessary(PrincipalWithCredentials principal, org.apache.log4j.Logger logger)
			throws IOException {
		renewTokenIfNecessary(principal, getLog(logger));
	}

	public static void renewTokenIfNecessary(PrincipalWithCredentials principal, java.util.logging.Logger logger)
			throws IOException {
		renewTokenIfNecessary(principal, getLog(logger));
	}

	private static void renewTokenIfNecessary(PrincipalWithCredentials principal, Log log) throws IOException {
		// Only startRenewalThread sets these fields, so until it has run, and on Hadoop 3.x,
		// on-demand renewal does nothing.
		if (ugiKeytabPrincipalField == null || ugiKeytabFileField == null) {
			return;
		}

		if (principal == null || get(principal) == null || principal.getKeytabPath() == null) {
			return;
		}

		synchronized (UserGroupInformation.class) {
			Long lastRenewal = principalToLastRenewal.get(principal);
			if (lastRenewal == null) {
				return;
			}
			// Example: a principal last renewed 1,500,000 ms ago is past the 1,200,000 ms
			// threshold, so it is relogged and its time is reset; at 900,000 ms it is left alone.
			if (System.currentTimeMillis() - lastRenewal > 1200000l) { // 20 minutes
				renewToken(principal, log);
			}
		}
	}

	public static void startRenewalThread(org.apache.log4j.Logger logger) {
		startRenewalThread(getLog(logger), "mrhdfs");
	}

	public static void startRenewalThread(java.util.logging.Logger logger) {
		startRenewalThread(getLog(logger), "hive");
	}

	private static void startRenewalThread(final Log log, String name) {
		// Double-checked start: the volatile field gives an unlocked fast path, and the second
		// check under the lock on the principalToUGI map ensures only one renewal thread is
		// created, whichever logger type is passed first.
		if (tokenRenewalThread == null) {
			synchronized (principalToUGI) {
				if (tokenRenewalThread == null) {
					try {
						// If these lookups fail, both fields stay null: on-demand renewal is then
						// off, and the thread relogs without setting them.
						ugiKeytabPrincipalField = UserGroupInformation.class.getDeclaredField("keytabPrincipal");
						ugiKeytabPrincipalField.setAccessible(true);
						ugiKeytabFileField = UserGroupInformation.class.getDeclaredField("keytabFile");
						ugiKeytabFileField.setAccessible(true);

						log.trace("Found static UGI fields, assuming hadoop 2.x");
					} catch (NoSuchFieldException | SecurityException e) {
						log.trace("Could not found static UGI fields, assuming hadoop 3.x");
					}

					Thread t = new Thread() {
						@Override
						public void run() {
							// Renews every registered principal every 10 minutes, whatever its
							// age. A failed relogin is logged and the other principals and later
							// rounds still renew.
							while (!interrupted()) {
								try {
									sleep(600000l);// 10 mins
	
									synchronized (UserGroupInformation.class) {
										for (PrincipalWithCredentials principal : principalToUGI.keySet()) {
											log.trace("Renew Token for: " + principal);
											
											try {
												renewToken(principal, log);
											} catch (IOException e) {
												log.error("Error occured during secure relogin: " + e.getMessage());
											}
										}
									}
								} catch (InterruptedException e) {
									// interrupted
									return;
								}
							}
						}
					};
					log.trace("Token Renewal Thread start : " + Thread.currentThread().getStackTrace()[0].getClassName() + " " + t.getId());

					// A daemon thread does not keep the JVM alive. The thread stops when
					// interrupted, including during its sleep.
					t.setDaemon(true);
					t.setName("TokenRenewer " + t.getId() + " " + name);
					t.start();
					tokenRenewalThread = t;
				}
			}
		}
	}

	private static void renewToken(PrincipalWithCredentials principal, Log log) throws IOException {
		if (principal == null || principal.getKeytabPath() == null) {
			return;
		}
		
		// Callers only pass principals present in principalToUGI, so this lookup finds an entry.
		UserGroupInformation ugi = get(principal).getUgi();
		if (ugi == null) {
			return;
		}
		
		if (ugiKeytabPrincipalField != null && ugiKeytabFileField != null) {
			try {
				// The static fields are shared across the whole process, so they are pointed at
				// this principal's values before relogin; otherwise the relogin could use
				// whichever principal was set last.
				if (!principal.getPrincipal().equals(ugiKeytabPrincipalField.get(null))) {
					ugiKeytabPrincipalField.set(null, principal.getPrincipal());
				}
				if (!principal.getKeytabPath().equals(ugiKeytabFileField.get(null))) {
					ugiKeytabFileField.set(null, principal.getKeytabPath());
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				log.trace("UGI static fields are not null, but failed to set them. "
						+ "Most likely there are mixed hadoop 2.x and 3.x connections present in the process.");
			}
		}
		
		UserGroupInformation toRenew = ugi;
		// A proxy UGI has no keytab login of its own, so the real user behind it is relogged
		// instead.
		if (UserGroupInformation.AuthenticationMethod.PROXY == ugi.getAuthenticationMethod()) {
			toRenew = ugi.getRealUser();			
		}
		
		// checkTGTAndReloginFromKeytab logs in again only when its ticket needs it, but the
		// renewal time is recorded either way, which restarts the 20 minute wait.
		if (toRenew.isFromKeytab()) {
			toRenew.checkTGTAndReloginFromKeytab();
			registerRenewal(principal);
		}
	}

	private static Log getLog(org.apache.log4j.Logger logger) {
		return new Log() {
			@Override
			public void error(String message) {
				logger.error(message);
			}

			@Override
			public void trace(String message) {
				logger.trace(message);
			}
			
			@Override
			public void trace(String message, Throwable t) {
				logger.trace(message, t);
			}
		};
	}

	/**
	 * Maps error to SEVERE and both trace calls to FINEST.
	 */
	private static Log getLog(java.util.logging.Logger logger) {
		return new Log() {
			@Override
			public void error(String message) {
				logger.severe(message);
			}

			@Override
			public void trace(String message) {
				logger.finest(message);
			}

			@Override
			public void trace(String message, Throwable t) {
				logger.log(Level.FINEST, message, t);
			}
		};
	}

	/**
	 * Lets the registry log through either log4j or java.util.logging; the overloads of the public
	 * methods pick the adapter.
	 */
	private interface Log {
		void error(String message);

		void trace(String message);

		void trace(String message, Throwable t);
	}
}
