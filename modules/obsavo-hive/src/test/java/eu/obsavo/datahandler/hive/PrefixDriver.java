package eu.obsavo.datahandler.hive;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Takes the program's prefixed URLs ("obsavo_..." + a plain JDBC URL), as the driver shim does for a Hive
 * driver, and hands the plain URL on to the database's own driver.
 */
class PrefixDriver implements Driver {

	private final String prefix;

	PrefixDriver(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? DriverManager.getConnection(url.substring(prefix.length()), info) : null;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith(prefix);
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
