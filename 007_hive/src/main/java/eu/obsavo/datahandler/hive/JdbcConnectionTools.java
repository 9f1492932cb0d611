/*
 * Turns a HiveConfiguration into a JDBC URL string and releases JDBC resources without letting
 * close errors escape. Both URL builders append the same fixed segments in the same order: prefix
 * and scheme, host and database, Kerberos principal, proxy and ZooKeeper discovery. The
 * single-argument builder also inserts the impersonated user after the principal and appends the
 * raw URL postfix. The other builder instead splits the postfix and merges caller options with the
 * configured advanced settings. getHivePrincipal fills the principal's host placeholder for both,
 * and every result-set close helper funnels into closeRes, which hands pooled statements back to
 * their pool rather than closing them directly.
 */
package eu.obsavo.datahandler.hive;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Provides methods to handle Hive connection strings, and to close existing JDBC connections.
 */
public class JdbcConnectionTools {

    /**
     * Assigned only through setLogger; the options builder and closeRes call it without a null
     * check, so setLogger must run before them.
     */
    static Logger logger;

    public static void setLogger(Logger logger) {
        JdbcConnectionTools.logger = logger;
    }

    /**
     * Generates connection string for a JDBC connection.
     *
     * @param hiveConfiguration connection settings
     * @return connection string
     */
    public static String getConnectionString(HiveConfiguration hiveConfiguration) {
        String connectionString = "";
        connectionString += HiveConfiguration.HIVE_JDBC_PREFIX + hiveConfiguration.getConnectionStringPrefix();
        connectionString += "jdbc:" + hiveConfiguration.getConnectionStringTag() + "://";
        connectionString += hiveConfiguration.getHiveServerHostAndPort() + "/" + hiveConfiguration.getHiveDB();
        // A principal is written only when Kerberos is on and the configured principal is not
        // blank; sasl.qop follows it for Hive but is left out for Impala.
        if (hiveConfiguration.isKerberosSecurityEnabled() && !hiveConfiguration.getHivePrincipal().trim().isEmpty()) {
            connectionString += ";principal=" + getHivePrincipal(hiveConfiguration)
                    + HiveConfiguration.KERBEROS_DEFAULT_AUTH_POSTFIX;
            if (!hiveConfiguration.isImpala()) {
                connectionString += ";sasl.qop=" + hiveConfiguration.getSaslQoPLevelId();
            }
        }
        // The proxy user needs both a non-null impersonated user and the general security flag.
        if ((hiveConfiguration.getImpersonatedUser() != null) && hiveConfiguration.isSecurityEnabled()) {
            connectionString += ";hive.server2.proxy.user=" + hiveConfiguration.getImpersonatedUser();
        }
        if (hiveConfiguration.isShouldUseObsavoProxy()) {
            connectionString += getProxyConnectionPostfix(hiveConfiguration);
        }
        if (hiveConfiguration.isHiveHighAvailability()) {
            connectionString += ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" + hiveConfiguration.getZookeeperNamespace();
        }
        // A blank postfix adds nothing; otherwise its untrimmed value follows a separating
        // semicolon.
        connectionString += (hiveConfiguration.getHiveURLPostfix().trim().equals("") ? "" : ";" + hiveConfiguration.getHiveURLPostfix());
        return connectionString;
    }

    /**
     * Generates connection string for a Hive JDBC connection with user-defined
     * advanced parameters.
     *
     * @param additionalHiveOptions advanced parameters
     * @param hiveConfiguration connection settings
     * @return connection string
     */
    public static String getConnectionString(Map<String, String> additionalHiveOptions, HiveConfiguration hiveConfiguration) {

        // Builds the same base as the single-argument version but never adds
        // hive.server2.proxy.user.
        String connectionString = "";
        connectionString += HiveConfiguration.HIVE_JDBC_PREFIX + hiveConfiguration.getConnectionStringPrefix();
        connectionString += "jdbc:" + hiveConfiguration.getConnectionStringTag() + "://";
        connectionString += hiveConfiguration.getHiveServerHostAndPort() + "/" + hiveConfiguration.getHiveDB();
        if (hiveConfiguration.isKerberosSecurityEnabled() && !hiveConfiguration.getHivePrincipal().trim().isEmpty()) {
            connectionString += ";principal=" + getHivePrincipal(hiveConfiguration)
                    + HiveConfiguration.KERBEROS_DEFAULT_AUTH_POSTFIX;
            if (!hiveConfiguration.isImpala()) {
                connectionString += ";sasl.qop=" + hiveConfiguration.getSaslQoPLevelId();
            }
        }
        if (hiveConfiguration.isShouldUseObsavoProxy()) {
            connectionString += getProxyConnectionPostfix(hiveConfiguration);
        }
        if (hiveConfiguration.isHiveHighAvailability()) {
            connectionString += ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" + hiveConfiguration.getZookeeperNamespace();
        }
        String urlPostfix = hiveConfiguration.getHiveURLPostfix().trim();
        Boolean isImpala = hiveConfiguration.isImpala();

        // A null options map is treated as empty so the merge below always has a map to copy.
        if (additionalHiveOptions == null) {
            additionalHiveOptions = new LinkedHashMap<>();
        }
        //override with the configured advanced settings
        LinkedHashMap<String, String> hiveOptions = new LinkedHashMap<>(additionalHiveOptions);
        // Configured advanced settings win over caller options that share a key. A replaced key
        // keeps its original position in the LinkedHashMap, so caller order is preserved and new
        // keys follow in the settings' iteration order; caller {a=1, b=2} with settings {a=9, c=3}
        // gives a=9, b=2, c=3.
        for (Entry<String, String> e : hiveConfiguration.getAdvancedSettings().entrySet()) {
            if (hiveOptions.containsKey(e.getKey()) && !hiveOptions.get(e.getKey()).equals(e.getValue())) {
                logger.fine("Overriding entry  \"" + e.getKey() + "\". Original value: \"" + hiveOptions.get(e.getKey()) + "\", overriding with: \"" + e.getValue() + "\"");
            }
            hiveOptions.put(e.getKey(), e.getValue());
        }

        String urlPostfixSessionVars = "";
        String urlPostfixConfVars = "";
        // A postfix such as "s=1?c=2" splits into the session part "s=1" and the configuration
        // part "c=2"; without "?" the whole postfix is treated as session variables.
        if (!urlPostfix.equals("")) {
            if (urlPostfix.contains("?")) {
                String[] s = urlPostfix.split("\\?", -1);
                urlPostfixSessionVars = s[0];
                urlPostfixConfVars = s[1];
            } else {
                urlPostfixSessionVars = urlPostfix;
            }
        }
        String hiveOptionsStr = "";
        // For Impala, options are dropped entirely. Otherwise each value is URL-encoded as UTF-8
        // and written as key=value followed by a semicolon, so the value "x y" becomes "x+y"; keys
        // are written unencoded.
        if (!isImpala && hiveOptions.size() > 0) {
            StringBuilder optionsPostfixBuilder = new StringBuilder();
            for (Entry<String, String> entry : hiveOptions.entrySet()) {
                try {
                    String encoded = URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name());
                    optionsPostfixBuilder.append(entry.getKey());
                    optionsPostfixBuilder.append("=");
                    optionsPostfixBuilder.append(encoded);
                    optionsPostfixBuilder.append(";");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a standard charset that every Java runtime supports, so this branch
                    // is not expected to run.
                    logger.warning("Failed to encode property: \"" + entry.getKey() + "\". Parameter skipped.");
                }
            }
            hiveOptionsStr = optionsPostfixBuilder.toString();
        }
        //merge the different parts of the string
        if (!urlPostfixSessionVars.equals("")) {
            // Session variables are joined to the base with exactly one semicolon, added only when
            // the postfix does not already start with one.
            if (!urlPostfixSessionVars.startsWith(";")) {
                connectionString += ";";
            }
            connectionString += urlPostfixSessionVars;
        }
        if (!hiveOptionsStr.equals("") || !urlPostfixConfVars.equals("")) {
            // Options precede the postfix configuration part: options "a=x+y;" and configuration
            // part "c=2" give "?a=x+y;c=2", while with no configuration part "?a=x+y;" loses its
            // final semicolon.
            connectionString += "?" + hiveOptionsStr + urlPostfixConfVars;
            //remove a trailing ; as the variables (VAR=VALUE;VAR2=VALUE2...) must not end with ;
            if (connectionString.endsWith(";")) {
                connectionString = connectionString.substring(0, connectionString.length() - 1);
            }
        }
        return connectionString;
    }


    /**
     * Creates principal string by replacing Hive host name.
     *
     * @param connectionEntry connection settings
     * @return principal string
     */
    public static String getHivePrincipal(HiveConfiguration connectionEntry) {
        // With ZooKeeper discovery and a quorum set, the placeholder becomes the fixed marker
        // ZOOKEEPER_PRINCIPAL_HOST; otherwise it becomes the configured address. Pattern.quote
        // makes the placeholder match literally, so "hive/__hiveserver_hostname__@REALM" with
        // address "h1" becomes "hive/h1@REALM".
        if (connectionEntry.isHiveHighAvailability() && connectionEntry.getZookeeperQuorum() != null) {
            return connectionEntry.getHivePrincipal()
                    .replaceAll(Pattern.quote(HiveConfiguration.SERVER_HOST_TEMPLATE), "ZOOKEEPER_PRINCIPAL_HOST");
        } else {
            return connectionEntry.getHivePrincipal()
                    .replaceAll(Pattern.quote(HiveConfiguration.SERVER_HOST_TEMPLATE), connectionEntry.getHiveAddress());
        }
    }

    // JDBC Connection related methods

    /**
     * Closes Statement without exception.
     *
     * @param stmt statement to close
     */
    public static void closeStmt(Statement stmt) {
        // Swallows SQLException so cleanup code can call it in sequence without its own try
        // blocks; a null statement is ignored.
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                //we don't care about exception here
            }
        }
    }

    /**
     * Closes Connection without exception.
     *
     * @param conn connection to close
     */
    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                //we don't care about exception here
            }
        }
    }

    /**
     * Closes ResultSet without exception.
     *
     * @param res result set to close
     */
    public static void closeRes(ResultSet res) {
        // The three public wrappers differ only in the closeConnection flag they pass: false here,
        // true in forceCloseResAndConnection, and the caller's choice in closeResAndConnection.
        if (res != null) {
            closeRes(res, false);
        }
    }

    /**
     * Closes ResultSet and also its connection without exception.
     *
     * @param res result set to close
     */
    public static void forceCloseResAndConnection(ResultSet res) {
        if (res != null) {
            closeRes(res, true);
        }
    }

    /**
     * Closes ResultSet and also its connection if parameter is true without exception.
     *
     * @param res result set to close
     * @param closeConnection whether the connection should be closed too
     */
    public static void closeResAndConnection(ResultSet res, boolean closeConnection) {
        if (res != null) {
            closeRes(res, closeConnection);
        }
    }

    /**
     * The result set is closed first, then its statement is looked up to release the rest. A
     * SecureResultSet is unwrapped so that the pooled type can be recognised. A pooled result set
     * hands the release to its PooledStatement together with the flag, while any other statement
     * is closed along with its connection whatever the flag says.
     */
    public static void closeRes(ResultSet res, boolean closeConnection) {
        if (res != null) {
            try {
                res.close();
            } catch (SQLException e) {
                //we don't care about exception here
            }
            try {
                if (res.getStatement() != null) {
                    ResultSet wrappedRes = res;
                    if (res instanceof SecureResultSet) {
                        wrappedRes = ((SecureResultSet) res).getResultSet();
                    }
                    if (wrappedRes instanceof PooledStatement.PooledStatementResultSet) {
                        PooledStatement poolStmt = ((PooledStatement.PooledStatementResultSet) wrappedRes).getPooledStatement();
                        StatementPool.debug("JDBC CLOSE %b %s", closeConnection, poolStmt);
                        poolStmt.close(closeConnection);
                    } else {
                        Statement stmt = wrappedRes.getStatement();
                        if (stmt != null) {
                            // The connection is fetched before the statement is closed, because a
                            // closed JDBC statement rejects further calls.
                            Connection conn = stmt.getConnection();
                            closeStmt(stmt);
                            closeConnection(conn);
                        }
                    }
                } else {
                    logger.warning("Connection could not be closed, statement is null.");
                }
            } catch (SQLException e) {
                // Any SQLException from getStatement, getConnection or the pooled close is logged
                // here and never rethrown.
                logger.log(Level.WARNING, "Connection could not be closed", e);
            }
        }
    }

    /**
     * Builds the URL-encoded proxy source and name part of the connection string.
     *
     * @param hiveConfiguration connection settings
     * @return proxy part of the connection string
     */
    private static String getProxyConnectionPostfix(HiveConfiguration hiveConfiguration) {
        // Source and name are URL-encoded as UTF-8, so characters such as ";" or "=" cannot break
        // the key=value segments of the URL.
        return ";obsavo.proxy.source=" + URLEncoder.encode(hiveConfiguration.getProxySource(), StandardCharsets.UTF_8) +
                ";obsavo.proxy.name=" + URLEncoder.encode(hiveConfiguration.getProxyName(), StandardCharsets.UTF_8);
    }


}
