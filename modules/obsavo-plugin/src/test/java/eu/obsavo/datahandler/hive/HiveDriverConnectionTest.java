/*
 * Checks that a Hive connection URL built by JdbcConnectionTools reaches the driver it names. The
 * first test wraps a prefix-checking driver in a HiveDriverShim named "obsavo_" plus the built-in
 * driver, and builds a URL for every HiveVersion. The second compiles a tiny
 * org.apache.hive.jdbc.HiveDriver into a jar in a temporary directory. It then loads that jar
 * through CustomHiveDriver and asks DriverManager which driver accepts the resulting URL.
 */
package eu.obsavo.datahandler.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.classloader.CustomHiveDriver;
import eu.obsavo.classloader.HiveDriverShim;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The URL a connection builds reaches the driver it names: the built-in driver's shim (registered at
 * start-up under "obsavo_" + the driver) or the custom driver loaded from the user's jar directory.
 */
class HiveDriverConnectionTest {

	/**
	 * Takes HiveServer2 URLs, as the Hive driver does.
	 */
	static class HiveServer2Urls implements Driver {
		@Override
		public Connection connect(String url, Properties info) {
			return null;
		}

		@Override
		public boolean acceptsURL(String url) {
			return url.startsWith("jdbc:hive2://");
		}

		@Override
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		@Override
		public int getMajorVersion() {
			return 1;
		}

		@Override
		public int getMinorVersion() {
			return 0;
		}

		@Override
		public boolean jdbcCompliant() {
			return false;
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}
	}

	/**
	 * Fills a HiveConfiguration the way a connection does: the driver's prefix, plus the version's
	 * tag and Impala flag, for a fixed host, port and database.
	 */
	private static String url(HiveJDBCInterface driver, HiveVersion version) {
		HiveConfiguration conf = new HiveConfiguration();
		conf.setHiveVersion(version);
		conf.setHiveServerHostAndPort("127.0.0.1:10000");
		conf.setHiveDB("default");
		conf.setConnectionStringPrefix(driver.getConnectionStringPrefix());
		conf.setConnectionStringTag(version.getConnectionStringTag());
		conf.setImpala(version.isImpala());
		return JdbcConnectionTools.getConnectionString(conf);
	}

	@Test
	void builtInDriverShimTakesTheUrlsOfItsConnections() throws SQLException {
		Driver shim = new HiveDriverShim("obsavo_" + HiveJDBC.Hive_JDBC_13, new HiveServer2Urls());
		// Every version, Impala ones included, must produce a URL the shim accepts.
		for (HiveVersion version : HiveVersion.values()) {
			String url = url(HiveJDBC.Hive_JDBC_13, version);
			assertTrue(shim.acceptsURL(url), url);
		}
		// A URL without the shim's prefix is refused, although the wrapped driver alone would take
		// it.
		assertFalse(shim.acceptsURL("jdbc:hive2://127.0.0.1:10000/default"));
		// Looking the driver up by its id and by its displayable name returns the same constant.
		assertEquals(HiveJDBC.Hive_JDBC_13, HiveJDBC.getFromId(HiveJDBC.Hive_JDBC_13.getId()));
		assertEquals(HiveJDBC.Hive_JDBC_13, HiveJDBC.getFromDisplayableName(HiveJDBC.Hive_JDBC_13.getDisplayableName()));
	}

	@Test
	void customDriverIsLoadedFromItsJarsAndTakesItsUrls(@TempDir Path dir) throws Exception {
		writeDriverJar(dir.resolve("hive-jdbc.jar"), dir.resolve("src"));

		// Reads the driver jars found in the directory and registers a shim for them.
		CustomHiveDriver custom = CustomHiveDriver.getCustomHiveDriver(dir.toString());
		// the driver class needs java.sql, which the platform class loader sees
		assertNotNull(custom.getClassLoader(null));

		String url = url(custom, HiveVersion.Hive2);
		// DriverManager returns a shim for the custom URL, so loading the jar registered one.
		Driver registered = DriverManager.getDriver(url);
		assertTrue(registered instanceof HiveDriverShim);
		// The built-in driver's URL does not begin with the custom shim's prefix, so DriverManager
		// cannot route it to the custom driver.
		assertFalse(url(HiveJDBC.Hive_JDBC_13, HiveVersion.Hive2).startsWith("obsavo_" + custom.getConnectionStringPrefix()));
	}

	/**
	 * Compiled at run time so the class exists only in the custom driver's jar; its acceptsURL
	 * matches HiveServer2Urls.
	 */
	private static final String DRIVER_SOURCE = String.join("\n",
			"package org.apache.hive.jdbc;",
			"import java.sql.*;",
			"import java.util.Properties;",
			"public class HiveDriver implements Driver {",
			"  public Connection connect(String url, Properties info) { return null; }",
			"  public boolean acceptsURL(String url) { return url.startsWith(\"jdbc:hive2://\"); }",
			"  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }",
			"  public int getMajorVersion() { return 1; }",
			"  public int getMinorVersion() { return 0; }",
			"  public boolean jdbcCompliant() { return false; }",
			"  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }",
			"}");

	/**
	 * A jar with org.apache.hive.jdbc.HiveDriver, compiled here so that only the custom class loader
	 * has it.
	 */
	private static void writeDriverJar(Path jar, Path src) throws Exception {
		Path source = src.resolve("org/apache/hive/jdbc/HiveDriver.java");
		Files.createDirectories(source.getParent());
		Files.writeString(source, DRIVER_SOURCE);
		// Null streams send compiler input and output to System.in, System.out and System.err, and
		// 0 means success; getSystemJavaCompiler returns null when no JDK compiler is present.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), source.toString()));
		try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
			// The entry name must match the package path, or the class loader cannot find the
			// class in the jar.
			jarOut.putNextEntry(new JarEntry("org/apache/hive/jdbc/HiveDriver.class"));
			jarOut.write(Files.readAllBytes(src.resolve("org/apache/hive/jdbc/HiveDriver.class")));
			jarOut.closeEntry();
		}
	}
}
