package eu.obsavo.datahandler.hive;

import eu.obsavo.classloader.HadoopVersionProperties;

/**
 * A Hive JDBC driver a connection can use: a built-in one ({@link HiveJDBC}) or one loaded from the
 * user's jars ({@link eu.obsavo.classloader.CustomHiveDriver}). The connection string prefix comes
 * right after "obsavo_" in the URL, so the driver shim registered under that prefix takes it.
 */
public interface HiveJDBCInterface {

    /**
     * The id connection files store.
     */
    String getId();

    String getDisplayableName();

    String getConnectionStringPrefix();

    boolean maySupportQueryLogs();

    /**
     * The class loader holding the driver's classes; the driver is registered with DriverManager
     * under its shim on the way.
     */
    ClassLoader getClassLoader(HadoopVersionProperties hvp);
}
