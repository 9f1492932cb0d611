/*
 * Tests feed the static createEntry a list of paths and check the connection entry it builds. The
 * paths are the client configuration resource folder, zip and tar.gz archives made from it, or a
 * folder with no configuration files. The checks cover addresses, ports, Kerberos principals,
 * Spark settings and the warning that lists conflicting values. A @BeforeAll installs one Hadoop
 * version, whose defaults the instance createEntry falls back to when it is handed configuration
 * maps directly. clientConfiguration and hadoopVersions are package visible, so
 * ObsavoConnectionEntryXmlTest reuses the same fixture and version setup.
 */
package eu.obsavo.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;
import eu.obsavo.spark.SparkVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importing a connection from a cluster's client configuration files (the "add automatically"
 * job of the new connection dialog), as a directory and as the archives the dialog accepts.
 */
class EntryFromConfigurationBuilderTest {

	/**
	 * Name of the only Hadoop version registered below; addressesFollowTheClusterLayout fetches
	 * that version back through getOtherVersion.
	 */
	static final String OTHER_VERSION = "hadoop-other";

	@BeforeAll
	static void hadoopVersions() {
		// Replaces the known Hadoop versions with this single entry; the fallback ports asserted
		// later, 8020 for the name node and 10020 for job history, are among its arguments.
		HadoopVersions.setHadoopVersions(new HadoopVersionProperties[] { HadoopVersionProperties.create(OTHER_VERSION, "Other",
				8020, 10020, 8021, 8032, 10000, true, null, null, null, 21050, "", "hive2-hive_0.13.0", "spark_3",
				"hdfs:///apps/spark/default.zip", null) });
	}

	/**
	 * Turns the class path resource folder into a file system path, which works when the test
	 * resources lie in a directory on disk.
	 */
	static Path clientConfiguration() throws Exception {
		return Paths.get(EntryFromConfigurationBuilderTest.class.getResource("/eu/obsavo/connections/clientconf").toURI());
	}

	@Test
	void importsTheClusterFromItsClientConfigurationFiles() throws Exception {
		// createEntry takes paths and a connection name, and returns the entry together with a
		// status and a message.
		EntryFromConfigurationBuilder.EntrySuccessResult result = EntryFromConfigurationBuilder.createEntry(
				List.of(clientConfiguration().toString()), "imported");
		ObsavoConnectionEntry entry = result.entry;

		assertEquals("nn.cluster.test", entry.getNameNodeAddress());
		assertEquals(8020, entry.getNameNodePort());
		assertEquals("rm.cluster.test", entry.getJobTrackerAddress());
		assertEquals(8032, entry.getJobTrackerPort());
		assertEquals("rm.cluster.test", entry.getJobHistoryServerAddress());
		assertEquals(10020, entry.getJobHistoryServerPort());
		assertEquals("meta.cluster.test:10001", entry.getHiveServerHostAndPort());
		assertTrue(entry.isKerberosSecurityEnabled());
		assertEquals("EXAMPLE.TEST", entry.getRealm());
		assertEquals("nn/_HOST@EXAMPLE.TEST", entry.getNameNodePrincipal());
		assertEquals("rm/_HOST@EXAMPLE.TEST", entry.getMapredPrincipal());
		assertEquals("hive/_HOST@EXAMPLE.TEST", entry.getHivePrincipal());
		assertEquals(SparkVersion.SPARK_3, entry.getSparkVersion());
		assertEquals("hdfs:///apps/spark/spark-libs.zip", entry.getSparkAssemblyJar());
		// The executor memory from the fixture becomes an enabled advanced Spark setting holding
		// the raw text "2g", not a byte count.
		assertEquals("2g", entry.getAdvancedSparkSettings().getEnabledValueOrNull("spark.executor.memory"));

		// files are read in name order: yarn-site.xml overrides hdfs-site.xml, but not the value
		// core-site.xml marked final; both conflicts are reported with the files they came from
		assertEquals("2", entry.getAdvancedHadoopSettings().getEnabledValueOrNull("dfs.replication"));
		assertEquals("4096", entry.getAdvancedHadoopSettings().getEnabledValueOrNull("io.file.buffer.size"));
		// Conflicts do not stop the import: the status is WARNING and the message names each key
		// with the winning value, the losing value and their files.
		assertEquals(EntryFromConfigurationBuilder.EntrySuccessResult.Status.WARNING, result.status);
		// The (?s) flag lets .* cross line breaks, so the pattern holds however the message is
		// split over lines; the message itself is the failure text.
		assertTrue(result.message.matches("(?s).*dfs\\.replication = 2 \\(.*yarn-site\\.xml\\).*3 \\(.*hdfs-site\\.xml\\).*"), result.message);
		assertTrue(result.message.matches("(?s).*io\\.file\\.buffer\\.size = 4096 \\(.*core-site\\.xml\\).*65536 \\(.*hdfs-site\\.xml\\).*"), result.message);
	}

	@Test
	void archivesImportAsTheDirectoryDoes(@TempDir Path tmp) throws Exception {
		// The entry imported from the directory is the reference that each archive result is
		// compared with.
		ObsavoConnectionEntry fromDirectory = EntryFromConfigurationBuilder.createEntry(List.of(clientConfiguration().toString()), "c").entry;

		Path zip = tmp.resolve("client-config.zip");
		try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(Files.newOutputStream(zip))) {
			// Each file is stored under etc/conf/, so the archives hold the files one folder
			// deeper than the directory import does, and the import must still find them.
			pack(out, (file, name) -> out.createArchiveEntry(file.toFile(), name));
		}
		Path tarGz = tmp.resolve("client-config.tar.gz");
		// The tar stream is wrapped in gzip so the content matches the .tar.gz name; closing the
		// outer stream finishes the tar and then the gzip trailer.
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GzipCompressorOutputStream(Files.newOutputStream(tarGz)))) {
			pack(out, (file, name) -> out.createArchiveEntry(file.toFile(), name));
		}

		for (Path archive : List.of(zip, tarGz)) {
			ObsavoConnectionEntry fromArchive = EntryFromConfigurationBuilder.createEntry(List.of(archive.toString()), "c").entry;
			// The archive path is the failure message, so a failure names the format that imported
			// differently.
			assertTrue(fromArchive.isTheSameAs(fromDirectory), archive.toString());
		}
	}

	@Test
	void aSelectionWithoutConfigurationFilesIsRejected(@TempDir Path tmp) throws Exception {
		// The folder's only file has text that looks like a setting but is not a configuration
		// file, and createEntry must throw IOException for such a selection.
		Files.writeString(tmp.resolve("notes.txt"), "fs.defaultFS=hdfs://elsewhere:8020");
		assertThrows(IOException.class, () -> EntryFromConfigurationBuilder.createEntry(List.of(tmp.toString()), "c"));
	}

	@Test
	void addressesFollowTheClusterLayout() {
		// Uses the version registered in hadoopVersions, so this test depends on that @BeforeAll
		// having run.
		HadoopVersionProperties version = HadoopVersions.getOtherVersion();
		ConfigurationMapBuilder.ConfigurationMap hadoop = new ConfigurationMapBuilder.ConfigurationMap();
		hadoop.set("fs.defaultFS", "hdfs://master.cluster.test:9000");
		hadoop.set("yarn.resourcemanager.address", "master.cluster.test:8050");
		// The instance createEntry takes the Hadoop map, two more maps left empty here, the name
		// and the version, and reads no files.
		ObsavoConnectionEntry single = new EntryFromConfigurationBuilder().createEntry(hadoop, new ConfigurationMapBuilder.ConfigurationMap(),
				new ConfigurationMapBuilder.ConfigurationMap(), "single", version);
		// Name node and resource manager on one host give a single-master entry, and the ports
		// come from the address strings: 9000 from fs.defaultFS and 8050 from
		// yarn.resourcemanager.address.
		assertTrue(single.isSingleMasterConfiguration());
		assertEquals("master.cluster.test", single.getJobTrackerAddress());
		assertEquals(9000, single.getNameNodePort());
		assertEquals(8050, single.getJobTrackerPort());
		// the port not given falls back to the version's default
		assertEquals(10020, single.getJobHistoryServerPort());

		ConfigurationMapBuilder.ConfigurationMap ha = new ConfigurationMapBuilder.ConfigurationMap();
		// A defaultFS without a port names a nameservice; the nameservice is kept as the name node
		// address and the port falls back to the version's 8020.
		ha.set("fs.defaultFS", "hdfs://nameservice1");
		// Only a resource manager hostname is given, with no port, and the job tracker address is
		// taken from it.
		ha.set("yarn.resourcemanager.hostname", "rm1.cluster.test");
		ObsavoConnectionEntry highAvailability = new EntryFromConfigurationBuilder().createEntry(ha, new ConfigurationMapBuilder.ConfigurationMap(),
				new ConfigurationMapBuilder.ConfigurationMap(), "ha", version);
		assertEquals("nameservice1", highAvailability.getNameNodeAddress());
		assertEquals("rm1.cluster.test", highAvailability.getJobTrackerAddress());
		assertEquals(8020, highAvailability.getNameNodePort());
	}

	/**
	 * Keeps pack independent of the archive format: each caller passes the createArchiveEntry of
	 * its own stream.
	 */
	private interface EntryFactory {
		ArchiveEntry create(Path file, String name) throws IOException;
	}

	/**
	 * The raw ArchiveOutputStream type is used because each format expects its own entry type,
	 * hence the suppressed warnings.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void pack(ArchiveOutputStream out, EntryFactory entries) throws Exception {
		List<Path> files;
		try (Stream<Path> list = Files.list(clientConfiguration())) {
			// The files are sorted so each archive lists them in name order, the same order in
			// which the directory import reads them.
			files = list.sorted().collect(Collectors.toList());
		}
		for (Path file : files) {
			out.putArchiveEntry(entries.create(file, "etc/conf/" + file.getFileName()));
			// The try-with-resources closes entryOut, and NonClosing ignores that close, so the
			// archive stream stays open for the next entry.
			try (OutputStream entryOut = new NonClosing(out)) {
				Files.copy(file, entryOut);
			}
			// Each entry is closed before the next putArchiveEntry call.
			out.closeArchiveEntry();
		}
	}

	/**
	 * A filter stream that ignores close and forwards bulk writes in one call;
	 * FilterOutputStream's inherited write(byte[], int, int) would pass the bytes on one at a
	 * time.
	 */
	private static final class NonClosing extends java.io.FilterOutputStream {
		NonClosing(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		/**
		 * Empty, so closing the entry stream leaves the archive open; the archive's own try block
		 * closes it.
		 */
		@Override
		public void close() {
		}
	}
}
