/*
 * Turns a cluster's client configuration files into a connection entry in two stages. The static
 * createEntry walks the given paths with ConfigurationReader. That reader sends each file or
 * archive entry, by its path, to the Hive, Spark or Hadoop property map. The three resulting maps
 * go to the instance createEntry, which derives host addresses, ports, HiveServer2 high
 * availability, Kerberos principals and the Spark archive, and copies the properties into the
 * advanced settings. Conflicts recorded while reading, and a missing NameNode address, turn the
 * result into a WARNING.
 */
package eu.obsavo.connections;

import com.solrevex.tools.LogService;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.connections.manager.ClusterManagerHandler;
import eu.obsavo.spark.SparkVersion;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Creates a connection entry from a cluster's client configuration: the Hadoop (core, HDFS, YARN,
 * MapReduce), Hive and Spark properties, either read by a cluster manager handler or from the
 * configuration files the user picks (.xml/.conf/.properties files, directories, .zip, .tar,
 * .tar.gz archives).
 */
public class EntryFromConfigurationBuilder {

	/** The entry built from the files, and whether (and why) it needs the user's attention. */
	public static class EntrySuccessResult {

		public enum Status {
			SUCCESS, WARNING
		}

		public final ObsavoConnectionEntry entry;
		public final Status status;
		public final String message;

		public EntrySuccessResult(ObsavoConnectionEntry entry, Status status, String message) {
			this.entry = entry;
			this.status = status;
			this.message = message;
		}
	}

	/**
	 * Reads the configuration files (paths of files, directories or archives) and builds an entry
	 * named name for a cluster of the "Other" Hadoop version. The result is a WARNING when a
	 * property had different values in several files (the message names the files) or when no
	 * NameNode address was found.
	 */
	public static EntrySuccessResult createEntry(List<String> files, String name) throws IOException {
		// One builder reads every file, but each service keeps its own map. A key that appears in
		// both a Hadoop file and a Hive file is therefore not reported as a conflict.
		ConfigurationMapBuilder builder = new ConfigurationMapBuilder();
		ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation hadoop = new ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation();
		ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation hive = new ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation();
		ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation spark = new ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation();
		ConfigurationReader reader = new ConfigurationReader(builder, hadoop, hive, spark);
		// Paths are read in the order given. Unless a key is marked final, a later path's value
		// wins and the earlier value is listed as a conflict.
		for (String file : files) {
			reader.read(Paths.get(file));
		}
		// filesRead counts only files whose path matched one of the three patterns. Input holding
		// nothing that matches ends here rather than producing an empty entry.
		if (reader.filesRead == 0) {
			throw new IOException("No Hadoop, Hive or Spark client configuration file found in " + files);
		}

		// The entry is built for the "Other" Hadoop version; its default ports fill in any port
		// the files leave out once at least one port is given.
		ObsavoConnectionEntry entry = new EntryFromConfigurationBuilder().createEntry(hadoop.createConfigurationMap(),
				hive.createConfigurationMap(), spark.createConfigurationMap(), name, HadoopVersions.getOtherVersion());

		List<String> warnings = new ArrayList<>();
		if (entry.getNameNodeAddress() == null || entry.getNameNodeAddress().isEmpty()) {
			warnings.add("No NameNode address (fs.defaultFS) found in the configuration files.");
		}
		for (ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation conf : List.of(hadoop, hive, spark)) {
			for (Map.Entry<String, List<ConfigurationMapBuilder.ValueOrigin>> conflict : conf.getConflicts().entrySet()) {
				warnings.add(String.format("%s = %s is used; also set to %s", conflict.getKey(), conf.get(conflict.getKey()),
						conflict.getValue().stream().map(String::valueOf).collect(Collectors.joining(", "))));
			}
		}
		return warnings.isEmpty() ? new EntrySuccessResult(entry, EntrySuccessResult.Status.SUCCESS, null)
				: new EntrySuccessResult(entry, EntrySuccessResult.Status.WARNING, String.join("\n", warnings));
	}

	/** Sorts the configuration files into Hadoop, Hive and Spark properties by their names. */
	private static class ConfigurationReader {

		private final ConfigurationMapBuilder builder;
		/**
		 * A list rather than a map, because order matters. The first pattern that matches a
		 * location wins, and the Hive and Spark patterns are tried before the Hadoop one.
		 */
		private final List<Map.Entry<Pattern, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation>> targets = new ArrayList<>();
		private int filesRead;

		ConfigurationReader(ConfigurationMapBuilder builder, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation hadoop,
				ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation hive, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation spark) {
			this.builder = builder;
			targets.add(Map.entry(Pattern.compile(ClusterManagerHandler.ServiceType.HIVE.getPattern()), hive));
			targets.add(Map.entry(Pattern.compile(ClusterManagerHandler.ServiceType.SPARK.getPattern()), spark));
			targets.add(Map.entry(Pattern.compile(ClusterManagerHandler.ServiceType.HADOOP.getPattern()), hadoop));
		}

		void read(Path path) throws IOException {
			if (Files.isDirectory(path)) {
				List<Path> children;
				// Files.walk also descends into nested directories. Sorting the regular files
				// makes the reading order, and so which value wins a conflict, independent of the
				// file system's listing order.
				try (Stream<Path> walk = Files.walk(path)) {
					children = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
				}
				for (Path child : children) {
					read(child);
				}
				return;
			}
			// The archive type comes only from the lower-cased file name, so CONF.TGZ is read as a
			// gzipped tar. Any other name is handed to readFile as a single configuration file.
			String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
			// The try block closes the file stream after the whole file, or every archive entry,
			// has been read.
			try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
				if (name.endsWith(".zip")) {
					readArchive(new ZipArchiveInputStream(in), path);
				} else if (name.endsWith(".tar")) {
					readArchive(new TarArchiveInputStream(in), path);
				} else if (name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
					readArchive(new TarArchiveInputStream(new GzipCompressorInputStream(in)), path);
				} else {
					readFile(in, path.toString());
				}
			}
		}

		/**
		 * Entry locations are written as the archive path, "!/" and the entry name, for example
		 * conf.zip!/hadoop/core-site.xml. The patterns are matched against that whole string.
		 */
		private void readArchive(ArchiveInputStream<?> archive, Path archivePath) throws IOException {
			ArchiveEntry entry;
			while ((entry = archive.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					// the parser closes what it reads; the archive must stay open for the next entry
					readFile(CloseShieldInputStream.wrap(archive), archivePath + "!/" + entry.getName());
				}
			}
		}

		/**
		 * A file goes to at most one map. A location matching no pattern is only logged at FINE
		 * level and not counted, and its stream is left unread.
		 */
		private void readFile(InputStream in, String location) throws IOException {
			for (Map.Entry<Pattern, ConfigurationMapBuilder.FinalizedConfigurationMapWithLocation> target : targets) {
				if (target.getKey().matcher(location).matches()) {
					builder.addProperties(in, target.getValue(), location);
					filesRead++;
					return;
				}
			}
			LogService.getRoot().log(Level.FINE, "Not a client configuration file, skipped: " + location);
		}
	}

	/**
	 * The entry for the given properties: the NameNode, ResourceManager, JobHistory server and
	 * HiveServer2 addresses, Kerberos and its principals, the Spark archive; the Hadoop properties
	 * go to the advanced Hadoop settings and the spark.* ones to the advanced Spark settings.
	 */
	public ObsavoConnectionEntry createEntry(ConfigurationMapBuilder.ConfigurationMap hadoop, ConfigurationMapBuilder.ConfigurationMap hive,
			ConfigurationMapBuilder.ConfigurationMap spark, String name, HadoopVersionProperties hadoopVersion) {
		ObsavoConnectionEntry entry = new ObsavoConnectionEntry();
		entry.setName(name);
		// Without a version none is set on the entry, and defaultPort then gives -1 for every port
		// the files omit.
		if (hadoopVersion != null) {
			entry.setHadoopVersion(hadoopVersion, true);
		}

		String nameNode = null;
		int nameNodePort = -1;
		String defaultFs = hadoop.get("fs.defaultFS", hadoop.get("fs.default.name"));
		if (defaultFs != null) {
			URI uri = URI.create(defaultFs.trim());
			// without a host, the authority is the nameservice of an HA NameNode pair, resolved by
			// the dfs.* settings
			nameNode = uri.getHost() != null ? uri.getHost() : uri.getAuthority();
			nameNodePort = uri.getPort();
		}
		// yarn.resourcemanager.address may carry a port, but yarn.resourcemanager.hostname holds
		// only a host, for which port() later gives -1.
		String resourceManager = hadoop.get("yarn.resourcemanager.address", hadoop.get("yarn.resourcemanager.hostname"));
		String jobHistory = hadoop.get("mapreduce.jobhistory.address");
		String resourceManagerHost = resourceManager == null ? null : host(resourceManager);
		String jobHistoryHost = jobHistory == null ? null : host(jobHistory);
		String hiveHost = hive.get("hive.server2.thrift.bind.host");
		if (hiveHost == null && hive.containsKey("hive.metastore.uris")) {
			// clients usually reach HiveServer2 on the metastore's host
			hiveHost = host(URI.create(hive.get("hive.metastore.uris").split(",")[0].trim()).getAuthority());
		}
		// A single master address is used only when the ResourceManager host equals the NameNode
		// host, and the JobHistory and Hive hosts are unknown or the same. A missing NameNode or
		// ResourceManager host therefore always leads to separate addresses.
		if (nameNode != null && nameNode.equals(resourceManagerHost) && (jobHistoryHost == null || nameNode.equals(jobHistoryHost))
				&& (hiveHost == null || nameNode.equals(hiveHost))) {
			entry.setMasterAddress(nameNode);
		} else {
			entry.setSingleMasterConfiguration(false);
			entry.setNamenodeAddress(nameNode == null ? "" : nameNode);
			entry.setJobtrackerAddress(resourceManagerHost == null ? "" : resourceManagerHost);
			// A missing JobHistory host falls back to the NameNode host; empty strings stand for
			// unknown hosts.
			entry.setJobHistoryServerAddress(jobHistoryHost == null ? nameNode == null ? "" : nameNode : jobHistoryHost);
			entry.setHiveserverAddress(hiveHost == null ? "" : hiveHost);
		}
		int resourceManagerPort = resourceManager == null ? -1 : port(resourceManager);
		int jobHistoryPort = jobHistory == null ? -1 : port(jobHistory);
		// hive.server2.thrift.port must be an integer; otherwise getInt throws
		// NumberFormatException.
		int hivePort = hive.containsKey("hive.server2.thrift.port") ? hive.getInt("hive.server2.thrift.port", -1) : -1;
		// If no file gives a port, the entry's default-ports setting is left untouched. Once any
		// port is found, all four ports are set explicitly.
		if (nameNodePort > 0 || resourceManagerPort > 0 || jobHistoryPort > 0 || hivePort > 0) {
			// the ports given by the files, the version's defaults for the others
			entry.setUseDefaultPorts(false);
			entry.setHdfsPort(nameNodePort > 0 ? nameNodePort : defaultPort(hadoopVersion, HadoopVersionProperties::getNameNodeDefaultPort));
			entry.setMapredPort(resourceManagerPort > 0 ? resourceManagerPort : defaultPort(hadoopVersion, HadoopVersionProperties::getResourceManagerDefaultPort));
			entry.setJobHistoryServerPort(jobHistoryPort > 0 ? jobHistoryPort : defaultPort(hadoopVersion, HadoopVersionProperties::getJobHistoryServerDefaultPort));
			entry.setHivePort(hivePort > 0 ? hivePort : defaultPort(hadoopVersion, HadoopVersionProperties::getHiveServerDefaultPort));
		}

		// HiveServer2 discovery through ZooKeeper needs both the flag and a quorum, and the
		// namespace defaults to hiveserver2. Otherwise a known Hive host is set as the HiveServer2
		// address, in both the single-master and the separate-master case.
		if (hive.getBoolean("hive.server2.support.dynamic.service.discovery", false) && hive.containsKey("hive.zookeeper.quorum")) {
			entry.setHiveHighAvailability(true);
			entry.setZookeeperQuorum(hive.get("hive.zookeeper.quorum"));
			entry.setZookeeperNamespace(hive.get("hive.server2.zookeeper.namespace", "hiveserver2"));
		} else if (hiveHost != null) {
			entry.setHiveserverAddress(hiveHost);
		}

		// Only "kerberos" (any case, trimmed) enables security, and a missing setting counts as
		// simple. The realm is the text after the first @ of the NameNode principal; for example,
		// nn/_HOST@LAB gives LAB.
		if ("kerberos".equalsIgnoreCase(hadoop.get("hadoop.security.authentication", "simple").trim())) {
			entry.setKerberosSecurityEnabled(true);
			String nameNodePrincipal = hadoop.get("dfs.namenode.kerberos.principal");
			if (nameNodePrincipal != null) {
				entry.setNameNodePrincipal(nameNodePrincipal);
				if (nameNodePrincipal.contains("@")) {
					entry.setRealm(nameNodePrincipal.substring(nameNodePrincipal.indexOf('@') + 1));
				}
			}
			if (hadoop.containsKey("yarn.resourcemanager.principal")) {
				entry.setMapredPrincipal(hadoop.get("yarn.resourcemanager.principal"));
			}
			if (hadoop.containsKey("mapreduce.jobhistory.principal")) {
				entry.setJobHistoryServerPrincipal(hadoop.get("mapreduce.jobhistory.principal"));
			}
			if (hive.containsKey("hive.server2.authentication.kerberos.principal")) {
				entry.setHivePrincipal(hive.get("hive.server2.authentication.kerberos.principal"));
			}
		}

		if (!spark.isEmpty()) {
			// the plug-in's Spark jobs are built for Spark 3
			entry.setSparkVersion(SparkVersion.SPARK_3);
		}
		// spark.yarn.archive is preferred over spark.yarn.jars, and the value is stored unchanged.
		String sparkArchive = spark.get("spark.yarn.archive", spark.get("spark.yarn.jars"));
		if (sparkArchive != null) {
			entry.setSparkAssemblyJar(sparkArchive);
		}

		// Every Hadoop property is copied, sorted by key and enabled, including those already
		// turned into fields above. From the Spark map only keys starting with "spark." are kept,
		// so any other line of a .conf or .properties file is dropped.
		List<KeyValueEnableElement> hadoopSettings = new ArrayList<>();
		hadoop.entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> hadoopSettings.add(new KeyValueEnableElement(e.getKey(), e.getValue(), true)));
		entry.addAllAdvancedHadoopSettings(hadoopSettings);
		List<KeyValueEnableElement> sparkSettings = new ArrayList<>();
		spark.entrySet().stream().filter(e -> e.getKey().startsWith("spark.")).sorted(Map.Entry.comparingByKey())
				.forEach(e -> sparkSettings.add(new KeyValueEnableElement(e.getKey(), e.getValue(), true)));
		entry.addAllAdvancedSparkSettings(sparkSettings);
		return entry;
	}

	/**
	 * Returns -1 when no version is given, the same value port() uses for an unknown port.
	 */
	private static int defaultPort(HadoopVersionProperties hadoopVersion, java.util.function.ToIntFunction<HadoopVersionProperties> port) {
		return hadoopVersion == null ? -1 : port.applyAsInt(hadoopVersion);
	}

	/**
	 * Cuts at the last colon: rm1:8032 gives rm1, and a bare host is returned trimmed.
	 */
	private static String host(String address) {
		int colon = address.lastIndexOf(':');
		return (colon < 0 ? address : address.substring(0, colon)).trim();
	}

	/**
	 * Returns -1 when there is no colon or the text after the last colon is not a number. For
	 * example, rm1:8032 gives 8032 and rm1 gives -1; callers treat only values above zero as
	 * ports.
	 */
	private static int port(String address) {
		int colon = address.lastIndexOf(':');
		if (colon < 0) {
			return -1;
		}
		try {
			return Integer.parseInt(address.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
