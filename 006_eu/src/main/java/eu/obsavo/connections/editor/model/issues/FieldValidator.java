/*
 * Checks the connection editor's current parameter values and advanced key/value tables and
 * attaches error, warning and missing-value issues to the affected fields or table rows.
 * checkFields is the entry point: it clears old issues, runs each group of checks in order, then
 * runs every ElementValidate value, and ends with a pass that flags required fields left empty.
 * The static helpers test single values such as ports, principals, paths and patterns, and hold no
 * state. validateEntryForErrors runs the same checks on a temporary model built from an entry and
 * turns any error-level issue into an exception.
 */
package eu.obsavo.connections.editor.model.issues;

import com.google.common.base.Joiner;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.SimpleListBasedParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.container.ComparablePair;

import eu.obsavo.ObsavoConf;
import eu.obsavo.ObsavoTools;
import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.ObsavoConnectionEntryCreator;
import eu.obsavo.connections.SparkResourceAllocationPolicy;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.ConnectionFieldModel;
import eu.obsavo.connections.editor.model.KeyValueEnabledTableModel;
import eu.obsavo.connections.editor.model.tabs.TabKey;
import eu.obsavo.connections.editor.model.types.ConnectionEditorParameterTypes;
import eu.obsavo.connections.editor.view.ConnectionEditorI18nUtil;
import eu.obsavo.connections.proxy.channel.uri.HttpParserFunction;
import eu.obsavo.datahandler.FileSystemSpec;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.spark.SparkVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.validator.routines.InetAddressValidator;

public class FieldValidator {

	/**
	 * Model whose fields and advanced tables receive every issue this validator creates; it is
	 * also the source of the parameter handler.
	 */
	private final ConnectionEditorModel editorModel;
	/**
	 * Parameter handler taken once from the model at construction; getParameterHandler instead
	 * fetches it from the model on each call.
	 */
	private final SimpleListBasedParameterHandler p;

	/**
	 * Catch-all jar pattern; checkMissingAdditionalLibraries skips it, so it never counts as a
	 * missing library.
	 */
	public static final String PATTERN_ALL_JARS = ".*\\.jar";

	public FieldValidator(ConnectionEditorModel editorModel) {
		this.editorModel = editorModel;
		this.p = editorModel.getParameterHandler();
	}

	private static String getTagLabel(final String xmlTag) {
		return ConnectionEditorI18nUtil.getI18nLabel(xmlTag);
	}

	/**
	 * Null and whitespace-only strings both count as empty, so "  " is treated like no value.
	 */
	private static boolean isEmptyString(String string) {
		if (string == null) {
			return true;
		}

		return string.trim().length() == 0;
	}

	/**
	 * Accepts only a decimal integer from 1 to 65535 inclusive, so "0", "65536", "" and "80a" all
	 * fail.
	 */
	public static boolean isValidPort(final String port) {
		return isValidPort(port, 1, 65535);
	}

	/**
	 * Any parse failure, including null or blank input, is reported as an invalid port rather than
	 * thrown.
	 */
	private static boolean isValidPort(final String portString, final int min, final int max) {
		try {
			int port = Integer.parseInt(portString);
			if (port > max || port < min) {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	/**
	 * Valid range is 1 to 100 inclusive, so "0" fails and "100" passes; any exception from parsing
	 * yields false.
	 */
	private static boolean isValidPercentage(final String percentage) {
		try {
			int perc = Integer.parseInt(percentage);
			if (perc > 100 || perc < 1) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Expects a name part with no leading '/' or '@', a single '@', then a realm with no '/' or
	 * '@'; "hive/host@REALM" and "user@REALM" pass, while "user", "/x@R" and "a@b@c" fail.
	 */
	static boolean isValidPrincipal(final String principal) {
		if (principal == null)
			return false;
		if (!principal.matches("[^/@]+[^@]*@[^/@]+")) {
			return false;
		}
		return true;
	}

	private static boolean isReplacableHivePrincipal(final String principal, final String hiveAddress) {
		return !principal.contains("__hiveserver_hostname__")
				|| !InetAddressValidator.getInstance().isValid(hiveAddress);
	}

	/**
	 * A blank path is accepted so an unset file is not reported; any other path must exist and
	 * must not be a directory.
	 */
	private static boolean isValidFile(String file) {
		if ("".equals(file.trim())) {
			return true;
		} else {
			File f = new File(file);
			if (f.exists() && !f.isDirectory()) {
				return true;
			} else {
				return false;
			}
		}
	}

	private static boolean isValidDirectory(String file) {
		File f = new File(file);
		if (f.exists() && f.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rejects empty values, a value that is only the HDFS scheme with no path, and values whose
	 * file system scheme is not recognized.
	 */
	private static boolean isValidSparkAssemblyJar(String sparkAssemblyJar) {

		if (sparkAssemblyJar == null || sparkAssemblyJar.trim().isEmpty() || sparkAssemblyJar.equals(FileSystemSpec.HDFS.urlScheme())) {
			return false;
		}

		FileSystemSpec assemblySpec = FileSystemSpec.getFileSystemSpecOrNull(sparkAssemblyJar);

		if (assemblySpec == null) {
			return false;
		}

		// For local paths, archive files ending in .zip, .tar, .tar.gz or .tgz are rejected;
		// remote schemes skip this suffix test.
		if (assemblySpec.equals(FileSystemSpec.LOCAL)) {
			for (String suffix : new String[]{".zip", ".tar", ".tar.gz", ".tgz"} ) {
				if (sparkAssemblyJar.endsWith(suffix)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Rejects prefixes containing "_tmp_" anywhere or ending in "_tmp"; "a_tmp_b" and "x_tmp"
	 * fail, "tmp_x" passes.
	 */
	private static boolean isValidTablePrefix(String prefix) {
		return !prefix.contains("_tmp_") &&
			!prefix.endsWith("_tmp");
	}

	/**
	 * A null, empty or single "*" pattern counts as no restriction; checkFields warns on anything
	 * else.
	 */
	public static boolean isEmptyPattern(String pattern) {
		return pattern == null || pattern.isEmpty() || "*".equals(pattern);
	}

	/**
	 * Returns the first required jar pattern of the Hadoop version that matches no file in the
	 * directory, or null when every pattern matches at least one file.
	 */
	private static String checkMissingAdditionalLibraries(String directory, HadoopVersionProperties hadoopVersion) {
		// Ensures a trailing separator before the directory is handed to the file matcher.
		if (!directory.endsWith(File.separator)) {
			directory += File.separator;
		}
		for (String localPattern : hadoopVersion.getLocalJarList()) {
			LogService.getRoot().fine("Checking local pattern: " + localPattern);
			if (!localPattern.equals(PATTERN_ALL_JARS)) {
				ArrayList<String> matchingfiles = ObsavoTools.listMatchingFiles(directory, localPattern);
				if (matchingfiles.size() == 0) {
					return localPattern;
				}
			}
		}
		return null;

	}

	/**
	 * Collects the row indexes of null rows and of enabled rows that have a value but a blank key;
	 * a fully blank row or a disabled row is not reported.
	 */
	private static List<Integer> validateAdvancedSettings(List<KeyValueEnableElement> advancedSettings) {
		List<Integer> wrongRowNumbers = new ArrayList<>();
		for (int i = 0; i < advancedSettings.size(); i++) {
			KeyValueEnableElement e = advancedSettings.get(i);
			if (e == null || (e.enabled && isEmptyString(e.key) && !isEmptyString(e.value))) {
				wrongRowNumbers.add(i);
			}
		}
		return wrongRowNumbers;
	}

	/**
	 * Collects indexes of enabled rows whose value has leading or trailing whitespace, skipping
	 * rows whose trimmed key ends with one of the configured endings where such whitespace is
	 * allowed.
	 */
	static List<Integer> collectUntrimmedAdvancedSettings(List<KeyValueEnableElement> advancedSettings) {
		List<Integer> untrimmedRowNumbers = new ArrayList<>();
		for (int i = 0; i < advancedSettings.size(); i++) {
			KeyValueEnableElement e = advancedSettings.get(i);
			if (e != null && e.enabled && !e.value.trim().equals(e.value)) {
				boolean exclude = Stream.of(ObsavoConf.UNTRIMMED_PROPERTY_ENDINGS)
						                          .anyMatch(prop -> e.key.trim().endsWith(prop));
				if (!exclude) {
					untrimmedRowNumbers.add(i);
				}
			}
		}
		return untrimmedRowNumbers;
	}

	/**
	 * Reports required keys absent from the table: enabled rows with an empty value get a warning
	 * unless the key may be empty, while keys with no enabled row get a missing issue that carries
	 * the disabled rows plus new empty enabled rows for keys never present.
	 */
	private void warnForMissingHadoopParameters(List<String> requiredConfs, KeyValueEnabledTableModel confModel, String warnI18nKey, String errorI18nKey) {
		List<Integer> emptyRequiredSettingRowNumbers = new ArrayList<>();
		List<String> emptyRequiredKeys = new ArrayList<>();
		List<KeyValueEnableElement> missingOrDisabledRows = new ArrayList<>();
		List<String> disabledKeys = new ArrayList<>();

		// Removing a key once an enabled row is found means whatever remains in requiredConfs
		// afterwards is the set of unsatisfied keys; the caller's list is changed, so callers pass
		// a fresh list.
		for (KeyValueEnableElement kvee : confModel.getData()) {
			if (requiredConfs.contains(kvee.key)) {
				if (kvee.enabled) {
					requiredConfs.remove(kvee.key);
					if (kvee.value.isEmpty() && (!ObsavoConf.REQUIRED_PROPERTIES_ALLOWING_EMPTY_VALUES.contains(kvee.key))) {
						emptyRequiredSettingRowNumbers.add(confModel.getData().indexOf(kvee));
						emptyRequiredKeys.add(kvee.key);
					}
					// An enabled row is fully handled here and must not also be recorded as
					// disabled.
					continue;
				}
				missingOrDisabledRows.add(kvee);
				disabledKeys.add(kvee.key);
			}
		}

		if (!emptyRequiredSettingRowNumbers.isEmpty()) {
			confModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.WARNING, emptyRequiredSettingRowNumbers, warnI18nKey, Joiner.on(System.lineSeparator()).join(emptyRequiredKeys)));
		}

		if (!requiredConfs.isEmpty()) {
			// Keys present only as disabled rows already have their row in the list, so new rows
			// are added just for keys that never appeared.
			requiredConfs.stream().filter(s -> !disabledKeys.contains(s)).forEach(s -> missingOrDisabledRows.add(new KeyValueEnableElement(s, "", true)));
			confModel.addMissingIssue(new MissingAdvancedParameterIssue("advancedHadoopSettings", missingOrDisabledRows, errorI18nKey, Joiner.on(", ").join(requiredConfs)));
		}
	}

	/**
	 * Rebuilds all issues for the current editor state; showRecommendations adds informational
	 * warnings meant for after an import and is false when called from validateEntryForErrors.
	 */
	public void checkFields(final boolean showRecommendations) throws UndefinedParameterError {

		// Clearing first keeps repeated calls from piling up stale issues on the same fields.
		editorModel.clearIssues();

		SparkVersion sparkVersion = SparkVersion.getFromName(p.getParameter("sparkVersion"));

		// Tags resolve to the Hive or Impala variant of each field, so later checks read and
		// annotate whichever set the user is editing.
		String hiveOrImpalaPortTag = ConnectionEditorParameterTypes.withHiveOrImpalaSuffix(p, "hivePort");
		String hiveOrImpalaPrincipalTag = ConnectionEditorParameterTypes.withHiveOrImpalaSuffix(p, "hivePrincipal");
		String hiveOrImpalaAddressTag = ConnectionEditorParameterTypes.withHiveOrImpalaSuffix(p, "hiveserverAddress");

		String clientOrServerPrincipalTag = ConnectionEditorParameterTypes.withServerSuffixIfNeccessary(p, "clientPrincipal");

		String sparkAssemblyTag = "sparkAssemblyJar";
		HadoopVersionProperties version = HadoopVersions.getFromName(p.getParameter("hadoopVersion"));

		// A placeholder or unsupported Hadoop version is an error on the version field, naming the
		// chosen value.
		if (HadoopVersions.getFromName(p.getParameter("hadoopVersion")).isDummyVersion() ||
				HadoopVersions.getFromName(p.getParameter("hadoopVersion")).isUnsupportedVersion()) {
			addIssue("hadoopVersion", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "dummy_hadoop", p.getParameter("hadoopVersion")));
		}

		// High-availability settings belong to their dedicated option, so the JDBC URL postfix is
		// split on ';' and each part is checked; "a=1;serviceDiscoveryMode=zooKeeper" raises an
		// error, and the namespace check is a case-insensitive prefix match.
		String jdbcUrlPostfixTextField = p.getParameter("hiveurlpostfix");
		if (!jdbcUrlPostfixTextField.isEmpty()) {
			List<String> configParts = Arrays.asList(jdbcUrlPostfixTextField.split(";"));

			for (String part : configParts) {
				if (part.equalsIgnoreCase("serviceDiscoveryMode=zooKeeper")) {
					addIssue("hiveurlpostfix", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "ha_config_in_jdbc",
							"serviceDiscoveryMode=zooKeeper", getTagLabel("hiveHighAvailability")));
				}
				if (part.toLowerCase().startsWith("zooKeeperNamespace=".toLowerCase())) {
					addIssue("hiveurlpostfix", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "ha_config_in_jdbc",
							"zooKeeperNamespace=", getTagLabel("hiveHighAvailability")));
				}
			}
		}

		if (!isValidPort(p.getParameter("hdfsPort"))) {
			addIssue("hdfsPort",
					new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "wrong", getTagLabel("hdfsPort")));
		}

		if (!isValidPort(p.getParameter("mapredPort"))) {
			addIssue("mapredPort",
					new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "wrong", getTagLabel("mapredPort")));
		}

		// The job history server port is optional: blank and "0" are accepted, any other value
		// must be a valid port.
		String jhsPortStr = p.getParameter("jobHistoryServerPort");
		if (!jhsPortStr.trim().isEmpty() && !jhsPortStr.equals("0") && !isValidPort(jhsPortStr)) {
			addIssue("jobHistoryServerPort", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "wrong", getTagLabel("jobHistoryServerPort")));
		}

		if (!isValidPort(p.getParameter(hiveOrImpalaPortTag))) {
			addIssue(hiveOrImpalaPortTag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "wrong", getTagLabel(hiveOrImpalaPortTag)));
		}

		// Proxy checks: the placeholder proxy selection is an error, while a custom HiveServer2
		// with a proxy gives one shared warning on both fields.
		if (p.getParameterAsBoolean("useObsavoProxy")) {
			ComparablePair<String, String> nameSourcePair = ConnectionEditorParameterTypes.parseProxyNameSourcePair(p.getParameterAsString("obsavoProxyName"));
			if ("Select Obsavo Proxy connection...".equals(nameSourcePair.getFirst())) {
				addIssue("obsavoProxyName", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "dummy_obsavo_proxy"));
			} else if ("Custom HiveServer2".equals(p.getParameterAsString("hiveversion"))) {
				ConnectionFieldIssue i = new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING, "custom_hive_proxy");
				addIssue("useObsavoProxy", i);
				addIssue("hiveversion", i);
			}

			if (!isParameterSet("obsavoProxyAppServer")) {
				addIssue("obsavoProxyAppServer", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "missing_obsavo_proxy_app_server"));
			}

			// The app server URL must parse and must not still be the template URL; this runs even
			// when the first check already reported it as unset.
			if ((!HttpParserFunction.isValid(getParameterHandler().getParameter("obsavoProxyAppServer"))
					|| "http://{put-your-proxy-host-here}:1083/api/obsavo-proxy".equals(getParameterHandler().getParameter("obsavoProxyAppServer")))) {
				addIssue("obsavoProxyAppServer", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "invalid_obsavo_proxy_app_server"));
			}
		}

		// Using Obsavo Proxy without forcing it on the server is always an error.
		if (p.getParameterAsBoolean("useObsavoProxy") && !p.getParameterAsBoolean("forceproxyonserver")) {
			addIssue("forceproxyonserver", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "force_proxy_on_server_disabled"));
		}

		// One pass over enabled advanced Hadoop rows gathers SOCKS-related rows and the default
		// file system value, which the HDInsight block uses later.
		String defaultFS = null;
		List<Integer> proxySettingRowNumbers = new ArrayList<>();
		List<String> proxySettingKeys = new ArrayList<>();
		KeyValueEnabledTableModel advancedHadoopModel = editorModel.getTab(TabKey.HADOOP).getAdvancedParameterTableModel();
		KeyValueEnabledTableModel advancedHiveModel = editorModel.getTab(TabKey.HIVE).getAdvancedParameterTableModel();
		KeyValueEnabledTableModel advancedSparkModel = editorModel.getTab(TabKey.SPARK).getAdvancedParameterTableModel();
		KeyValueEnabledTableModel advancedObsavoProxyModel = editorModel.getTab(TabKey.OBSAVO_PROXY).getAdvancedParameterTableModel();
		for (KeyValueEnableElement kvee : advancedHadoopModel.getData()) {
			if (kvee.enabled) {
				String key = kvee.key.trim();
				// Because && binds tighter than ||, the socket factory key counts only with a
				// non-standard value, while a SOCKS server key counts with any value.
				if ("hadoop.rpc.socket.factory.class.default".equals(key) && !"org.apache.hadoop.net.StandardSocketFactory".equals(kvee.value.trim()) ||
						"hadoop.socks.server".equals(key)) {
					proxySettingRowNumbers.add(advancedHadoopModel.getData().indexOf(kvee));
					proxySettingKeys.add(key);
				} else if ("fs.defaultFS".equals(key)) {
					// If several enabled rows set fs.defaultFS, the last one wins.
					defaultFS = kvee.value.trim();
				}
			}
		}
		// SOCKS settings are reported only when the proxy is used, as an error on every collected
		// row at once.
		if (p.getParameterAsBoolean("useObsavoProxy") && !proxySettingRowNumbers.isEmpty()) {
			advancedHadoopModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.ERROR, proxySettingRowNumbers, "redundant_socks_setting", Joiner.on(",").join(proxySettingKeys)));
		}

		// Each of the four advanced tables gets its own malformed-row error naming that table's
		// label.
		List<Integer> wrongRowNumbers = validateAdvancedSettings(advancedHadoopModel.getData());
		if (!wrongRowNumbers.isEmpty()) {
			advancedHadoopModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.ERROR, wrongRowNumbers, "wrong", getTagLabel("advancedHadoopSettings")));
		}
		wrongRowNumbers = validateAdvancedSettings(advancedHiveModel.getData());
		if (!wrongRowNumbers.isEmpty()) {
			advancedHiveModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.ERROR, wrongRowNumbers, "wrong", getTagLabel("advancedHiveSettings")));
		}
		wrongRowNumbers = validateAdvancedSettings(advancedSparkModel.getData());
		if (!wrongRowNumbers.isEmpty()) {
			advancedSparkModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.ERROR, wrongRowNumbers, "wrong", getTagLabel("advancedSparkSettings")));
		}

		wrongRowNumbers = validateAdvancedSettings(advancedObsavoProxyModel.getData());
		if (!wrongRowNumbers.isEmpty()) {
			advancedObsavoProxyModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.ERROR, wrongRowNumbers, "wrong", getTagLabel("advancedObsavoProxySettings")));
		}

		// Untrimmed values become one warning per table, listing each row as key and quoted value
		// so the whitespace is visible.
		Stream.of(advancedHadoopModel, advancedHiveModel, advancedSparkModel, advancedObsavoProxyModel).forEach(advModel -> {
			List<Integer> untrimmedRowNumbers = collectUntrimmedAdvancedSettings(advModel.getData());
			if (!untrimmedRowNumbers.isEmpty()) {
				List<String> args = new ArrayList<>();
				for (final int row : untrimmedRowNumbers) {
					args.add(String.format("key: %s, value: '%s'", advModel.getData().get(row).key, advModel.getData().get(row).value));
				}
				advModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.WARNING, untrimmedRowNumbers, "untrimmed", Joiner.on("\n").join(args) + "\n"));
			}
		});

		// A library directory counts only when set, non-empty and its field is not hidden.
		boolean additionalLibrariesDefined = isParameterSet("libdir") && !p.getParameters().getParameterType("libdir").isHidden();

		// The Hive server authentication mode from the advanced Hive table decides which JDBC and
		// credential warnings apply.
		String hiveServerAuth = (new KeyValueEnableElement.KVEEMap(advancedHiveModel.getData())).getValue("hive.server2.authentication");
		if ("nosasl".equalsIgnoreCase(hiveServerAuth)) {
			// The match is case-sensitive, so a postfix written as "auth=nosasl" still triggers
			// the warning.
			if (!p.getParameter("hiveurlpostfix").contains("auth=noSasl")) {
				addIssue("hiveurlpostfix", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING, "nosasl_postfix_missing"));
			}
		} else if ("ldap".equalsIgnoreCase(hiveServerAuth)) {
			if (!p.getParameter(hiveOrImpalaPrincipalTag).trim().isEmpty() && p.getParameterAsBoolean("securityEnabled")) {
				addIssue(hiveOrImpalaPrincipalTag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING, "ldap_nonempty_hiveprincipal"));
			}
			if (p.getParameter("hiveusername").isEmpty()) {
				addIssue("hiveusername", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING, "ldap_missing_creds"));
			}
		}

		if (showRecommendations) {
			if (p.getParameterAsBoolean("useObsavoProxy")) {
				ConnectionFieldIssue i = new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING, "note_proxy_check_after_import");
				addIssue("useObsavoProxy", i);
				addIssue("obsavoProxyName", i);
			}
		}

		// Kerberos checks run only with security enabled; the keytab file is checked only without
		// impersonation.
		if (p.getParameterAsBoolean("securityEnabled")) {
			String keytabFilename = p.getParameter("keytabFile");


			if (!p.getParameterAsBoolean("impersonation")) {
				if (!isValidFile(keytabFilename)) {
					addIssue("keytabFile", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "nonexistent_file", getTagLabel("keytabFile")));
				}
			}

			if (isParameterSet(clientOrServerPrincipalTag) && !isValidPrincipal(p.getParameter(clientOrServerPrincipalTag))) {
				addIssue(clientOrServerPrincipalTag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "wrong_principal_format", getTagLabel(clientOrServerPrincipalTag)));
			}

			if (!isValidFile(p.getParameter("krbConfFile"))) {
				addIssue("krbConfFile", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "nonexistent_file", getTagLabel("krbConfFile")));
			}

			// Only the first matching principal problem is reported: a format error, then the
			// placeholder used with an IP address, then a "_HOST" token.
			if (!p.getParameter(hiveOrImpalaPrincipalTag).trim().isEmpty()) {
				if (!isValidPrincipal(p.getParameter(hiveOrImpalaPrincipalTag))) {
					addIssue(hiveOrImpalaPrincipalTag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "wrong_principal_format", getTagLabel(hiveOrImpalaPrincipalTag)));
				} else if (!isReplacableHivePrincipal(p.getParameter(hiveOrImpalaPrincipalTag), p.getParameter(hiveOrImpalaAddressTag))) {
					addIssue(hiveOrImpalaPrincipalTag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "wrong_hive_principal_template", "__hiveserver_hostname__"));
				} else if (p.getParameter(hiveOrImpalaPrincipalTag).contains("_HOST")) {
					addIssue(hiveOrImpalaPrincipalTag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "hive_principal_host", "__hiveserver_hostname__"));
				}
			}

			if (showRecommendations) {
				addIssue("manuallyinstalledudfs", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "note_manual_udfs_after_import"));

				addIssue("hiveDB", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "note_db_after_import"));

				if (p.getParameter(hiveOrImpalaPrincipalTag).trim().isEmpty()) {
					addIssue("hiveusername", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "note_ldap_after_import"));
					addIssue("hivepassword", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "note_pass_after_import"));
				}
			}

			// When principals are not fetched from Hive, the three service principals are checked
			// locally: set ones with a bad format get errors and unset ones get warnings.
			if (p.getParameters().getParameterType("retrievePrincipalsFromHive").isHidden() ||
					!p.getParameterAsBoolean("retrievePrincipalsFromHive")) {
				Stream.of("hdfsCertificate", "mapredCertificate", "jobHistoryServerPrincipal").filter(this::isParameterSet)
				.filter(tag -> !isValidPrincipal(getParameterNoException(tag)))
				.forEach(tag -> addIssue(tag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "wrong_principal_format", getTagLabel(tag))));

				Stream.of("hdfsCertificate", "mapredCertificate", "jobHistoryServerPrincipal")
						.filter(tag -> !isParameterSet(tag))
						.forEach(tag -> addIssue(tag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "missing_principal", getTagLabel(tag))));
			}
		}

		// A defined library directory must exist and contain every required jar, and always gets
		// an informational warning; without one, an "other" Hadoop version marks the field as
		// missing.
		if (additionalLibrariesDefined) {
			if (!isValidDirectory(p.getParameter("libdir"))) {
				addIssue("libdir", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "nonexistent_additional_library"));
			}

			String missingPattern = checkMissingAdditionalLibraries(p.getParameter("libdir"), version);
			if (missingPattern != null) {
				addIssue("libdir", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "additional_library_required_jars", missingPattern));
			}

			addIssue("libdir", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "additional_libs_specified"));
		} else if (version.isOther()) {
			addMissingFieldIssue("libdir");
		}

		// Spark section
		if (sparkVersion.isDummyVersion()) {
			addIssue("sparkVersion", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "dummy_spark"));
		} else if (!sparkVersion.equals(SparkVersion.NONE)) {
			// The assembly check uses the resolved path for the current Hadoop and Spark versions,
			// not the raw field text, and runs only when the field is set.
			if( isParameterSet(sparkAssemblyTag) && !isValidSparkAssemblyJar(ConnectionEditorParameterTypes.getSparkAssemblyPath(p, version, sparkVersion))) {
				addIssue(sparkAssemblyTag, new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "spark_assembly_format", getTagLabel(sparkAssemblyTag)));
			}

			checkCustomSparkArchivesSetup();
			switch(SparkResourceAllocationPolicy.getFromDisplayableName(p.getParameter("sparkResourceAllocationPolicy"))) {
				case STATIC_HEURISTIC:
					if(!isValidPercentage(p.getParameter("sparkHeuristicAllocationPercentage"))) {
						addIssue("sparkHeuristicAllocationPercentage",
								new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,
										"manage_obsavo_connections.wrong",
										getTagLabel("sparkHeuristicAllocationPercentage")));
					}
					break;
				// Manual allocation needs executor memory, cores and instances enabled in the
				// advanced Spark table; driver memory starts as not missing because defaults
				// suffice.
				case STATIC_MANUAL:
					String execMem = "spark.executor.memory";
					String driverMem = "spark.driver.memory";
					String execCores = "spark.executor.cores";
					String execInstances = "spark.executor.instances";

					Map<String, Boolean> propsMissing = new HashMap<>();
					propsMissing.put(execMem, true);
					propsMissing.put(driverMem, false); // sufficient to have defaults
					propsMissing.put(execCores, true);
					propsMissing.put(execInstances, true);

					// Keys are matched exactly without trimming, so a row key with surrounding
					// spaces does not satisfy the requirement.
					for (KeyValueEnableElement kvee :advancedSparkModel.getData()) {
						if (kvee.key.equals(execMem) && kvee.enabled) {
							propsMissing.put(execMem, false);
						} else if (kvee.key.equals(execCores) && kvee.enabled) {
							propsMissing.put(execCores, false);
						} else if (kvee.key.equals(execInstances) && kvee.enabled) {
							propsMissing.put(execInstances, false);
						}
					}

					// Dropping the satisfied entries leaves only missing keys; with just executor
					// memory enabled, the error lists cores and instances in map order.
					propsMissing.values().removeIf(p -> p== false);

					if (!propsMissing.isEmpty())
						addIssue("sparkResourceAllocationPolicy",
								new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,
										"spark_additional_settings_required.manual",
										SparkResourceAllocationPolicy.STATIC_MANUAL.getDisplayableName(),
										Joiner.on(", ").join(
												propsMissing.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList()))));
					break;
				default:
					break;
			}
		}

		// For Impala, a throwaway entry is filled from the current fields and tables so its
		// required dynamic settings can be read; settings with no value become required keys, with
		// a "system:" prefix stripped.
		if (ConnectionEditorParameterTypes.getHiveVersion(p).isImpala()) {
			ObsavoConnectionEntry tempEntry = new ObsavoConnectionEntry();
			ObsavoConnectionEntryCreator.fillEntry(p, tempEntry, advancedHadoopModel.getData(), advancedHiveModel.getData(), advancedSparkModel.getData(), advancedObsavoProxyModel.getData());

			List<String> requiredImpalaConfs = new ArrayList<>();
			for (String[] kveeProp : tempEntry.getRequiredDynamicSettings()) {
				if (kveeProp[1] == null) {
					String key = kveeProp[0];
					if (key.startsWith("system:")) {
						key = key.substring("system:".length());
					}
					requiredImpalaConfs.add(key);
				}
			}

			warnForMissingHadoopParameters(requiredImpalaConfs, advancedHadoopModel, "impala.empty_required_setting", "impala.missing");
		}

		// HDInsight needs storage credentials chosen by the default file system: without
		// fs.defaultFS that key itself is required; non-WASB schemes need the four ADLS OAuth2
		// keys.
		if (version.isHDInsight()) {
			List<String> requiredStorageCredentialFields = null;

			List<Integer> enabledKeyproviderRows = new ArrayList<>();
			List<String> enabledKeyproviderKeys = new ArrayList<>();
			List<Integer> enabledAdditionalBlobStorageRows = new ArrayList<>();
			List<String> enabledAdditionalBlobStorageKeys = new ArrayList<>();

			String defaultWasbAccountKey = null;

			FileSystemSpec hdinsightFS = null;
			if (defaultFS == null) {
				requiredStorageCredentialFields = new ArrayList<>(Arrays.asList("fs.defaultFS"));
			} else {
				hdinsightFS = FileSystemSpec.getHDInsightSpecOrNull(defaultFS);
			}

			if (hdinsightFS != null) {
				if (!hdinsightFS.equals(FileSystemSpec.WASB) && !hdinsightFS.equals(FileSystemSpec.WASBS)) {
					requiredStorageCredentialFields = new ArrayList<>(Arrays.asList("dfs.adls.oauth2.access.token.provider.type",
							"dfs.adls.oauth2.refresh.url",
							"dfs.adls.oauth2.client.id",
							"dfs.adls.oauth2.credential"));
				} else {
					int addressStartPos = defaultFS.lastIndexOf('@') + 1;
					if (addressStartPos > 0) {
						defaultWasbAccountKey = "fs.azure.account.key." + defaultFS.substring(addressStartPos);
						requiredStorageCredentialFields = new ArrayList<>(Arrays.asList(defaultWasbAccountKey));
					}
				}
			}

			if (requiredStorageCredentialFields != null) {
				warnForMissingHadoopParameters(requiredStorageCredentialFields, advancedHadoopModel, "hdinsight.empty_required_setting", "hdinsight.missing");
			}

			for (KeyValueEnableElement kvee : advancedHadoopModel.getData()) {
				// A default file system that is set but not a recognized HDInsight scheme marks
				// every row with that key as an error listing the accepted schemes.
				if (defaultFS != null && hdinsightFS == null && kvee.key.equals("fs.defaultFS")) {
					advancedHadoopModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.ERROR, Collections.singletonList(advancedHadoopModel.getData().indexOf(kvee)), "hdinsight.invalid_fs", "fs.defaultFS", FileSystemSpec.HDInsight.stream().map(FileSystemSpec::urlScheme).collect(Collectors.joining(","))));
				}

				// Other enabled account keys left empty and any enabled key provider settings each
				// produce one warning over all affected rows.
				if (kvee.enabled && kvee.key.startsWith("fs.azure.account.key.") && !kvee.key.equals(defaultWasbAccountKey) && kvee.value.isEmpty()) {
					enabledAdditionalBlobStorageRows.add(advancedHadoopModel.getData().indexOf(kvee));
					enabledAdditionalBlobStorageKeys.add(kvee.key);
				}

				if (kvee.enabled && (kvee.key.startsWith("fs.azure.account.keyprovider.") || kvee.key.equals("fs.azure.shellkeyprovider.script"))) {
					enabledKeyproviderRows.add(advancedHadoopModel.getData().indexOf(kvee));
					enabledKeyproviderKeys.add(kvee.key);
				}
			}

			if (!enabledAdditionalBlobStorageRows.isEmpty()) {
				advancedHadoopModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.WARNING, enabledAdditionalBlobStorageRows, "hdinsight.additional_wasb_key", Joiner.on(System.lineSeparator()).join(enabledAdditionalBlobStorageKeys)));
			}
			if (!enabledKeyproviderRows.isEmpty()) {
				advancedHadoopModel.addIssue(new AdvancedParameterIssue(ConnectionFieldIssue.Level.WARNING, enabledKeyproviderRows, "hdinsight.keyprovider_setting", Joiner.on(System.lineSeparator()).join(enabledKeyproviderKeys)));
			}
		}


		if (!isEmptyPattern(p.getParameter("accesswhitelist"))) {
			addIssue("accesswhitelist", new ConnectionFieldIssue(ConnectionFieldIssue.Level.WARNING,  "invalid_access_whitelist"));
		}

		if (!isValidTablePrefix(p.getParameter("table_prefix"))) {
			addIssue("table_prefix", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR,  "invalid_table_prefix", "_tmp_", "_tmp"));
		}

		// Element-level checks run after the field checks, and the required-field pass comes last
		// so it sees the final parameter values.
		for (ElementValidate ev : ElementValidate.values()) {
			ev.validate(editorModel);
		}
		checkMissingFields();

	}

	private void checkCustomSparkArchivesSetup() {

		if (isParameterEnabled("useCustomPySparkLocation") && !isParameterSet("customPySparkLocation")) {
			addIssue("customPySparkLocation", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "missing_custom_pyspark_location", getTagLabel("useCustomPySparkLocation")));
		}

		if (isParameterEnabled("useCustomSparkRLocation")) {
			if (isParameterSet("customSparkRLocation")) {
				String sparkRLocation = getParameterNoException("customSparkRLocation");
				if (sparkRLocation.startsWith("local://")) {
					addIssue("customSparkRLocation", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "local_custom_sparkr_archive_path"));
				}
			} else {
				addIssue("customSparkRLocation", new ConnectionFieldIssue(ConnectionFieldIssue.Level.ERROR, "missing_custom_sparkr_location", getTagLabel("useCustomSparkRLocation")));
			}
		}
	}

	/**
	 * Validate the state of the obsavoConnectionEntry on a temporary editor model.
	 *
	 * @throws InvalidConnectionException if any error level issue is found
	 */
	public static void validateEntryForErrors(final ObsavoConnectionEntry e) throws InvalidConnectionException {
		ConnectionEditorModel m = new ConnectionEditorModel(e, Collections.<String>emptySet());

		// running this method to fetch the advancedHadoopSettings
		m.updateConnectionFromConnectionEntry(e);

		// now, checking the parameter values
		try {
			// Recommendations are off so only real problems count; an undefined parameter is
			// printed and the error check still runs on the issues found so far.
			new FieldValidator(m).checkFields(false);
		} catch (UndefinedParameterError undefinedParameterError) {
			undefinedParameterError.printStackTrace();
		}

		// The exception message joins the messages of error-level field issues with "; ".
		if (ConnectionFieldIssue.Level.ERROR.equals(m.getMostSevereIssueLevel())) {
			// the fields' error messages say why
			throw new InvalidConnectionException(e, m.getConnectionFields().values().stream()
					.flatMap(field -> field.getIssues().stream())
					.filter(issue -> ConnectionFieldIssue.Level.ERROR.equals(issue.getLevel()))
					.map(ConnectionFieldIssue::getMessage)
					.collect(Collectors.joining("; ")));
		}
	}

	/**
	 * Adds a missing-value issue to each non-optional field whose value is unset or empty.
	 */
	private void checkMissingFields() {
		Collection<ConnectionFieldModel> allconnectionFields = editorModel.getConnectionFields().values();
		allconnectionFields.stream()
				.filter(this::isMissingRequiredField)
				.forEach(this::showMissingFieldError);
	}

	private void showMissingFieldError(ConnectionFieldModel connectionFieldModel) {
		connectionFieldModel.addIssue(new MissingParameterIssue(getTagLabel(connectionFieldModel.getKey())));
	}

	private boolean isMissingRequiredField(ConnectionFieldModel connectionFieldModel) {
		ParameterType parameterDefinition = connectionFieldModel.getParameterDefinition();

		return !parameterDefinition.isOptional() && !isParameterSet(parameterDefinition);
	}

	private boolean isParameterSet(ParameterType parameterDefinition) {
		return isParameterSet(parameterDefinition.getKey());
	}

	/**
	 * A parameter counts as set only when the handler reports it set and its value is non-empty;
	 * an undefined parameter is treated as unset instead of thrown.
	 */
	private boolean isParameterSet(String parameterKey) {
		try {
			return getParameterHandler().isParameterSet(parameterKey) && !getParameterHandler().getParameter(parameterKey).isEmpty();
		} catch (UndefinedParameterError undefinedParameterError) {
			return false;
		}
	}

	private ConnectionEditorModel.ObsavoConnectionEditorParameterHandler getParameterHandler() {
		return editorModel.getParameterHandler();
	}

	private boolean isParameterEnabled(String parameterName) {
		return getParameterHandler().getParameterAsBoolean(parameterName);
	}

	/**
	 * Used inside stream lambdas where the checked exception cannot propagate; an undefined
	 * parameter is printed and read as "".
	 */
	private String getParameterNoException(String parameterKey) {
		try {
			return p.getParameter(parameterKey);
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Issues attach to the model's field for the tag, so the tag must name a field the model
	 * holds.
	 */
	private void addIssue(String fieldTag, ConnectionFieldIssue issue) {
		editorModel.getField(fieldTag).addIssue(issue);
	}

	private void addMissingFieldIssue(String fieldTag) {
		addIssue(fieldTag, new MissingParameterIssue(getTagLabel(fieldTag)));
	}
}
