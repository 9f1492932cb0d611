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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class JdbcConnectionTools {

    /* ***************************** connection strings ********************************** */
    static Logger logger;

    /**
     * The static logger is used without a null check (on overrides and close failures), so set it
     * before those paths run.
     */
    public static void setLogger(Logger logger) {
        JdbcConnectionTools.logger = logger;
    }

    /**
     * Returns the connection string based on the hive entry.
     */
    public static String getConnectionString(HiveConfiguration hiveConfiguration) {
        String connectionString = "";
        connectionString += "obsavo_";
        connectionString += hiveConfiguration.getConnectionStringPrefix();
        connectionString += "jdbc:" + hiveConfiguration.getConnectionStringTag() + "://";
        connectionString += hiveConfiguration.getHiveServerHostAndPort() + "/" + hiveConfiguration.getHiveDB();

        // Kerberos parameters are added only when a non-blank principal is configured.
        if (hiveConfiguration.isKerberosSecurityEnabled() && !hiveConfiguration.getHivePrincipal().trim().isEmpty()) {
            connectionString += ";principal=" + getHivePrincipal(hiveConfiguration) + ";auth=kerberos;kerberosAuthType=fromSubject";
            if (!hiveConfiguration.isImpala()) {
                // not added for Impala
                connectionString += ";sasl.qop=" + hiveConfiguration.getSaslQoPLevelId();
            }
        }

        // The proxy user is added only when security is enabled and a user is set.
        if (hiveConfiguration.getImpersonatedUser() != null && hiveConfiguration.isSecurityEnabled()) {
            connectionString += ";hive.server2.proxy.user=" + hiveConfiguration.getImpersonatedUser();
        }

        if (hiveConfiguration.isShouldUseObsavoProxy()) {
            connectionString += getProxyConnectionPostfix(hiveConfiguration);
        }

        if (hiveConfiguration.isHiveHighAvailability()) {
            connectionString += ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" + hiveConfiguration.getZookeeperNamespace();
        }
        // A blank postfix adds nothing; otherwise the untrimmed postfix follows a ';'.
        connectionString += hiveConfiguration.getHiveURLPostfix().trim().equals("") ? "" : ";" + hiveConfiguration.getHiveURLPostfix();

        return connectionString;
    }

    /**
     * HWC variant: it has no "obsavo_" or connection prefix, no Kerberos principal and no proxy
     * parameters. The trust store is added only when the postfix contains "ssl=true" (any case)
     * and a non-empty trust store is given.
     */
    public static String getConnectionStringForHwc(HiveConfiguration hiveConfiguration, String trustStore) {
        String connectionString = "";
        connectionString += "jdbc:" + hiveConfiguration.getConnectionStringTag() + "://";
        connectionString += hiveConfiguration.getHiveServerHostAndPort() + "/" + hiveConfiguration.getHiveDB();

        if (hiveConfiguration.getImpersonatedUser() != null && hiveConfiguration.isSecurityEnabled()) {
            connectionString += ";hive.server2.proxy.user=" + hiveConfiguration.getImpersonatedUser();
        }

        if (hiveConfiguration.isHiveHighAvailability()) {
            connectionString += ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" + hiveConfiguration.getZookeeperNamespace();
        }
        if (!hiveConfiguration.getHiveURLPostfix().trim().isEmpty()) {
            connectionString += ";" + hiveConfiguration.getHiveURLPostfix();
            if (hiveConfiguration.getHiveURLPostfix().toLowerCase().contains("ssl=true") && trustStore != null && !trustStore.isEmpty()) {
                connectionString += ";sslTrustStore=" + trustStore;
            }
        }
        return connectionString;
    }

    /**
     * Returns the connection string based on the hive entry. Any conf vars in
     * additionalHiveOptions will be added to the end of the connection string
     * in JDBC format.
     *
     * @param additionalHiveOptions can be null. Matching conf vars are overridden by the advanced Obsavo settings.
     * @return the connection string
     */
    public static String getConnectionString(Map<String, String> additionalHiveOptions, HiveConfiguration hiveConfiguration) {
        String connectionString = "";

        connectionString += "obsavo_";

        // prefix the URL (jdbc:hive2://)
        connectionString += hiveConfiguration.getConnectionStringPrefix();
        connectionString += "jdbc:" + hiveConfiguration.getConnectionStringTag() + "://";

        // append the host and database
        connectionString += hiveConfiguration.getHiveServerHostAndPort() + "/" + hiveConfiguration.getHiveDB();

        if (hiveConfiguration.isKerberosSecurityEnabled() && !hiveConfiguration.getHivePrincipal().trim().isEmpty()) {
            connectionString += ";principal=" + getHivePrincipal(hiveConfiguration) + ";auth=kerberos;kerberosAuthType=fromSubject";
            if (!hiveConfiguration.isImpala()) {
                // not added for Impala
                connectionString += ";sasl.qop=" + hiveConfiguration.getSaslQoPLevelId();
            }
        }
    
        if (hiveConfiguration.isShouldUseObsavoProxy()) {
            connectionString += getProxyConnectionPostfix(hiveConfiguration);
        }

        if (hiveConfiguration.isHiveHighAvailability()) {
            connectionString += ";serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=" + hiveConfiguration.getZookeeperNamespace();
        }

        // get Hive connection url postfix and Impala option
        String urlPostfix = hiveConfiguration.getHiveURLPostfix().trim();
        Boolean isImpala = hiveConfiguration.isImpala();

        //  Map to contain the properties
        if (additionalHiveOptions == null) {
            additionalHiveOptions = new LinkedHashMap<String, String>();
        }
        // Copy into a LinkedHashMap so the caller's map is left unchanged and order is kept. The
        // caller's options come first. An advanced setting with the same key replaces the value
        // but keeps the key's original position.
        LinkedHashMap<String, String> hiveOptions = new LinkedHashMap<String, String>(additionalHiveOptions);

        // Add the advanced Obsavo settings to the hive options map, override if already exists
        for (Map.Entry<String, String> e : hiveConfiguration.getAdvancedSettings().entrySet()) {
            // Log only when the value actually changes; equal values are not reported.
            if (hiveOptions.containsKey(e.getKey()) && !hiveOptions.get(e.getKey()).equals(e.getValue())) {
                logger.fine("Overriding entry  \"" + e.getKey() + "\". Original value: \"" + hiveOptions.get(e.getKey()) + "\", overriding with: \"" + e.getValue() + "\"");
            }
            hiveOptions.put(e.getKey(), e.getValue());
        }

        // Organize urlPostfix to be able to add hiveOptions to the end

        // url postfix will be added before hiveOptions. If urlPostfix contains '?', then it has both session and conf vars.
        String urlPostfixSessionVars = "";
        String urlPostfixConfVars = "";
        if (!urlPostfix.equals("")) {
            if (urlPostfix.contains("?")) {
                // Only the first '?' splits the postfix; text before it counts as session vars,
                // text after it as conf vars.
                String[] s = urlPostfix.split("\\?", 2);
                urlPostfixSessionVars = s[0]; // everything before ?, i.e. session vars
                urlPostfixConfVars = s[1]; // everything after ?, i.e. conf vars
            } else {
                urlPostfixSessionVars = urlPostfix; // everything is session vars
            }
        }

        // Create hive options string

        String hiveOptionsStr = "";
        // For Impala the collected options are dropped entirely, but conf vars from the URL
        // postfix are still appended below.
        if (!isImpala && hiveOptions.size() > 0) { // not added for Impala
            StringBuilder optionsPostfixBuilder = new StringBuilder();
            for (Map.Entry<String, String> entry : hiveOptions.entrySet()) {
                try {
                    // Only values are form-encoded (a space becomes '+'); keys are appended as
                    // given.
                    String encoded = URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name());
                    optionsPostfixBuilder.append(entry.getKey());
                    optionsPostfixBuilder.append("=");
                    optionsPostfixBuilder.append(encoded);
                    optionsPostfixBuilder.append(";");
                } catch (UnsupportedEncodingException e) {
                    // this should not happen. UTF-8 is supported.
                    logger.warning("Failed to encode property: \"" + entry.getKey() + "\". Parameter skipped.");
                }

            }
            hiveOptionsStr = optionsPostfixBuilder.toString();
        }

        // Add url session vars

        if (!urlPostfixSessionVars.equals("")) {
            // Add the ';' separator unless the postfix already starts with one.
            if (!urlPostfixSessionVars.startsWith(";")) {
                connectionString += ";"; // session vars should start with ;
            }
            connectionString += urlPostfixSessionVars;
        }

        // Add hiveOptions and other conf vars

        if (!hiveOptionsStr.equals("") || !urlPostfixConfVars.equals("")) {
            // Each option ends with ';', so the URL's conf vars can follow directly. Any trailing
            // ';' is cut: options {a:"x y"} with no URL conf vars give "?a=x+y".
            connectionString += "?" + hiveOptionsStr + urlPostfixConfVars;
            if (connectionString.endsWith(";")) {
                connectionString = connectionString.substring(0, connectionString.length() - 1);
            }
        }

        return connectionString;
    }

    /**
     * Returns the hive Kerberos principal, replaces host name, Zookeeper host
     * if applicable.
     */
    public static String getHivePrincipal(HiveConfiguration connectionEntry) {
        if (connectionEntry.isHiveHighAvailability() && connectionEntry.getZookeeperQuorum() != null) {
            // With high availability and a known quorum, the host placeholder becomes the fixed
            // text ZOOKEEPER_PRINCIPAL_HOST instead of the HiveServer address.
            return connectionEntry.getHivePrincipal().replaceAll(Pattern.quote("__hiveserver_hostname__"), "ZOOKEEPER_PRINCIPAL_HOST");
        }
        return connectionEntry.getHivePrincipal().replaceAll(Pattern.quote("__hiveserver_hostname__"), connectionEntry.getHiveAddress());
    }

    /**
     * Close statement.
     */
    public static void closeStmt(Statement stmt) {
        if (stmt != null) {
            try {
                // Close failures are ignored, so this helper never throws.
                stmt.close();
            } catch (SQLException ex) {

            }
        }
    }

    /**
     * Close a JDBC connection safely
     */
    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {

            }
        }
    }

    /**
     * Close a ResultSet and Statement and Connection safely
     */
    public static void closeRes(ResultSet res) {
        if (res != null) {
            closeRes(res, false);
        }
    }

    /**
     * Close a ResultSet and Statement safely, and close the Connection
     */
    public static void forceCloseResAndConnection(ResultSet res) {
        if (res != null) {
            closeRes(res, true);
        }
    }


    public static void closeResAndConnection(ResultSet res, boolean force) {
        if (res != null) {
            closeRes(res, force);
        }
    }

    /**
     * Close a ResultSet and Statement safely, and close the Connection if
     * required
     */
    public static void closeRes(ResultSet res, boolean closeConnection) {
        if (res != null) {
            try {
                res.close();
            } catch (SQLException ex) {
            }

            try {
                if (res.getStatement() != null) {
                    ResultSet wrappedRes = res;
                    // SecureResultSet is a wrapper, so unwrap it first; otherwise the pooled check
                    // below would never match.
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
                            // Take the connection before closing the statement, because JDBC
                            // allows getConnection to throw on a closed statement.
                            Connection conn = stmt.getConnection();
                            closeStmt(stmt);
                            closeConnection(conn);
                        }
                    }
                } else {
                    logger.warning("Connection could not be closed, statement is null.");
                }
            } catch (SQLException ex) {
                logger.log(Level.WARNING, "Connection could not be closed", ex);
            }
        }
    }

    private static String getProxyConnectionPostfix(HiveConfiguration hiveConfiguration) {
        // Proxy source and name are form-encoded in UTF-8 so they cannot break the ';'-separated
        // URL.
        return ";obsavo.proxy.source=" + URLEncoder.encode(hiveConfiguration.getProxySource(), StandardCharsets.UTF_8) +
				";obsavo.proxy.name=" + URLEncoder.encode(hiveConfiguration.getProxyName(), StandardCharsets.UTF_8);
    }
}
