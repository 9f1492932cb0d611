package eu.obsavo.classloader;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import eu.obsavo.datahandler.hive.HiveJDBC;
import eu.obsavo.datahandler.hive.HiveVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Settings of one Hadoop distribution, stored as strings under the "hadoopversion." prefix. The
 * mapreduce jar list is kept in a field, outside the property table.
 */
public class HadoopVersionProperties extends Properties {

	private static final long serialVersionUID = 3136774702038762401L;

	private static final String PREFIX = "hadoopversion.";

	private static final int DEFAULT_PORT_NUMBER = -1;

	public static final String PROP_NAME = PREFIX + "name";

	public static final String PROP_ID = PREFIX + "id";

	public static final String PROP_NAME_NODE_PORT = PREFIX + "namenodeport";

	public static final String PROP_JOB_HISTORY_PORT = PREFIX + "jobhistoryport";

	@Deprecated
	private static final String PROP_JOB_TRACKER_PORT = PREFIX + "jobtrackerport";

	public static final String PROP_HIVE_PORT = PREFIX + "hiveport";

	public static final String PROP_RESOURCE_MANAGER_PORT = PREFIX + "resourcemanagerport";

	public static final String PROP_IMPALA_PORT = PREFIX + "impalaport";

	public static final String PROP_IMPLA_POST_FIX = PREFIX + "impalapostfix";

	public static final String PROP_SECURITY = PREFIX + "security";

	public static final String PROP_YARN_JARS = PREFIX + "yarn.jars";

	public static final String PROP_LOCAL_JARS = PREFIX + "localjars";

	public static final String PROP_DEFAULT_HIVE = PREFIX + "defaulthive";

	public static final String PROP_DEFAULT_SPARK_VERSION = PREFIX + "defaultsparkversion";

	public static final String PROP_DEFAULT_SPARK_ASSEMBLY = PREFIX + "defaultsparkassembly";

	public static final String PROP_PARENT = PREFIX + "parent";

	public static final String PROP_DEPRECATED = PREFIX + "deprecated";

	public static final String PROP_USER_SELECTABLE = PREFIX + "userSelectable";

	private final List<String> mapreduceJarList = new ArrayList<>();

	/**
	 * Create the HadoopVersionProperties from a InputStream
	 *
	 * @param hadoopVersionId Id of Hadoop
	 * @param is InputStream containing properties
	 * @param mapreduceJarList mapreduce jars to add
	 * @return new HadoopVersionProperties
	 * @throws IOException if reading the stream fails
	 */
	public static HadoopVersionProperties create(String hadoopVersionId, InputStream is, List<String> mapreduceJarList) throws IOException {
		HadoopVersionProperties hvp = new HadoopVersionProperties();
		hvp.load(is, hadoopVersionId, mapreduceJarList);
		return hvp;
	}

	/**
	 * Null or empty strings are not stored, so the key stays absent and the getters return their
	 * defaults.
	 */
	private static void setProperty(Properties prop, String key, String o) {
		if ((null != o) && !o.isEmpty()) {
			prop.setProperty(key, o);
		}
	}

	/**
	 * Arrays are stored joined with commas, e.g. {"a.jar","b.jar"} becomes "a.jar,b.jar". An empty
	 * array joins to "" and is therefore not stored.
	 */
	private static void setProperty(Properties prop, String key, String[] o) {
		if (null != o) {
			setProperty(prop, key, String.join(",", o));
		}
	}

	/**
	 * Int and boolean arguments box to this overload and are always stored, so a port of -1 is
	 * written as "-1" rather than skipped.
	 */
	private static void setProperty(Properties prop, String key, Object o) {
		if (null != o) {
			setProperty(prop, key, String.valueOf(o));
		}
	}

	/**
	 * Creates the properties from the given values.
	 *
	 * @param id unique Id
	 * @param name name of hadoop
	 * @param namenodeDefaultPort default port number of namenode
	 * @param jobHistoryServerDefaultPort default port number of jobHistoryServer
	 * @param jobtrackerDefaultPort default port number of jobTracker
	 * @param resourcemanagerDefaultPort default port number of resourceManager
	 * @param hiveserverDefaultPort default port number of hiveserver
	 * @param supportSecurity whether this provider supports security (Kerberos)
	 * @param yarnDependencies array of name(s) of jars that are required to run
	 * @param mapreduceDependencies array of name(s) of mapreduce jars that are required to run
	 * @param localDependencies array of name(s) of jars that are required to run
	 * @param impalaDefaultPort default port number of impala
	 * @param impalaDefaultPostFix default value of impala
	 * @param defaultHive default value of hive version
	 * @param defaultSparkVersion default value of spark version
	 * @param defaultSparkAssemblyJarLocation default value of spark assembly location
	 * @param parentId parent id
	 * @return the instance that was created
	 */
	public static HadoopVersionProperties create(String id, String name, int namenodeDefaultPort, int jobHistoryServerDefaultPort, int jobtrackerDefaultPort, int resourcemanagerDefaultPort,
												 int hiveserverDefaultPort, boolean supportSecurity, String[] yarnDependencies, String[] mapreduceDependencies, String[] localDependencies,
												 int impalaDefaultPort, String impalaDefaultPostFix, String defaultHive, String defaultSparkVersion, String defaultSparkAssemblyJarLocation, String parentId) {
		// Values are collected here and copied in last, so a non-empty id replaces the "CUSTOM" id
		// set by the constructor.
		Properties props = new Properties();
		setProperty(props, PROP_ID, id);
		setProperty(props, PROP_PARENT, parentId);
		setProperty(props, PROP_NAME, name);
		setProperty(props, PROP_NAME_NODE_PORT, namenodeDefaultPort);
		setProperty(props, PROP_JOB_HISTORY_PORT, jobHistoryServerDefaultPort);
		setProperty(props, PROP_JOB_TRACKER_PORT, jobtrackerDefaultPort);
		setProperty(props, PROP_RESOURCE_MANAGER_PORT, resourcemanagerDefaultPort);
		setProperty(props, PROP_HIVE_PORT, hiveserverDefaultPort);
		setProperty(props, PROP_DEFAULT_HIVE, defaultHive);
		setProperty(props, PROP_SECURITY, supportSecurity);
		setProperty(props, PROP_IMPALA_PORT, impalaDefaultPort);
		setProperty(props, PROP_IMPLA_POST_FIX, impalaDefaultPostFix);
		setProperty(props, PROP_DEFAULT_SPARK_VERSION, defaultSparkVersion);
		setProperty(props, PROP_DEFAULT_SPARK_ASSEMBLY, defaultSparkAssemblyJarLocation);

		setProperty(props, PROP_YARN_JARS, yarnDependencies);
		setProperty(props, PROP_LOCAL_JARS, localDependencies);

		// mapreduce jars are kept in a separate list, not as a property
		List<String> mapreduceList = Lists.newLinkedList();
		// A null or empty array leaves the empty list in place.
		if (!ArrayUtils.isEmpty(mapreduceDependencies)) {
			mapreduceList = Lists.newArrayList(mapreduceDependencies);
		}
		HadoopVersionProperties hvp = new HadoopVersionProperties("CUSTOM", mapreduceList);
		hvp.putAll(props);
		return hvp;
	}

	/**
	 * Creates the properties.
	 */
	public HadoopVersionProperties() {
		// Every instance starts with the id "EMPTY CREATE". The other constructor and load replace
		// it unless they are given a null id.
		setInitialFileProp("EMPTY CREATE", null);
	}

	/**
	 * Creates the properties with the given id and mapreduce jars.
	 *
	 * @param initialFile original file
	 * @param mapreduceJarList mapreduce jars to add
	 */
	public HadoopVersionProperties(String initialFile, List<String> mapreduceJarList) {
		this();
		setInitialFileProp(initialFile, mapreduceJarList);
	}

	/**
	 * A null id keeps the current id. Jars are appended, never replaced, so loading twice into one
	 * instance lists each jar twice.
	 */
	private void setInitialFileProp(String hadoopVersionId, List<String> mapreduceJarList) {
		if (null != hadoopVersionId) {
			setProperty(PROP_ID, hadoopVersionId);
		}
		if (null != mapreduceJarList) {
			this.mapreduceJarList.addAll(mapreduceJarList);
		}
	}

	/**
	 * Sets the id to UNKNOWN_INPUT_STREAM and adds no mapreduce jars.
	 */
	@Override
	public void load(InputStream is) throws IOException {
		// The plain Properties load also goes through the id handling, using the id
		// "UNKNOWN_INPUT_STREAM".
		load(is, "UNKNOWN_INPUT_STREAM", null);
	}

	/**
	 * Loads the properties from a stream
	 *
	 * @param is the InputStream Object to read from
	 * @param hadoopVersionId Id of Hadoop
	 * @param mapreduceJarList mapreduce jars to add
	 * @throws IOException if reading the stream fails
	 */
	public void load(InputStream is, String hadoopVersionId, List<String> mapreduceJarList) throws IOException {
		// The stream is read first, so the given id overrides any id stored in the stream.
		super.load(is);
		setInitialFileProp(hadoopVersionId, mapreduceJarList);
	}

	private int getPropInteger(String key, int defaultValue) {
		// An absent key gives the default. A stored value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
	}

	public String getId() {
		return getProperty(PROP_ID, "");
	}

	public int getNameNodeDefaultPort() {
		return getPropInteger(PROP_NAME_NODE_PORT, DEFAULT_PORT_NUMBER);
	}

	public int getJobHistoryServerDefaultPort() {
		return getPropInteger(PROP_JOB_HISTORY_PORT, DEFAULT_PORT_NUMBER);
	}

	@Deprecated
	public int getJobTrackerDefaultPort() {
		return getPropInteger(PROP_JOB_TRACKER_PORT, DEFAULT_PORT_NUMBER);
	}

	public int getResourceManagerDefaultPort() {
		return getPropInteger(PROP_RESOURCE_MANAGER_PORT, DEFAULT_PORT_NUMBER);
	}

	public int getHiveServerDefaultPort() {
		return getPropInteger(PROP_HIVE_PORT, DEFAULT_PORT_NUMBER);
	}

	public boolean getSupportSecurity() {
		// An absent key reads as false.
		return Boolean.valueOf(getProperty(PROP_SECURITY));
	}

	public int getImpalaDefaultPort() {
		return getPropInteger(PROP_IMPALA_PORT, DEFAULT_PORT_NUMBER);
	}

	public String getImpalaDefaultPostFix() {
		return getProperty(PROP_IMPLA_POST_FIX);
	}

	public String getDefaultSparkAssemblyJarLocation() {
		return getProperty(PROP_DEFAULT_SPARK_ASSEMBLY, "");
	}

	/**
	 * Returns the default sparkVersion associated with the current Hadoop distribution.
	 * <b>It could be <code>null</code>, since this property is optional.</b>
	 *
	 * @return The default sparkVersion associated with the current Hadoop distribution.
	 */
	public String getDefaultSparkVersion() {
		return getProperty(PROP_DEFAULT_SPARK_VERSION);
	}

	/**
	 * The value must have the form "<hive id>-<jdbc id>". It is split at the first '-', so "a-b-c"
	 * gives the hive id "a" and the jdbc id "b-c".
	 */
	public HiveVersion getDefaultHive() throws RuntimeException {
		String defaultHive = getProperty(PROP_DEFAULT_HIVE);
		if ((null == defaultHive) || !defaultHive.contains("-")) {
			throw new RuntimeException(String.format("Error with getting defaultHive from property [%s], is either null or does not contain expected \"-\" character [%s]", PROP_DEFAULT_HIVE, defaultHive));
		}
		return HiveVersion.getFromId(defaultHive.substring(0, defaultHive.indexOf('-')));
	}

	/**
	 * Uses the same property as getDefaultHive, but takes the part after the first '-'.
	 */
	public HiveJDBC getDefaultHiveJDBC() throws RuntimeException {
		String defaultJDBC = getProperty(PROP_DEFAULT_HIVE);
		if ((null == defaultJDBC) || !defaultJDBC.contains("-")) {
			throw new RuntimeException(String.format("Error with getting defaultHive from property [%s], is either null or does not contain expected \"-\" character [%s]", PROP_DEFAULT_HIVE, defaultJDBC));
		}
		return HiveJDBC.getFromId(defaultJDBC.substring(defaultJDBC.indexOf('-') + 1));
	}

	public String getName() {
		// Deprecated versions get a " - DEPRECATED" suffix. Lookups by name must use the suffixed
		// form.
		return String.format("%s%s", getProperty(PROP_NAME, ""), isDeprecated() ? " - DEPRECATED" : "");
	}

	private boolean idStartsWith(String str) {
		return getId().startsWith(str);
	}

	private boolean idContains(String str) {
		return getId().contains(str);
	}

	/**
	 * Distribution checks match substrings of the id. For example, an id containing
	 * "cloudera-cdh7" is both isCloudera and isCDP.
	 */
	public boolean isHDPDistribution() {
		return idContains("hdp-");
	}

	public boolean isOther() {
		return idStartsWith("hadoop-other");
	}

	public boolean isCloudera() {
		return idContains("cloudera-");
	}

	public boolean isCDP() {
		return idContains("cloudera-cdh7");
	}

	/**
	 * isEmr and isEmrLatest both reduce to the 5.x check.
	 */
	public boolean isEmr() {
		return isEmr5x();
	}

	public boolean isEmr5x() {
		return idContains("emr-5.x");
	}

	public boolean isEmrLatest() {
		return isEmr5x();
	}

	public boolean isHDInsight4() {
		return idContains("hdinsight-4");
	}

	public boolean isHDInsight() {
		return isHDInsight4();
	}

	/**
	 * @return <code>true</code> if the current item is a hidden-dummy Hadoop version property
	 */
	public boolean isDummyVersion() {
		return idContains("dummy");
	}

	/**
	 * @return <code>true</code> if the current item is the unsupported Hadoop version property
	 */
	public boolean isUnsupportedVersion() {
		return idContains("unsupported");
	}

	/**
	 * @return parent id if exists, null otherwise
	 */
	public String getParentId() {
		return getProperty(PROP_PARENT);
	}

	public boolean isDeprecated() {
		return Boolean.parseBoolean(getProperty(PROP_DEPRECATED, "false"));
	}

	public boolean isUserSelectable() {
		return Boolean.parseBoolean(getProperty(PROP_USER_SELECTABLE, "true"));
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// The hash covers both the properties and the mapreduce jar list.
		return Objects.hash(super.hashCode(), mapreduceJarList);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof HadoopVersionProperties)) {
			return false;
		}
		return super.equals(obj) && mapreduceJarList.equals(((HadoopVersionProperties) obj).mapreduceJarList);
	}

	/**
	 * @param key property key, that contains the to be split text
	 * @return List of items split by ','
	 */
	private List<String> getPropertyAsList(String key) {
		if (containsKey(key)) {
			String propertyValue = this.getProperty(key);
			// Spaces around commas are dropped, so " a.jar , b.jar " gives ["a.jar","b.jar"]. A
			// stored "" gives one empty entry. The returned list has a fixed size.
			return Arrays.asList(propertyValue.trim().split("\\s*\\,\\s*"));
		} else {
			return Lists.newArrayList();
		}
	}

	/**
	 * @return List of mapreduce jars
	 * @see #getYarnJarList()
	 */
	public List<String> getMapreduceJarList() {
		// Returns a copy, so callers cannot change the internal list.
		return new ArrayList<>(mapreduceJarList);
	}

	/**
	 * List of Yarn Jars need to be retrieved and don't appear duplicates
	 *
	 * @return List of distinct Yarn jar file-name(s) need to be loaded
	 */
	public String[] getYarnJarList() {
		//get yarn jar list
		List<String> yarnJarList = getPropertyAsList(PROP_YARN_JARS);
		// The set removes duplicates. The order of the returned array is not defined.
		Set<String> yarnJarSet = Sets.newHashSet(yarnJarList);
		// add the specific Obsavo jars
		yarnJarSet.add("obsavo-hadoop.jar");
		yarnJarSet.add("obsavo-mr.jar");
		yarnJarSet.add("obsavo-hadoop-custom.jar");
		yarnJarSet.add("obsavo-common.jar");
		yarnJarSet.add("obsavo-security.jar");

		// Mapreduce jars are shipped together with the YARN jars.
		yarnJarSet.addAll(mapreduceJarList);
		return yarnJarSet.toArray(new String[yarnJarSet.size()]);
	}

	/**
	 * @return List of distinct local jar file-name(s) need to be loaded
	 */
	public List<String> getLocalJarList() {
		//get local jar list
		List<String> localJarList = getPropertyAsList(PROP_LOCAL_JARS);
		// Only used to remove duplicates; the original order is lost.
		Set<String> localJarSet = Sets.newHashSet(localJarList);
		return new ArrayList<>(localJarSet);
	}

	public boolean supportsSpark() {
		// Spark counts as supported when an assembly jar location is set.
		return !getDefaultSparkAssemblyJarLocation().isEmpty();
	}
}
