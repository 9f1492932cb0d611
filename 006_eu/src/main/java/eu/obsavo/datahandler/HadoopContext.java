package eu.obsavo.datahandler;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.solrevex.extension.remote.repository.remote.SolreVexServerConfiguration;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.exception.NotYetSupportedServiceException;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoConf;
import eu.obsavo.ObsavoTools;
import eu.obsavo.client.ObsavoProxyAppClient;
import eu.obsavo.client.rest.ObsavoProxyAppRestClient;
import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.editor.model.issues.FieldValidator;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.datahandler.hive.HiveConfiguration;
import eu.obsavo.datahandler.hive.HiveExecutionEngine;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.datahandler.mapreducehdfs.ClusterResources;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.HadoopContextActionFailedException;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.proxy.ProxyConnectionSearchService;
import eu.obsavo.spark.SparkHandler;
import eu.obsavo.tools.CommonUtils;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * This object contains all information about a connection
 * including password.
 */
public class HadoopContext implements AutoCloseable {

	private final ObsavoConnectionEntry connectionEntry;
	//Used to lock when accessing hadoopConfiguration
	private final Object getConfigurationLock = new Object();
	private final HiveHandler hiveHandler;
	private final MapReduceHDFSHandler mapReduceHDFSHandler;
	private final SparkHandler sparkHandler;
	private final UDFHandler udfHandler;
	private final HdfsUploadService hdfsUploadService;
	private final ObsavoProxyAppClient obsavoProxyAppClient;
	/**
	 * Volatile so that the double-checked locking in getHadoopConfiguration() publishes a fully
	 * built map.
	 */
	private volatile ConfigurationMapBuilder.ConfigurationMap hadoopConfiguration;
	private volatile HiveConfiguration hiveConfiguration;
	//if null, it is not fetched yet, if empty, then it is fetched, and no dynamic settings were necessary
	private volatile Map<String, String> dynamicSettings = null;
	private Map<String, String> additionalHadoopInfos = new HashMap<>();
	//Used to lock when fetching dynamic parameters
	private final Object fetchDynamicLock = new Object();
	private final String hiveServerAddress;
	private final String impersonatedUser;
	private String processNameForDebug = null;
	private Thread autoCleaningThread = null;

	//Threads can do operations on the same HadoopContext object, which needs to be blocking
	private volatile ClusterResources clusterResources;
	// lock for clusterResources
	private final Object clusterResourcesLock = new Object();


	/**
	 * Passes a null operator, so determineImpersonatedUser fails inside a job container when
	 * impersonation is enabled.
	 */
	public HadoopContext(ObsavoConnectionEntry connectionEntry) throws InvalidConnectionException {
		this(connectionEntry, (Operator) null);
	}

	/**
	 * Initializes (currently only the impersonated username) the HadoopContext from the provided {@code connectionEntry} according to the logged in user
	 * and any configured override of user (if any).
	 * Will fail to infer {@code impersonatedUser} if {@code op} is missing and is running on JC instance.
	 *
	 * @param op called on this operator (used only on JC, otherwise it can be {@code null}) if not {@code null}
	 * @throws InvalidConnectionException if there were error/validation problems based on {@code connectionEntry}
	 * @see #HadoopContext(ObsavoConnectionEntry)
	 */
	public HadoopContext(final ObsavoConnectionEntry connectionEntry, Operator op) throws InvalidConnectionException {
		// The debug process name is set after the delegated constructor returns. It takes effect
		// only if getHadoopConfiguration() has not cached the configuration yet.
		this(connectionEntry, determineImpersonatedUser(connectionEntry, op));

		if (ObsavoTools.isTestDebugModeEnabled()) {
			setProcessNameForDebug(ObsavoTools.getProcessName(op));
		}
	}

	/**
	 * @param connectionEntry
	 * 		ObsavoConnection configuration
	 * @param op
	 * 		The operator invoking calculation of impersonated user
	 * @return {@code null} iff {@link ObsavoConnectionEntry#isUseImpersonation()} is <code>false</code>;
	 *    Otherwise if running in RM/RM Server: impersonated users if present; otherwise the configured impersonated user from the config ({@code connectionEntry.getLocalTestImpersonatedUser()})
	 */
	public static String determineImpersonatedUser(ObsavoConnectionEntry connectionEntry, Operator op) {
		String impersonatedUser;
		Logger logger = LogService.getRoot();
		// Without impersonation the result is always null, whatever the runtime environment.
		if (connectionEntry.isUseImpersonation()) {
			if (ObsavoTools.isRunningInsideJobContainer()) {
				// Inside a job container the user is the subject of the server JWT. It is reached
				// through the process's repository, so an operator is required.
				if (op == null) {
					throw new IllegalStateException("Only an operator can instantiate HadoopContexts on JC/RTSA normally as part of running a process. Illegal state reached, please report.");
				}
				try {
					Repository repo = op.getProcess().getRepositoryLocation().getRepository();
					logger.fine("Repository found based on operator of the process: " + repo);
					if (!(repo instanceof VersionedServerRepository)) {
						throw new IllegalStateException("JC has to provide a VersionedServerRepository but got instead: " + repo.getClass().getCanonicalName());
					}
					SolreVexServerConfiguration serverConfig = ((VersionedServerRepository)repo).getRMServerConfiguration();
					BaseServerClient client = RMServerClientProvider.INSTANCE.getClient(serverConfig);
					logger.fine("ServerClient found based on repository: " + client);
					impersonatedUser = client.getJwtClaim().getSub();
				} catch (RepositoryException e) {
					throw new IllegalStateException("Repository must exists as we loaded the process from it", e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} else if (ObsavoTools.isRunningInsideScoringAgent()) {
				throw new NotYetSupportedServiceException("RTSA doesn't support impersonation");
			} else {
				// Outside job container and scoring agent, an empty local test user counts as no
				// impersonation.
				impersonatedUser = !Strings.isNullOrEmpty(connectionEntry.getLocalTestImpersonatedUser()) ? connectionEntry.getLocalTestImpersonatedUser() : null;
			}
			logger.info("Impersonated user to use in HadoopSecurity: " + impersonatedUser);
		} else {
			impersonatedUser = null;
		}
		return impersonatedUser;
	}

	/**
	 * This constructs a HadoopContext based on the attributes of connectionEntry
	 * @param connectionEntry must not be null
	 * @param impersonatedUser a String of impersonated user name; only non-null iff {@link ObsavoConnectionEntry#isUseImpersonation()} is <code>true</code>
	 * @throws InvalidConnectionException iff their was an error/validation error based on {@code connectionEntry}
	 */
	public HadoopContext(ObsavoConnectionEntry connectionEntry, String impersonatedUser) throws InvalidConnectionException {
		// create a Obsavo Proxy client with configured parameters
		this(connectionEntry, impersonatedUser, new ObsavoProxyAppRestClient(
				connectionEntry.getProxyAppServer(), connectionEntry.getAdvancedObsavoProxyParameters()));
	}

	/**
	 * This constructs a HadoopContext based on the attributes of connectionEntry
	 * @param connectionEntry must not be null
	 * @param impersonatedUser a String of impersonated user name; only non-null iff {@link ObsavoConnectionEntry#isUseImpersonation()} is <code>true</code>
	 * @throws InvalidConnectionException iff their was an error/validation error based on {@code connectionEntry}
	 */
	public HadoopContext(ObsavoConnectionEntry connectionEntry, String impersonatedUser, ObsavoProxyAppClient obsavoProxyAppClient) throws InvalidConnectionException {

		this.connectionEntry = connectionEntry;
		// Validation runs before any handler is built, so an invalid entry never gets handlers
		// attached.
		FieldValidator.validateEntryForErrors(connectionEntry);
		hiveServerAddress = connectionEntry.getHiveServerHostAndPort();

		// Handlers receive this before obsavoProxyAppClient and impersonatedUser are assigned, so
		// their constructors see those fields as null.
		hiveHandler = new HiveHandler(this);
		mapReduceHDFSHandler = new MapReduceHDFSHandler(this);
		this.obsavoProxyAppClient = obsavoProxyAppClient;
		sparkHandler = new SparkHandler(this, this.obsavoProxyAppClient);
		udfHandler = new UDFHandler(this);
		hdfsUploadService = new HdfsUploadService(mapReduceHDFSHandler);
		this.impersonatedUser = impersonatedUser;

		// Applied only when this advanced setting exists and is enabled. A disabled entry leaves
		// the current token service behaviour unchanged.
		KeyValueEnableElement useIpSetting = connectionEntry.getAdvancedHadoopSettings().get("hadoop.security.token.service.use_ip");
		if (useIpSetting != null && useIpSetting.enabled) {
			boolean useIp = Boolean.parseBoolean(useIpSetting.value);
			CommonUtils.setUseIpForTokenService(this.getClass().getClassLoader(), useIp);
		}
	}

	/**
	 * A context for a connection to HDFS only (see {@link HdfsHadoopContext}): the entry is not
	 * validated for the Hive, YARN and Spark settings such a connection lacks, and only the HDFS
	 * handler and the upload service are created.
	 */
	protected HadoopContext(ObsavoConnectionEntry connectionEntry, boolean hdfsOnly) throws InvalidConnectionException {
		this.connectionEntry = connectionEntry;
		if (!hdfsOnly) {
			FieldValidator.validateEntryForErrors(connectionEntry);
		}
		hiveServerAddress = hdfsOnly ? null : connectionEntry.getHiveServerHostAndPort();
		hiveHandler = hdfsOnly ? null : new HiveHandler(this);
		mapReduceHDFSHandler = new MapReduceHDFSHandler(this);
		obsavoProxyAppClient = hdfsOnly ? null
				: new ObsavoProxyAppRestClient(connectionEntry.getProxyAppServer(), connectionEntry.getAdvancedObsavoProxyParameters());
		sparkHandler = hdfsOnly ? null : new SparkHandler(this, obsavoProxyAppClient);
		udfHandler = hdfsOnly ? null : new UDFHandler(this);
		hdfsUploadService = new HdfsUploadService(mapReduceHDFSHandler);
		impersonatedUser = null;
	}

	/**
	 * Starts (or takes another reference on) the local proxy channel of this connection; without
	 * the Obsavo Proxy a handle that does nothing. Close the handle when done.
	 */
	public ObsavoProxyChannel.ProxyHandle startProxyChannel() throws ConnectionException {
		try {
			if (!connectionEntry.shouldUseObsavoProxyCheckServer()) {
				return ObsavoProxyChannel.NO_OP_CHANNEL.start();
			}
			return ObsavoProxyChannel.getChannel(connectionEntry).start();
		} catch (IOException | RuntimeException e) {
			throw new ConnectionException(this, ConnectionException.ErrorType.OBSAVO_PROXY_CHANNEL, e);
		}
	}

	public ObsavoConnectionEntry getConnectionEntry() {
		return connectionEntry;
	}

	public HiveHandler getHiveHandler() {
		return hiveHandler;
	}

	public MapReduceHDFSHandler getMapReduceHDFSHandler() {
		return mapReduceHDFSHandler;
	}

	public SparkHandler getSparkHandler() {
		return sparkHandler;
	}

	public ObsavoProxyAppClient getObsavoProxyAppClient() {
		return obsavoProxyAppClient;
	}

	public UDFHandler getUDFHandler() {
		return udfHandler;
	}

	public HdfsUploadService getUploadService() {
		return hdfsUploadService;
	}

	public ConfigurationMapBuilder.ConfigurationMap getHadoopConfiguration() throws ConnectionException {
		if (hadoopConfiguration == null) {
			synchronized (getConfigurationLock) {
				if (hadoopConfiguration == null) {
					ConfigurationMapBuilder.ConfigurationMap newConfiguration = connectionEntry.getConfiguration();
					// The fetched dynamic settings overwrite values from the connection entry. The
					// debug process name is set last, so it overrides both. The result is cached
					// for the lifetime of this context.
					fetchDynamicHadoopSettings().entrySet().forEach(e -> newConfiguration.set(e.getKey(), e.getValue()));
					if (ObsavoTools.isTestDebugModeEnabled() && processNameForDebug != null) {
						newConfiguration.set("obsavo.testing.process.name", processNameForDebug);
					}
					hadoopConfiguration = newConfiguration;

				}
			}
		}
		return hadoopConfiguration;
	}

	/**
	 * Similar to {@link #getHadoopConfiguration()} but only return a subset of it, limited to the keys in {@code keys}
	 * @param keys none{@code null} keys we are interested in; if {@code null}, then we will return an empty set
	 * @return the matching subset for the number of {@code keys} in HadoopConfiguration
	 * @throws ConnectionException if fetching of the configuration from Hive table fails
	 */
	public Map<String, String> getHadoopConfigurationAsMap(Collection<String> keys) throws ConnectionException {
		// A null key collection gives an empty map. Requested keys that are missing from the
		// configuration are simply absent from the result.
		if (keys == null) {
			return Collections.emptyMap();
		}
		return getHadoopConfiguration().entrySet().stream()
				.filter(e -> keys.contains(e.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Fetches the dynamic Hadoop settings and caches them on the first call
	 * @return Map which contains additional (not explicitly set) Hadoop relevant values upon creating the connection
	 * @throws ConnectionException Connection settings fetch was unsuccessful
	 */
	public Map<String, String> fetchDynamicHadoopSettings() throws ConnectionException {
		return fetchDynamicHadoopSettings(LogService.getRoot());
	}

	/**
	 * Fetches the dynamic Hadoop settings and caches them on the first call
	 * @return Map which contains additional (not explicitly set) Hadoop relevant values upon creating the connection
	 * @throws ConnectionException Connection settings fetch was unsuccessful
	 */
	public Map<String, String> fetchDynamicHadoopSettings(final Logger logger) throws ConnectionException {

		Map<String, String> advancedHadoopSettings = connectionEntry.getAdvancedHadoopSettings().getEnabledKeyValueMap();
		Map<String, String> advancedHiveSettings = connectionEntry.getAdvancedHiveSettings().getEnabledKeyValueMap();


		// Double-checked locking on the volatile field. If any required fetch throws,
		// dynamicSettings stays null and the next call fetches again, so a failed fetch is never
		// cached.
		if (dynamicSettings == null) {

			synchronized (fetchDynamicLock) {
				if (dynamicSettings == null) {
					Map<String, String> settings = new LinkedHashMap<>();

					boolean first = true;

					for (String[] targetKeyValuePair : connectionEntry.getRequiredDynamicSettings()) {
						String targetKey = targetKeyValuePair[0];
						String value = targetKeyValuePair[1];
						boolean required = Boolean.valueOf(targetKeyValuePair[2]);

						String targetKeyToCheck = targetKeyValuePair[0];
						// A "system:" prefix is stripped only for this lookup. The prefixed
						// targetKey is still what is sent to retrievePropertyValue, and it is
						// stripped again before storing.
						if (targetKeyToCheck.startsWith("system:")) {
							targetKeyToCheck = targetKeyToCheck.substring("system:".length());
						}

						boolean alreadyContains;
						// Keys starting with "hive." are checked against the advanced Hive
						// settings and all others against the advanced Hadoop settings. A key the
						// user already set is skipped entirely, so user values always win over
						// fetched ones.
						if (targetKeyToCheck.startsWith("hive.")) {
							alreadyContains = advancedHiveSettings.containsKey(targetKeyToCheck);
						} else {
							alreadyContains = advancedHadoopSettings.containsKey(targetKeyToCheck);
						}
						if (!alreadyContains) {
							// A null or empty default value means the value has to come from the
							// cluster. A non-empty value is stored as it is, with no remote call.
							if (value == null || value.isEmpty()) {
								try {
									if (first) {
										logger.fine("Retrieving required configuration properties...");
										first = false;
									}
									value = hiveHandler.retrievePropertyValue(targetKey);
								} catch (UserError e) {
									logger.fine("Could not fetch property " + targetKey);
									// UserError code 1019 is reported as HIVE_TIMEOUT. Every other
									// UserError becomes REQ_SETTING, which aborts the whole fetch.
									if (e.getCode() == 1019) {
										throw new ConnectionException(this, ConnectionException.ErrorType.HIVE_TIMEOUT);
									} else {
										throw new ConnectionException(this, ConnectionException.ErrorType.REQ_SETTING);
									}
								} catch (ConnectionException e) {
									logger.fine("Could not fetch property " + targetKey);
									throw e;
								} catch (OperatorException e) {
									logger.fine("Could not fetch property " + targetKey);
									throw new ConnectionException(this, ConnectionException.ErrorType.REQ_SETTING, e);
								}
								// The property is missing remotely. Required properties abort the
								// fetch; optional ones are left out of the map rather than stored
								// as null.
								if (value == null) {
									logger.fine("Could not fetch property " + targetKey);
									if (required) {
										throw new ConnectionException(this, ConnectionException.ErrorType.REQ_SETTING);
									}
									continue;
								}
								logger.fine("Successfully fetched property: " + targetKey);
								value = connectionEntry.modifyFetchedValueInSpecialCases(logger, targetKey, value);
							}
							if (targetKey.startsWith("system:")) {
								targetKey = targetKey.substring("system:".length());
							}
							// Keys are trimmed but values are not. The LinkedHashMap keeps the
							// order of getRequiredDynamicSettings(), which is also the order they
							// are applied in getHadoopConfiguration().
							settings.put(targetKey.trim(), value);
						}
					}

					// Informational properties never fail the fetch. For Impala they come only
					// from the advanced Hadoop settings, with no remote call. A null value is
					// still recorded.
					for (String key : connectionEntry.getDynamicInfoProperties()) {
						String value = null;
						if (connectionEntry.getHiveVersion().isImpala()) {
							value = advancedHadoopSettings.get(key);
							if (value == null) {
								logger.finer("Undefined non-mandatory Hadoop property: " + key);
							}
						} else {
							try {
								value = hiveHandler.retrievePropertyValue(key);
							} catch (OperatorException e) {
								logger.finer("Could not fetch property " + key);
							}
						}
						setAdditionalDynamicInfo(key, value);
					}

					Map<String, String> userSettings = new HashMap<>(advancedHadoopSettings);
					userSettings.putAll(advancedHiveSettings);
					// Logs only. It compares the user's Hadoop and Hive settings against the
					// properties cached by the remote fetches above. When a key is in both maps,
					// the Hive value wins.
					logPropertyDifferences(userSettings, hiveHandler.getPropertyListCache(), logger, Level.FINE, "The specified local value of {0} ({1}) differs from remote value ({2}).");

					// dynamicSettings must be published before the Hive configuration flag is
					// updated: isExecutionEngineOverwriteNeeded() returns false while
					// dynamicSettings is still null, so the override would never be switched on.
					dynamicSettings = settings;
					getHiveConfiguration().setExecutionEngineOverrideNeeded(isExecutionEngineOverwriteNeeded());
					if (isExecutionEngineOverwriteNeeded()) {
						logger.fine("Default Hive execution engine is changed from TEZ to MR.");
					}
				}
			}

		}

		return dynamicSettings;

	}

	/**
	 * Builds a Krb5LoginModule entry that logs in from the keytab only, without using or prompting
	 * for a ticket cache. The entry name is ignored, so every lookup gets this entry. Map.of
	 * rejects null values, so the principal and keytab path must both be non-null.
	 */
	private static class ObsavoSNEGOLoginModuleConfiguration extends Configuration {
		private final String principal;
		private final String keytabPath;

		public ObsavoSNEGOLoginModuleConfiguration(String principal, String keytabPath) {
			this.principal = principal;
			this.keytabPath = keytabPath;
		}

		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
			Map<String, Object> options = Map.of("useTicketCache", "false", "debug", "true",
					"useKeyTab", "true",
					"principal", principal,
					"keyTab", keytabPath,
					"doNotPrompt", "true"
			);

			return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
					options)
			};
		}
	}

	/**
	 * Wraps the given runnable around security settings with current user
	 *
	 * @param runnable what to run in as current user
	 * @param <T>      return type of Runnable
	 * @return the Runnable's return value
	 * @throws HadoopContextActionFailedException on various kinds of error: failed login, failed run or security related error etc.
	 */
	public <T> T doAs(PrivilegedExceptionAction<T> runnable) throws HadoopContextActionFailedException {
		if (connectionEntry.isSecurityEnabled()) {
			LoginContext loginContext = null;

			try {
				// A fresh keytab login happens on every call and is logged out in the finally
				// block, so no Kerberos subject outlives the action.
				loginContext = new LoginContext("ObsavoSparkSubmitSPNEGOLoginModule", null, null, new ObsavoSNEGOLoginModuleConfiguration(
						connectionEntry.getClientPrincipal(),
						connectionEntry.getKeytabFile()));
				loginContext.login();

				Subject subject = loginContext.getSubject();
				return Subject.doAs(subject, runnable);
			} catch (LoginException e) {
				throw new HadoopContextActionFailedException("SPNEGO Login error", e);
			} catch (PrivilegedActionException e) {
				// The action's own exception is unwrapped from PrivilegedActionException, so
				// callers see the real cause.
				throw new HadoopContextActionFailedException("Spark submit failed", e.getCause());
			} finally {
				if (loginContext != null) {
					try {
						loginContext.logout();
					} catch (LoginException e) {
						//java.security.AccessControlException: access denied ("javax.security.auth.PrivateCredentialPermission" "javax.security.auth.kerberos.KerberosTicket" "destroy")
						LogService.getRoot().log(Level.WARNING, "Could not logout after SPNEGO request");
					}
				}
			}
		} else {
			// Without security the action runs directly, and any exception, checked or unchecked,
			// is wrapped the same way.
			try {
				return runnable.run();
			} catch (Exception e) {
				throw new HadoopContextActionFailedException("Non-kerberos spark submit failed", e);
			}
		}


	}



	public String getAdditionalHadoopInfo(String key) {
		return additionalHadoopInfos.get(key);
	}


	public void setAdditionalDynamicInfo(String key, String value) {
		additionalHadoopInfos.put(key, value);
	}


	/**
	 * This method is used to display the relevant parameters of the Hadoop connection
	 *
	 * @return every property which was required
	 */
	public List<String[]> getRequiredDynamicSettingsForLogging() {
		List<String[]> res = connectionEntry.getRequiredDynamicSettings();
		for (int i = 0; i < res.size(); i++) {
			// Advanced Hadoop settings come before the fetched dynamic ones, and the first match
			// wins, so user-set values are shown. Before any fetch, only the advanced settings are
			// searched.
			Iterable<Map.Entry<String, String>> entryIterator = dynamicSettings == null ?
					connectionEntry.getAdvancedHadoopSettings().getEnabledKeyValueMap().entrySet() :
					Iterables.concat(connectionEntry.getAdvancedHadoopSettings().getEnabledKeyValueMap().entrySet(), dynamicSettings.entrySet());
			for (Map.Entry<String, String> entry : entryIterator) {
				String resElementToCheck = res.get(i)[0];
				if (resElementToCheck.startsWith("system:")) {
					resElementToCheck = resElementToCheck.substring("system:".length());
				}
				// Matching trims both keys, ignores case and ignores a "system:" prefix on the
				// required key.
				if (entry.getKey().trim().equalsIgnoreCase(resElementToCheck.trim())) {
					// Writes the value into the arrays returned by the connection entry's
					// getRequiredDynamicSettings(), instead of into a new list.
					res.get(i)[1] = entry.getValue();
					break;
				}
			}
			// Unresolved values become "" so the logged list never contains null.
			if (res.get(i)[1] == null) {
				res.get(i)[1] = "";
			}
		}
		return res;
	}

	/**
	 * Dumps all properties in {@code remoteProps} compared to {@code localProps} that be matched to keys only
	 * and having different values than the local ones.
	 * @param localProps the master set of properties we get the keys from to compare to {@code remoteProps}
	 *                   Must be not {@code null} to guarantee any logging
	 * @param remoteProps the properties to be compared to {@code localProps}
	 *                    Must be not {@code null} to guarantee any logging
	 * @param messageFormat a {@link java.text.MessageFormat} to print each prop name, local value, remote value if its
	 *                      mismatched that will be logged on the {@code level}
	 * @param log the logger to play with
	 * @param level the level to log with in case there are mismatched properties
	 */
	public static void logPropertyDifferences(Map<String, String> localProps, Map<String, String> remoteProps, Logger log, Level level, String messageFormat) {
		// Nothing is logged if either map is null or empty. A null logger falls back to the root
		// logger.
		if (localProps == null || localProps.isEmpty() || remoteProps == null || remoteProps.isEmpty()) {
			return;
		}
		Logger logger = log;
		if (logger == null) {
			logger = LogService.getRoot();
		}
		for (Map.Entry<String, String> comparedProp : localProps.entrySet()) {
			String remoteValue = remoteProps.get(comparedProp.getKey());
			// Only keys present on both sides with different values are logged. Local keys missing
			// remotely are ignored.
			if (remoteValue != null && !remoteValue.equals(comparedProp.getValue())) {
				logger.log(level, messageFormat, new Object[]{comparedProp.getKey(), comparedProp.getValue(), remoteValue});
			}
		}
	}


	/**
	 * Returns the host name of the MapReduce job history server
	 *
	 * @return The hostname of the job history server or {@code null}, if none present
	 * @throws ConnectionException if fetching of Hadoop properties fails
	 */
	public String getJobHistoryServerHost() throws ConnectionException {
		ConfigurationMapBuilder.ConfigurationMap configuration = getHadoopConfiguration();
		String jobHistoryServerAddress = configuration.get("mapreduce.jobhistory.address", null);
		// "jh:10020" gives host "jh". A value without a colon is returned whole.
		return jobHistoryServerAddress == null ? null : jobHistoryServerAddress.split(":")[0];
	}

	/**
	 * Returns the port of the MapReduce job history server
	 *
	 * @return The port of the job history server or {@code null}, if none present of not valid (not a number)
	 * @throws ConnectionException if fetching of Hadoop properties fails
	 */
	public Integer getJobHistoryServerPort() throws ConnectionException {
		String jobHistoryServerAddress = getHadoopConfiguration().get("mapreduce.jobhistory.address", null);
		try {
			// "jh:10020" gives 10020. "jh" and "jh:abc" both give null rather than throwing.
			return jobHistoryServerAddress == null ? null : (jobHistoryServerAddress.contains(":") ? Integer.valueOf(jobHistoryServerAddress.split(":")[1]) : null);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the Socks export info if the connection is using SOCKS
	 *
	 * @return the export address in {@code host:port} format or null if it is not using SOCKS or couldn't be inferred, or explicitly none set
	 */
	public String getSocksProxyAddress() throws ConnectionException {
		ConfigurationMapBuilder.ConfigurationMap conf = getHadoopConfiguration();
		// SOCKS counts as in use if it is the default socket factory or if
		// obsavo.proxy.maskStdSocks is set. Even then, the result is null when hadoop.socks.server
		// is not configured.
		if (conf.get("hadoop.rpc.socket.factory.class.default", "").equals("org.apache.hadoop.net.SocksSocketFactory") || conf.getBoolean("obsavo.proxy.maskStdSocks", false)) {
			return conf.get("hadoop.socks.server", null);
		}

		return null;
	}

	public String getDfsUserHomeDirPrefix() throws ConnectionException {
		return getHadoopConfiguration().get("dfs.user.home.dir.prefix");
	}

	public boolean isExecutionEngineOverwriteNeeded() {

		// An engine set by the user is never overridden.
		if (connectionEntry.advancedHiveSettingsContainsKey("hive.execution.engine")) {
			return false;
		}

		//dynamicSettings can be null at this point if we start with the connection test and want to change the execution engine
		if (dynamicSettings == null) {
			return false;
		}

		String executionEngineDynamic = dynamicSettings.get("hive.execution.engine");
		if (executionEngineDynamic == null || !HiveExecutionEngine.TEZ.getName().equals(executionEngineDynamic.trim())) {
			return false;
		}

		//okay, TEZ is the default, now check if this version has a problem with TEZ
		String hdpVersionDynamic = dynamicSettings.get("hdp.version");
		String hdpVersionAdvanced = connectionEntry.getAdvancedHadoopSettings().getEnabledValueOrNull("hdp.version");
		// An hdp.version set in the advanced settings takes precedence over the fetched one. The
		// override applies only when the default engine is TEZ and that version is in
		// ObsavoConf.OVERRIDE_TEZ_VERSIONS.
		if (hdpVersionAdvanced == null) {
			return Arrays.asList(ObsavoConf.OVERRIDE_TEZ_VERSIONS).contains(hdpVersionDynamic);
		}
		return Arrays.asList(ObsavoConf.OVERRIDE_TEZ_VERSIONS).contains(hdpVersionAdvanced);
	}


	/**
	 * Returns the current Hive execution engine, if there's only a Hive connection
	 *
	 * @return value of hive.execution.engine, if not Impala
	 */
	public HiveExecutionEngine getHiveExecutionEngine() {
		// Impala has no Hive execution engine, so null is returned. Otherwise the order is:
		// advanced setting, then the fetched value, then MR.
		if (!connectionEntry.getHiveVersion().isImpala()) {
			String advValue = connectionEntry.getAdvancedHiveSettings().getEnabledValueOrNull("hive.execution.engine");
			if (advValue != null) {
				return HiveExecutionEngine.getFromName(advValue.trim());
			} else if (dynamicSettings == null) {
				//If hive execution engine is not set in advanced settings, and the dynamic settings are not yet loaded, then the default value (MR) should be returned.
				return HiveExecutionEngine.MR;
			} else {
				String dynValue = dynamicSettings.get("hive.execution.engine");
				if (dynValue != null) {
					return HiveExecutionEngine.getFromName(dynValue.trim());
				} else {
					//If neither Advanced settings nor the Dynamic settings has anything for Hive execution engine, then the default value (MR) should be returned.
					return HiveExecutionEngine.MR;
				}
			}
		}
		return null;
	}

	public String getHiveServerAddress() {
		return hiveServerAddress;
	}


	/**
	 * Prints Address information as HTML
	 *
	 * @return HTML formatted output
	 */
	public String getHTMLDetails() {
		// These are filled only by fetchDynamicHadoopSettings. Until then the links fall back to
		// the master or NameNode/ResourceManager host, with ports 50070 and 8088, and are labelled
		// "Default monitoring".
		String rm = additionalHadoopInfos.get("yarn.resourcemanager.webapp.address");
		String nn = additionalHadoopInfos.get("dfs.namenode.http-address");

		if (connectionEntry.isSingleMasterConfiguration()) {
			return "<table>" +
					"<tr><td>Master Address:</td><td>" + connectionEntry.getMasterAddress() + "</td></tr>" +
					"<tr><td>Hadoop Version:</td><td>" + connectionEntry.getHadoopVersion() + "</td></tr>" +
					"</table><br/> " + ((nn != null && rm != null) ? "Monitoring " : "Default monitoring ") + "pages (open up a browser window):<br/>" +
					"<table>" +
					"<tr><td><a href=" + "\"http://" + (nn == null ? connectionEntry.getMasterAddress() + ":50070" : nn) + "\">Namenode</a></td></tr>" +
					"<tr><td><a href=" + "\"http://" + (rm == null ? connectionEntry.getMasterAddress() + ":8088" : rm) + "\">Resource Manager</a></td></tr>" +
					"</table>";
		} else {

			return "<table>" +
					"<tr><td>Hive Server Address:</td><td>" + connectionEntry.getHiveAddress() + "</td></tr>" +
					"<tr><td>Namenode Address</td><td>" + connectionEntry.getNameNodeAddress() + "</td></tr>" +
					"<tr><td>Resource Manager Address:</td><td>" + connectionEntry.getJobTrackerAddress() + "</td></tr>" +
					"<tr><td>JobHistoryServer Address:</td><td>" + connectionEntry.getJobHistoryServerAddress() + "</td></tr>" +
					"<tr><td>Hadoop Version:</td><td>" + connectionEntry.getHadoopVersion() + "</td></tr>" +
					"</table><br/> " + ((nn != null && rm != null) ? "Monitoring " : "Default monitoring ") + "pages (open up a browser window):<br/>" +
					"<table>" +
					"<tr><td><a href=" + "\"http://" + (nn == null ? connectionEntry.getNameNodeAddress() + ":50070" : nn) + "\">Namenode</a></td></tr>" +
					"<tr><td><a href=" + "\"http://" + (rm == null ? connectionEntry.getJobTrackerAddress() + ":8088" : rm) + "\">Resource Manager</a></td></tr>" +
					"</table>";
		}
	}

	public void close() {
	}


	public String getImpersonatedUser() {
		return impersonatedUser;
	}

	/**
	 * -1 until an estimate has been made.
	 */
	private int estimatedPoolSize =-1;

	public int estimatePoolSize() throws ConnectionException, IOException {
		HiveExecutionEngine engine = getHiveExecutionEngine();
		// For engines other than SPARK and TEZ, only a warning is logged, and the previous
		// estimate (initially -1) is returned unchanged.
		switch (engine) {
			case SPARK:
				estimatedPoolSize = estimateHiveOnSparkPoolSize();
				break;
			case TEZ:
				estimatedPoolSize = estimateHiveOnTezPoolSize();
				break;
			default:
				LogService.getRoot().warning("Pool size estimation was called for execution engine " + engine);
				break;
		}
		return estimatedPoolSize;
	}

	private int estimateHiveOnSparkPoolSize() throws ConnectionException, IOException {
		int estimate = 1;
		ConfigurationMapBuilder.ConfigurationMap configuration = getHadoopConfiguration();

		final long MB = 1024 * 1024;

		long totalMemory;
		int totalCores;

		// The cluster report is fetched once and shared by both estimators.
		// updateClusterResources() clears it to force a fresh report.
		synchronized (clusterResourcesLock) {
			if (clusterResources == null) {
				clusterResources = mapReduceHDFSHandler.getClusterResources();
			}
			totalMemory = clusterResources.getTotalMemoryMB() * MB;
			totalCores = clusterResources.getTotalCores();
		}

		// Overhead is the larger of 10% of the memory and 384 MB. For 1 GB that gives 384 MB; for
		// 8 GB it gives about 819 MB. An explicit memoryOverhead setting replaces it.
		Function<Long, Long> overhead = v -> Math.max((long) (0.1 * v), 384L * MB);

		//TODO refactor this with the connection test, put them in a common place
		boolean dynamic = configuration.getBoolean("spark.dynamicAllocation.enabled", false);
		long driverMemory = configuration.getMemoryAsBytes("spark.driver.memory", 1024L * 1024 * 1024);
		long driverMemoryOverhead = configuration.getLong("spark.yarn.driver.memoryOverhead", overhead.apply(driverMemory) / MB) * MB;
		long executorMemory = configuration.getMemoryAsBytes("spark.executor.memory", 1024L * 1024 * 1024);
		long executorMemoryOverhead = configuration.getLong("spark.yarn.executor.memoryOverhead", overhead.apply(executorMemory) / MB) * MB;
		long yarnMaxMemory = configuration.getLong("yarn.scheduler.maximum-allocation-mb", 8192L) * MB;
		long yarnMinMemory = configuration.getLong("yarn.scheduler.minimum-allocation-mb", 1024L) * MB;
		int initialExecutors = configuration.getInt("spark.dynamicAllocation.initialExecutors", 1);
		int executorInstances = configuration.getInt("spark.executor.instances", 2);
		int driverCores = configuration.getInt("spark.driver.cores", 1);
		int executorCores = configuration.getInt("spark.executor.cores", 1);
		int yarnMaxCores = configuration.getInt("yarn.scheduler.maximum-allocation-vcores", 32);
		int yarnMinCores = configuration.getInt("yarn.scheduler.minimum-allocation-vcores", 1);
		// With dynamic allocation, the larger of initialExecutors and executor.instances is used,
		// so the estimate never assumes fewer than the static count.
		int executors = dynamic ? Math.max(initialExecutors, executorInstances) : executorInstances;

		// Each container is clamped into the YARN [min, max] allocation. With the defaults, driver
		// and executors each take 1024 + 384 = 1408 MB, so one session needs 1408 + 2 * 1408 =
		// 4224 MB. A 64 GB cluster gives 65536 / 4224 = 15.5. With 16 cores and 1 + 2 * 1 cores
		// per session, the core bound is 5.3.
		double memoryEstimation = (double) totalMemory / (
				Math.max(Math.min(driverMemory + driverMemoryOverhead, yarnMaxMemory), yarnMinMemory)
						+ executors * Math.max(Math.min(executorMemory + executorMemoryOverhead, yarnMaxMemory), yarnMinMemory));
		double coreEstimation = (double) totalCores / (
				Math.max(Math.min(driverCores, yarnMaxCores), yarnMinCores)
						+ executors * Math.max(Math.min(executorCores, yarnMaxCores), yarnMinCores));
		// Bounded by whichever resource runs out first, and never below 1. The example above gives
		// 5.
		estimate = Math.max(1, (int) Math.min(Math.floor(memoryEstimation), Math.floor(coreEstimation)));
		LogService.getRoot().fine("Estimated container pool (Spark) size for " + getConnectionEntry().getHiveServerHostAndPort() + " is " + estimate);
		return estimate;
	}

	private int estimateHiveOnTezPoolSize() throws ConnectionException, IOException {
		int estimate = 1;
		ConfigurationMapBuilder.ConfigurationMap configuration = getHadoopConfiguration();

		final long MB = 1024 * 1024;

		long totalMemory;
		int totalCores;

		synchronized (clusterResourcesLock) {
			if (clusterResources == null) {
				clusterResources = mapReduceHDFSHandler.getClusterResources();
			}
			totalMemory = clusterResources.getTotalMemoryMB() * MB;
			totalCores = clusterResources.getTotalCores();
		}

		int yarnMaxMemory = configuration.getInt("yarn.scheduler.maximum-allocation-mb", 8192);
		int yarnMinMemory = configuration.getInt("yarn.scheduler.minimum-allocation-mb", 1024);
		int yarnMaxCores = configuration.getInt("yarn.scheduler.maximum-allocation-vcores", 32);
		int yarnMinCores = configuration.getInt("yarn.scheduler.minimum-allocation-vcores", 1);
		int hiveTezCores = configuration.getInt("hive.tez.cpu.vcores", -1);

		if (hiveTezCores == -1) {
			hiveTezCores = configuration.getInt("mapreduce.map.cpu.vcores", 1);
		}

		int hiveTezMemory = configuration.getInt("hive.tez.container.size", -1);
		if (hiveTezMemory == -1) {
			hiveTezMemory = configuration.getInt("mapreduce.map.memory.mb", 1024);
		}


		int amCores = configuration.getInt("tez.am.resource.cpu.vcores", 1);
		int amMemory = configuration.getInt("tez.am.resource.memory.mb", 1536);

		boolean preWarm = configuration.getBoolean("hive.prewarm.enabled", false);
		int preWarmContainers = configuration.getInt("hive.prewarm.numcontainers", 10);

		// Rounds memory up to a whole multiple of the YARN minimum allocation, then caps it at the
		// maximum. With min 1024 and max 8192: 1500 -> 2048, 1024 -> 1024, 9000 -> 8192.
		Function<Integer, Integer> respectYarnMemory = m ->
				Math.min(Math.max((m / yarnMinMemory + (m % yarnMinMemory > 0 ? 1 : 0)) * yarnMinMemory, yarnMinMemory), yarnMaxMemory);
		Function<Integer, Integer> respectYarnCores = m ->
				Math.min(Math.max(m, yarnMinCores), yarnMaxCores);
		hiveTezMemory = respectYarnMemory.apply(hiveTezMemory);
		hiveTezCores = respectYarnCores.apply(hiveTezCores);
		// When prewarm is off, each Tez AM is assumed to hold 3 task containers. When it is on,
		// the prewarm container count is used instead.
		int magicNumber = 3;
		int containersPerAm = preWarm ? preWarmContainers : magicNumber;
		// With the defaults (AM 1536 MB, containers 1024 MB, 3 per AM), one session needs 1536 + 3
		// * 1024 = 4608 MB and 1 + 3 = 4 cores. A 64 GB, 16 core cluster gives min(floor(14.2),
		// floor(4)) = 4.
		long totalRequiredMemory = (amMemory + containersPerAm * hiveTezMemory) * MB;
		long totalRequiredCores = amCores + containersPerAm * hiveTezCores;

		double memoryEstimation = (double) totalMemory / totalRequiredMemory;
		double coreEstimation = (double) totalCores / totalRequiredCores;
		// The smaller of the memory bound and the core bound wins, and the result is never below
		// 1.
		estimate = Math.max(1, (int) Math.min(Math.floor(memoryEstimation), Math.floor(coreEstimation)));
		LogService.getRoot().fine("Estimated container pool (Tez) size for " + getConnectionEntry().getHiveServerHostAndPort() + " is " + estimate);
		return estimate;
	}

	public void setProcessNameForDebug(String name) {
		processNameForDebug = name;
	}

	/**
	 * Handles the automatic cleaning of temporary Hive tables, HDFS temporary directories and files older than
	 * {@code cleanup} in a background daemon thread, unless such a thread is already running.
	 */
	public synchronized void startAutoCleaningThread(Duration cleanup) throws OperatorException, IOException {

		LogService.getRoot().info("Invoking Auto-cleaning for " + connectionEntry.getName());
		// Synchronized, and a thread is started only when none is alive, so at most one cleaning
		// run per context is active at a time.
		if (autoCleaningThread == null || !autoCleaningThread.isAlive()) {

			// The tables and files to delete are listed on the calling thread. A listing failure
			// therefore reaches the caller, and no thread is started.
			Set<String> tempTablesToDelete = ObsavoTools.getTempFilesOrTablesOlderThan(cleanup,
					ObsavoTools.getTempTablesForUser(true, this));
			Set<String> tempDirsAndFilesToDelete = ObsavoTools.getTempFilesOrTablesOlderThan(cleanup, mapReduceHDFSHandler.getTempDirsAndFiles());

			autoCleaningThread = new Thread(() -> {

				LogService.getRoot().info("Starting Auto-cleaning for " + connectionEntry.getName());
				hiveHandler.dropTables(tempTablesToDelete);
				// A failed deletion is logged and the loop moves on to the next entry. The tracker
				// file is still updated afterwards.
				for (String tempFile : tempDirsAndFilesToDelete) {
					try {
						LogService.getRoot().log(Level.FINER, "Deleting temp dir: " + tempFile);
						boolean deleted = mapReduceHDFSHandler.deleteExternalDirectory(tempFile);
						LogService.getRoot().log(Level.FINER, "Deleted temp dir: " + tempFile + " " + deleted);
					} catch (Throwable t) {
						LogService.getRoot().log(Level.WARNING, "Failed to delete temp dir: " + tempFile, t);
					}
				}
				try {
					ObsavoTools.updateAutoCleanTrackerFile(mapReduceHDFSHandler);
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING, "Automatic cleaning failed, obsavo_cleaning_info.txt could not be updated: " + e.getMessage());
				}
				LogService.getRoot().info("Finished Auto-cleaning for " + connectionEntry.getName());
			});
			autoCleaningThread.setName("autoclean-" + connectionEntry.getName());
			// A daemon thread, so an unfinished cleaning run does not keep the JVM alive.
			autoCleaningThread.setDaemon(true);
			autoCleaningThread.start();
		} else {
			LogService.getRoot().info("Auto-cleaning is already running for " + connectionEntry.getName());
		}

	}

	public boolean usePool() {
		// Pooling requires both the connection setting and an engine that supports container
		// reuse. Impala has no engine, so it never pools.
		return getConnectionEntry().shouldUseContainerPool() && getHiveExecutionEngine() != null && getHiveExecutionEngine().isSupportContainerReuse();
	}

	public int updateClusterResources() throws ConnectionException {
		// Re-estimates only when the pool is in use and its size is configured as 0. It drops the
		// cached cluster report first so current resources are used. Otherwise it returns the last
		// estimate, which may be -1.
		if(usePool() &&  getHiveConfiguration().getContainerPoolSize()==0){
			synchronized (clusterResourcesLock) {
				clusterResources = null;
			}
			try {
				estimatePoolSize();
			} catch (IOException e) {
				throw new ConnectionException(this, ConnectionException.ErrorType.CLUSTER_REPORT, e);
			}
		}
		return estimatedPoolSize;
	}

	public HiveConfiguration getHiveConfiguration() {
		if (hiveConfiguration == null) {
			synchronized (getConfigurationLock) {
				if (hiveConfiguration == null) {
					// Shares getConfigurationLock with getHadoopConfiguration(). A thread already
					// holding that lock can re-enter it here.
					hiveConfiguration = createHiveConfiguration();
				}
			}
		}
		return hiveConfiguration;
	}

	private HiveConfiguration createHiveConfiguration() {
		HiveConfiguration conf = new HiveConfiguration();
		conf.setHiveVersion(connectionEntry.getHiveVersion());
		conf.setHiveAddress(connectionEntry.getHiveAddress());
		conf.setHivePort(connectionEntry.getHivePort());
		conf.setHiveServerHostAndPort(connectionEntry.getHiveServerHostAndPort());
		conf.setHiveUsername(connectionEntry.getHiveUsername());
		conf.setHivePassword(connectionEntry.getHivePassword());
		conf.setHiveDB(connectionEntry.getHiveDB());
		conf.setSaslQoPLevelId(connectionEntry.getSaslQopLevel().getId());
		conf.setSecurityEnabled(connectionEntry.isSecurityEnabled());
		conf.setKerberosSecurityEnabled(connectionEntry.isKerberosSecurityEnabled());
		conf.setHivePrincipal(connectionEntry.getHivePrincipal());
		conf.setClientPrincipal(connectionEntry.getClientPrincipal());
		conf.setKerberosSecurityEnabledForHive(connectionEntry.isKerberosSecurityEnabledForHive());
		conf.setKeytabFile(connectionEntry.getKeytabFile());
		conf.setHiveHighAvailability(connectionEntry.isHiveHighAvailability());
		conf.setZookeeperNamespace(connectionEntry.getZookeeperNamespace());
		conf.setZookeeperQuorum(connectionEntry.getZookeeperQuorum());
		conf.setHiveURLPostfix(connectionEntry.getHiveURLPostfix());
		conf.setShouldUseObsavoProxy(connectionEntry.shouldUseObsavoProxyCheckServer());
		if (connectionEntry.shouldUseObsavoProxyCheckServer()) {
			conf.setProxySource(connectionEntry.getProxySource());
			conf.setProxyName(connectionEntry.getProxyName());
			// If the proxy connection cannot be looked up, the proxy attributes are left null
			// instead of failing the whole configuration.
			try {
				conf.setProxyAttrs(ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO(
						connectionEntry.getProxySource(), connectionEntry.getProxyName()));
			} catch (RuntimeException e) {
				conf.setProxyAttrs(null);
			}
		} else {
			// Without the proxy, the source and name are set to empty strings, not null.
			conf.setProxySource("");
			conf.setProxyName("");
			conf.setProxyAttrs(null);
		}
		conf.setConnectionStringPrefix(connectionEntry.getHiveJDBC().getConnectionStringPrefix());
		conf.setConnectionStringTag(connectionEntry.getHiveVersion().getConnectionStringTag());
		conf.setImpala(connectionEntry.getHiveVersion().isImpala());
		conf.setAdvancedSettings(connectionEntry.getAdvancedHiveSettings().getEnabledKeyValueMap());
		conf.setJdbcClassLoader(connectionEntry.getCustomHiveClassLoaderOrNull());
		// Reflects dynamicSettings at creation time. It is false before the fetch and is updated
		// later by fetchDynamicHadoopSettings.
		conf.setExecutionEngineOverrideNeeded(isExecutionEngineOverwriteNeeded());
		conf.setImpersonatedUser(impersonatedUser);
		conf.setConnectionTimeout(connectionEntry.getConnectionTimeout());
		conf.setHiveCommandTimeout(connectionEntry.getHiveCommandTimeout());
		conf.setFastConnectionPoolTimeout(connectionEntry.getConnectionPoolFastStatementTimeout());
		conf.setContainerPoolTimeout(connectionEntry.getConnectionPoolContainerTimeout());
		conf.setContainerPoolSize(connectionEntry.getConnectionPoolContainerSize());
		conf.setFastPoolSize(connectionEntry.getConnectionPoolFastStatementSize());
		conf.setContainerIdleTime(connectionEntry.getContainerIdleTime());
		return conf;
	}

	public ObsavoFileFormat getFileFormat() {
		if (connectionEntry.getHiveVersion().isImpala()) {
			return connectionEntry.getFileFormatImpala();
		}
		return connectionEntry.getFileFormatHive();
	}

}
