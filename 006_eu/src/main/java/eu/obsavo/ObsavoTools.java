package eu.obsavo;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.cipher.KeyGeneratorTool;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.mr.ObsavoImportJob;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.tools.CommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.security.Key;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers of the Obsavo extension: names of temporary Hive tables, number formats for HiveQL and for the user,
 * exception messages, the runtime environment, and small file and reflection tools.
 */
public final class ObsavoTools {

	/** The serialiser of the CSV import settings (the one the import job reads them with). */
	public static class SimpleStringSerializer extends ObsavoImportJob.SimpleStringSerializer {
	}

	/** Temporary tables: table prefix + "tmp_" + creation time (13 digits, ms) + "_" + 7 random characters. */
	private static final String TEMP_INFIX = "tmp_";
	private static final Pattern TEMP_NAME = Pattern.compile("tmp_(\\d{13})a*_[a-z0-9]{7}");
	private static final int RANDOM_LENGTH = 7;
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String LOG_DIR_NAME = "obsavo_logs";
	private static final Duration AUTO_CLEAN_CHECK_INTERVAL = Duration.ofDays(1);

	private ObsavoTools() {
	}

	// ----- temporary tables -----

	/**
	 * A new random name: the current time in milliseconds, "_" and 7 lower-case letters and digits (the form
	 * TempHDFSDirectory's patterns and the age of temporary files and tables are read from).
	 */
	public static String getRandomString() {
		StringBuilder sb = new StringBuilder(System.currentTimeMillis() + "_");
		for (int i = 0; i < RANDOM_LENGTH; i++) {
			sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static String getTempTableName(HadoopContext context) {
		return getTempTableName(context.getConnectionEntry());
	}

	public static String getTempTableName(MapReduceHDFSHandler handler) {
		return getTempTableName(handler.getConnectionEntry());
	}

	private static String getTempTableName(ObsavoConnectionEntry entry) {
		return getTempTablePrefix(entry) + getRandomString();
	}

	/** The connection's table prefix in canonical form, followed by "tmp_". */
	private static String getTempTablePrefix(ObsavoConnectionEntry entry) {
		String prefix = entry == null || entry.getTablePrefix() == null ? "Obsavo_" : entry.getTablePrefix();
		return HiveStaticUtils.getCanonicalName(prefix, prefix).toLowerCase() + TEMP_INFIX;
	}

	/** Whether a table name has the form of the program's temporary tables. */
	public static boolean isTemporaryTableByName(String tableName) {
		return tableName != null && TEMP_NAME.matcher(tableName.toLowerCase()).find();
	}

	/** The temporary tables of the connection's table prefix. */
	public static Set<String> getTempTablesForUser(boolean force, HadoopContext context) throws OperatorException {
		String prefix = getTempTablePrefix(context.getConnectionEntry());
		return context.getHiveHandler().getTableList(true, force).stream()
				.filter(t -> t.toLowerCase().startsWith(prefix) && isTemporaryTableByName(t)).collect(Collectors.toCollection(TreeSet::new));
	}

	/** The names (temporary tables, directories or files) whose creation time lies more than the given duration back. */
	public static Set<String> getTempFilesOrTablesOlderThan(Duration age, Set<String> names) {
		long limit = System.currentTimeMillis() - age.toMillis();
		Set<String> older = new TreeSet<>();
		for (String name : names) {
			Matcher m = TEMP_NAME.matcher(name.toLowerCase());
			if (m.find() && Long.parseLong(m.group(1)) < limit) {
				older.add(name);
			}
		}
		return older;
	}

	/** Starts the cleaning of old temporary data when the connection asks for it and none ran for a day. */
	public static void checkForAutoCleaning(HadoopContext context) throws OperatorException, IOException {
		Duration cleanup = context.getConnectionEntry().getDefaultAutoClean();
		if (cleanup == null || cleanup.isZero() || cleanup.isNegative()) {
			return;
		}
		MapReduceHDFSHandler handler = context.getMapReduceHDFSHandler();
		String tracker = getAutoCleanTrackerFile(handler);
		if (handler.exists(tracker)) {
			try (InputStream in = handler.getInputStream(tracker)) {
				String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				if (!text.isEmpty() && System.currentTimeMillis() - Long.parseLong(text) < AUTO_CLEAN_CHECK_INTERVAL.toMillis()) {
					return;
				}
			} catch (NumberFormatException e) {
				LogService.getRoot().fine("Unreadable " + tracker + ", cleaning again");
			}
		}
		context.startAutoCleaningThread(cleanup);
	}

	/** Records the time of the last cleaning in the user's HDFS directory. */
	public static void updateAutoCleanTrackerFile(MapReduceHDFSHandler handler) throws IOException {
		try (OutputStream out = handler.getOutputStream(getAutoCleanTrackerFile(handler), true)) {
			out.write(Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String getAutoCleanTrackerFile(MapReduceHDFSHandler handler) {
		return handler.getUserDirectory() + "/" + MapReduceHDFSHandler.FILENAME_OBSAVO_CLEAN_TXT;
	}

	// ----- HiveQL -----

	/** The storage clause (" STORED AS format") of the connection's file format for new tables, "" for the default. */
	public static String getStoredAs(ObsavoConnectionEntry entry) {
		if (entry.getHiveVersion() != null && entry.getHiveVersion().isImpala()) {
			FileFormatImpala format = entry.getFileFormatImpala();
			return format == null || format == FileFormatImpala.DEFAULT ? "" : " STORED AS " + format.name();
		}
		FileFormatHive format = entry.getFileFormatHive();
		return format == null || format == FileFormatHive.DEFAULT || format == FileFormatHive.CUSTOM ? "" : " STORED AS " + format.name();
	}

	/**
	 * A double as a HiveQL literal: plain decimal notation, no exponent, independent of the locale; NaN and the
	 * infinities as casts of their string forms.
	 */
	public static String formatHiveDouble(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "CAST('" + value + "' AS DOUBLE)";
		}
		String plain = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
		return plain.contains(".") ? plain : plain + ".0";
	}

	/** A double rounded to a whole number, as a HiveQL integer literal. */
	public static String formatHiveInteger(double value) {
		return Long.toString(Math.round(value));
	}

	/** The names of the attributes (regular and special) separated by ", ", for a SELECT list. */
	public static String getAttributeList(Attributes attributes) {
		return getAttributeList(attributes, "", false);
	}

	public static String getAttributeList(Attributes attributes, boolean regularOnly) {
		return getAttributeList(attributes, "", regularOnly);
	}

	/** The names, each between the quote strings, separated by ", "; only the regular attributes if asked. */
	public static String getAttributeList(Attributes attributes, String quote, boolean regularOnly) {
		List<String> names = new ArrayList<>();
		Iterator<AttributeRole> roles = regularOnly ? attributes.regularAttributes() : attributes.allAttributeRoles();
		roles.forEachRemaining(r -> names.add(quote + r.getAttribute().getName() + quote));
		return String.join(", ", names);
	}

	/** A new alias for a column or subquery that is not the name of one of the attributes. */
	public static String newUniqueAlias(String base, Attributes attributes) {
		List<String> names = new ArrayList<>();
		attributes.allAttributes().forEachRemaining(a -> names.add(a.getName()));
		return CommonUtils.newUniqueAlias(base, names);
	}

	/** Renames attributes to their canonical Hive names, adding "_2", "_3", ... where names collide. */
	public static void canonizeAndUniquifyAttributes(Set<Attribute> attributes) {
		Set<String> used = new HashSet<>();
		for (Attribute attribute : attributes) {
			attribute.setName(uniqueCanonicalName(attribute.getName(), used));
		}
	}

	public static void canonizeAndUniquifyAttributeMetaDatas(Set<AttributeMetaData> attributes) {
		Set<String> used = new HashSet<>();
		for (AttributeMetaData amd : attributes) {
			amd.setName(uniqueCanonicalName(amd.getName(), used));
		}
	}

	private static String uniqueCanonicalName(String name, Set<String> used) {
		String canonical = HiveStaticUtils.getCanonicalAttributeName(name);
		String unique = canonical;
		for (int i = 2; !used.add(unique); i++) {
			unique = canonical + "_" + i;
		}
		return unique;
	}

	/**
	 * Splits the inside of a Hive array or struct as returned by the driver ("a","b\"c" or 0.5,1.0E-3) into its
	 * elements, without the quotes and escapes.
	 */
	public static String[] splitEscapedStringArray(String text) {
		List<String> parts = new ArrayList<>();
		if (text.trim().isEmpty()) {
			return new String[0];
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean escaped = false;
		for (char c : text.toCharArray()) {
			if (escaped) {
				current.append(c);
				escaped = false;
			} else if (quoted && c == '\\') {
				escaped = true;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				parts.add(current.toString());
				current.setLength(0);
			} else if (quoted || !Character.isWhitespace(c)) {
				current.append(c);
			}
		}
		parts.add(current.toString());
		return parts.toArray(new String[0]);
	}

	// ----- output for the user -----

	public static String formatOutputInteger(long value) {
		return NumberFormat.getIntegerInstance(Locale.US).format(value);
	}

	/** Transferred and total size, e.g. "1.5 MB / 20.0 MB". */
	public static String formatProgressInBytes(long current, long total) {
		return formatBytes(current) + " / " + formatBytes(total);
	}

	private static String formatBytes(long bytes) {
		String[] units = {"B", "kB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " B" : String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	public static void logProgress(Logger logger, String message) {
		logProgress(logger, Level.INFO, message);
	}

	/** Logs to the given progress logger, if any. */
	public static void logProgress(Logger logger, Level level, String message) {
		if (logger != null) {
			logger.log(level, message);
		}
	}

	// ----- exceptions -----

	/** The message followed by the messages of the exception and its causes (each once). */
	public static String formatOperatorExceptionMessage(String message, Throwable e) {
		List<String> parts = new ArrayList<>();
		if (message != null && !message.isEmpty()) {
			parts.add(message.trim());
		}
		Set<Throwable> seen = new HashSet<>();
		for (Throwable t = e; t != null && seen.add(t); t = t.getCause()) {
			String m = t.getMessage();
			if (m != null && !m.isEmpty() && parts.stream().noneMatch(p -> p.contains(m.trim()))) {
				parts.add(m.trim());
			}
		}
		return String.join(" ", parts);
	}

	public static OperatorException formattedOperatorException(Throwable e) {
		return formattedOperatorException(null, e);
	}

	public static OperatorException formattedOperatorException(String message, Throwable e) {
		return new OperatorException(formatOperatorExceptionMessage(message, e), e);
	}

	/** The OperatorException an action run as another user (doAs) threw, or one wrapping what else it threw. */
	public static OperatorException unwrapUndeclaredThrowable(UndeclaredThrowableException e) {
		Throwable cause = e.getUndeclaredThrowable() != null ? e.getUndeclaredThrowable() : e.getCause();
		if (cause instanceof OperatorException) {
			return (OperatorException) cause;
		}
		return formattedOperatorException(null, cause == null ? e : cause);
	}

	/** A killed Hive or Spark job: stops the nest like the process when the process was stopped. */
	public static void checkProcessJobStop(ObsavoNest nest, OperationKilledException e) throws ProcessStoppedException {
		nest.checkForStop();
	}

	/** Adds a setup error: the operator's job cannot be done on Impala. */
	public static void addImpalaDoesNotSupportError(Operator operator, String job) {
		operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(),
				"obsavo.impala_not_supported", job));
	}

	// ----- data -----

	/** The HadoopExampleSet an object to display stands for. */
	public static HadoopExampleSet getHadoopExampleSet(Object renderable) throws UserError {
		if (renderable instanceof HadoopExampleSet) {
			return (HadoopExampleSet) renderable;
		}
		throw new UserError(null, 1008, renderable);
	}

	/** An example set in memory of the rows read, with the attributes' roles taken from the Hive set by name. */
	public static ExampleSet createMemoryExampleSet(ExampleTable table, HadoopExampleSet hes) {
		Map<Attribute, String> roles = new LinkedHashMap<>();
		for (Attribute column : table.getAttributes()) {
			if (column != null) {
				AttributeRole role = hes.getAttributes().getRole(column.getName());
				roles.put(column, role == null ? null : role.getSpecialName());
			}
		}
		ExampleSet es = table.createExampleSet(roles);
		es.getAnnotations().addAll(hes.getAnnotations());
		return es;
	}

	/** Gives the target the ports the source's data came through, in the same order, ahead of its own. */
	public static void copyGenerationHistory(HadoopExampleSetMetaData target, HadoopExampleSetMetaData source) {
		List<OutputPort> history = source.getGenerationHistory();
		if (history != null) {
			for (ListIterator<OutputPort> it = history.listIterator(history.size()); it.hasPrevious(); ) {
				target.addToHistory(it.previous());
			}
		}
	}

	// ----- models built from query results -----

	/**
	 * A host model of the given class for the training set, with its fields (of the class or its superclasses) set
	 * to the values of the map by field name.
	 */
	public static Object constructModelAndDeclareFields(Class<?> modelClass, Object inputModel, ExampleSet trainingSet,
			Map<String, Object> fieldValues) {
		try {
			Constructor<?> constructor = modelClass.getConstructor(ExampleSet.class);
			Object model = constructor.newInstance(trainingSet);
			setFields(model, fieldValues);
			return model;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not build the model " + modelClass.getSimpleName() + ": " + e, e);
		}
	}

	/** A copy of the given criterion (of the given class), with its fields set to the values of the map by field name. */
	public static <T> T constructPerformanceAndDeclareFields(Class<T> criterionClass, Object inputCriterion,
			Map<String, Object> fieldValues) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(inputCriterion);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				T criterion = criterionClass.cast(in.readObject());
				setFields(criterion, fieldValues);
				return criterion;
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Could not build the criterion " + criterionClass.getSimpleName() + ": " + e, e);
		}
	}

	/** Fills the public fields of the skeleton with the values of the model's fields of the same names. */
	public static Object constructSkeletonFromModel(Object skeleton, Object model) {
		try {
			for (Field target : skeleton.getClass().getFields()) {
				Field source = findField(model.getClass(), target.getName());
				if (source != null) {
					source.setAccessible(true);
					target.set(skeleton, source.get(model));
				}
			}
			return skeleton;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not read the model " + model.getClass().getSimpleName() + ": " + e, e);
		}
	}

	private static void setFields(Object object, Map<String, Object> fieldValues) throws ReflectiveOperationException {
		for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
			Field field = findField(object.getClass(), entry.getKey());
			if (field == null) {
				throw new NoSuchFieldException(entry.getKey());
			}
			field.setAccessible(true);
			field.set(object, entry.getValue());
		}
	}

	private static Field findField(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	// ----- environment -----

	public static boolean isTestDebugModeEnabled() {
		return ObsavoSystemProperties.TEST_DEBUG_MODE_ENABLED;
	}

	/** The name of the process an operator runs in (its repository location), null if it has none. */
	public static String getProcessName(Operator operator) {
		if (operator == null || operator.getProcess() == null) {
			return null;
		}
		RepositoryLocation location = operator.getProcess().getRepositoryLocation();
		return location == null ? null : location.getName();
	}

	/** Whether the host runs on a server (not the desktop application). */
	public static boolean isRunningOnServer() {
		return isRunningInsideJobContainer() || isRunningInsideScoringAgent();
	}

	public static boolean isRunningInsideJobContainer() {
		return SolreVex.getExecutionMode() == SolreVex.ExecutionMode.JOB_CONTAINER;
	}

	public static boolean isRunningInsideScoringAgent() {
		return "SCORING_AGENT".equals(SolreVex.getExecutionMode().name());
	}

	public static boolean isRunningOnAiHub() {
		return "AIHUB".equals(SolreVex.getExecutionMode().name());
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}

	/** The operating system user, lower case and without a Windows domain. */
	public static String getNormalizedOSUsername() {
		String user = System.getProperty("user.name", "");
		int domain = user.lastIndexOf('\\');
		return (domain >= 0 ? user.substring(domain + 1) : user).toLowerCase(Locale.ROOT);
	}

	/** The Hadoop user of the connection, else the operating system user. */
	public static String getNonEmptyUsername(ObsavoConnectionEntry entry) {
		String user = entry == null ? null : entry.getHadoopUsername();
		return user == null || user.trim().isEmpty() ? getNormalizedOSUsername() : user;
	}

	/** The key the host encrypts the user's stored secrets with, null if it cannot be had. */
	public static Key getUserKey() {
		try {
			return KeyGeneratorTool.getUserKey();
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Could not get the user key: " + e.getMessage(), e);
			return null;
		}
	}

	/** The names of the connections the user has. */
	public static Set<String> getExistingConnectionNames() {
		return ObsavoConnectionService.getInstance().getConnectionEntries().stream().map(ObsavoConnectionEntry::getName)
				.collect(Collectors.toCollection(TreeSet::new));
	}

	/** A file in the host's configuration directory. */
	public static File getConfigFile(String name) {
		return new File(ParameterService.getUserConfigDir(), name);
	}

	/** The directory of the extension's logs, in the host's configuration directory (created if needed). */
	public static File getLogDir() {
		File dir = getConfigFile(LOG_DIR_NAME);
		dir.mkdirs();
		return dir;
	}

	/** The platform class loader (parent of the extension's Hadoop class loaders), or null where there is none. */
	public static ClassLoader getPlatformClassoaderOrNull() {
		return ClassLoader.getPlatformClassLoader();
	}

	/** The YARN application id of a MapReduce job id: job_1234_0001 → application_1234_0001. */
	public static String getAppIdByJobId(String jobId) {
		return jobId.startsWith("job_") ? "application_" + jobId.substring("job_".length()) : jobId;
	}

	/**
	 * Checks whether the cluster-internal host names of the connection's host mapping ("host=address" pairs
	 * separated by commas, semicolons or line breaks) resolve here, logging those that don't (their mapping is used).
	 */
	public static void resolveClusterInternalAddresses(String hostMapping) {
		if (hostMapping == null || hostMapping.trim().isEmpty()) {
			return;
		}
		for (String pair : hostMapping.split("[,;\\n]")) {
			String host = pair.split("[=:]", 2)[0].trim();
			if (host.isEmpty()) {
				continue;
			}
			try {
				InetAddress.getByName(host);
			} catch (UnknownHostException e) {
				LogService.getRoot().fine("Cluster-internal host " + host + " does not resolve here; its mapping is used");
			}
		}
	}

	/** Logs the threads renewing Kerberos or delegation tokens. */
	public static void logTokenRenewalThreads(Logger logger) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			String name = thread.getName().toLowerCase(Locale.ROOT);
			if (name.contains("renew") || name.contains("token")) {
				logger.fine("Token renewal thread: " + thread.getName() + " (" + thread.getState() + ")");
			}
		}
	}

	// ----- files -----

	/** A resource packed with the extension. */
	public static InputStream getResourceInputStream(String path) throws IOException {
		String name = path.startsWith("/") ? path.substring(1) : path;
		InputStream in = ObsavoTools.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException("Resource not found: " + path);
		}
		return in;
	}

	/** The paths of the files in a directory whose names match a wildcard (e.g. "hadoop-*.jar"). */
	public static ArrayList<String> listMatchingFiles(String directory, String wildcard) {
		ArrayList<String> files = new ArrayList<>();
		File[] entries = new File(directory).listFiles();
		if (entries == null) {
			return files;
		}
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + wildcard);
		for (File f : entries) {
			if (f.isFile() && matcher.matches(Paths.get(f.getName()))) {
				files.add(f.getAbsolutePath());
			}
		}
		files.sort(null);
		return files;
	}

	/** Empties a file (if it exists); a failure is only logged. */
	public static void truncateFile(File file) {
		if (file != null && file.exists()) {
			try {
				new FileOutputStream(file).close();
			} catch (IOException e) {
				LogService.getRoot().log(Level.FINE, "Could not empty " + file, e);
			}
		}
	}

	/** Adds a file to a zip under the given name. */
	public static void addFileToZip(ZipOutputStream zip, File file, String name) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
	}
}
