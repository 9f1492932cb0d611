package eu.obsavo.classloader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class HiveDriverShim implements Driver {

	private String prefix;
	private Driver driver;
	private ClassLoader classLoader;

	public HiveDriverShim(String prefix, Driver d) {
		this(prefix, d, null);
	}

	public HiveDriverShim(String prefix, Driver d, ClassLoader classLoader) {
		this.prefix = prefix;
		this.driver = d;
		this.classLoader = classLoader;
	}

	@Override
	public boolean acceptsURL(String u) throws SQLException {
		// The prefix check runs first, so normalizeUrl only ever cuts URLs that carry the prefix;
		// a null URL throws NullPointerException here.
		if (!u.startsWith(this.prefix)) {
			return false;
		}
		String url = normalizeUrl(u);
		try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(classLoader)) {
			return this.driver.acceptsURL(url);
		}
	}

	private String normalizeUrl(String url) {
		return url.substring(this.prefix.length());
	}

	@Override
	public Connection connect(String u, Properties p) throws SQLException {
		// Returning null for an unaccepted URL follows the Driver contract; this check already
		// asks the wrapped driver once.
		if (!acceptsURL(u))
			return null;

		String url = normalizeUrl(u);
		try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(classLoader)) {
			return this.driver.connect(url, p);
		} catch (SQLException e) {
			// the wrapped driver throws for URLs it does not accept instead of returning null
			if (e.getMessage() != null && e.getMessage().startsWith("Invalid URL: " + url) && e.getSQLState() != null && e.getSQLState().equals("08S01")) {
				return null;
			}
			throw e;
		} catch (Exception e) {
			// the wrapped driver throws for URLs it does not accept instead of returning null
			if (e.getMessage() != null && e.getMessage().equals("Bad URL format")) {
				return null;
			}
			throw e;
		}
	}

	@Override
	public int getMajorVersion() {
		return this.driver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return this.driver.getMinorVersion();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException {
		if (!acceptsURL(u)) {
			// Unlike connect, an unaccepted URL is an error here rather than a null result.
			throw new SQLException(String.format("URL \"%s\" provided is not approrate for this driver", u));
		}
		String url = normalizeUrl(u);
		try (ClassLoaderSwapper sw = ClassLoaderSwapper.withContextClassLoader(classLoader)) {
			return this.driver.getPropertyInfo(url, p);
		}
	}

	@Override
	public boolean jdbcCompliant() {
		return this.driver.jdbcCompliant();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Method not supported");
	}

	@Override
	public String toString() {
		return "HiveDriverShim (" + this.prefix + "): " + this.driver.toString();
	}

}
