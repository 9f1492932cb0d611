package eu.obsavo.context;

import eu.obsavo.classloader.HiveDriverShim;
import eu.obsavo.classloader.HiveDriverTools;
import eu.obsavo.datahandler.hive.HiveJDBC;
import eu.obsavo.datahandler.hive.HiveVersion;

import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Set;

/**
 * Has objects that concentrate Hive context information.
 */
public class ObsavoHiveContext {

    /**
     * Class names of the JDBC driver shims that were registered.
     */
    private static final Set<String> registeredHiveJdbcDriverClassNames = new HashSet<String>();

    /** method reference to optionally load Hive QL query logs */
    private static Method getHiveQueryLogMethod;

    /**
     * Registers one shim per HiveJDBC value, each loading the Hive2 driver class from that value's
     * class loader. Load failures for one value are printed and skipped. Any other exception is
     * rethrown as RuntimeException so that initialisation fails.
     */
    public static void initJDBCVersions() {
        try {
            String hiveDriverClassName = HiveVersion.Hive2.getJDBCDriverName();
            for (HiveJDBC hiveJdbc : HiveJDBC.values()) {
                ClassLoader classLoader = hiveJdbc.getClassLoader(null);
                try {
                    Driver driver =
                            (Driver) Class.forName(hiveDriverClassName, true, classLoader).newInstance();

                    // We wrap the Driver object in a shim to allow multiple drivers to be registered
                    Driver driverShim = new HiveDriverShim("obsavo_" + hiveJdbc, driver);

                    // Register the wrapped driver manually
                    DriverManager.registerDriver(driverShim);
                    // Every shim has the same class, so this set ends up holding a single name.
                    registeredHiveJdbcDriverClassNames.add(driverShim.getClass().getName());

                    // Look up "HiveStatement.getQueryLog" method via reflection
                    if (getHiveQueryLogMethod == null && hiveJdbc.maySupportQueryLogs()) {
                        try {
                            // Run reflection through the classloader of the driver:
                            Class<?> hiveStatementClass = Class.forName("org.apache.hive.jdbc.HiveStatement", true, classLoader);
                            if (hiveStatementClass != null) {
                                getHiveQueryLogMethod = hiveStatementClass.getMethod("getQueryLog", boolean.class, int.class);
                            }
                        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
                            System.out.println("WARNING: Could not find getQueryLog() method: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    System.out.println("WARNING: Couldn't load class \"" + hiveDriverClassName + "\" for JDBC:" + hiveJdbc.toString());
                    e.printStackTrace();
                }
            }
            // Deregister the drivers registered under the original Hive driver class name
            HiveDriverTools.deregisterDrivers(hiveDriverClassName);
        } catch (Exception e) {
            // force extension to fail
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the {@link Method} reference for getting Hive query logs, or null if it was not found
     */
    public static Method getHiveQueryLogMethod() {
        return getHiveQueryLogMethod;
    }

}
