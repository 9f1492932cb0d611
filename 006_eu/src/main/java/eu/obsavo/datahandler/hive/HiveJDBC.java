package eu.obsavo.datahandler.hive;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.ObsavoClassLoaderPool;
import eu.obsavo.classloader.ObsavoClassLoaderStruct;
import eu.obsavo.classloader.ObsavoLibService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The Hive JDBC drivers the plug-in carries under lib/. Each is loaded from its jar in a class loader
 * of its own (parent: the platform class loader, which sees java.sql), pooled like every class loader
 * of the plug-in; obsavo-hadoop-custom.jar comes first, as in the Hadoop class loader, so that the
 * driver finds the proxy connections (ObsavoProxyUtils injects its search service there). The driver
 * shim for each is registered under "obsavo_" + the constant's name at start-up, so the connection
 * string prefix is that name.
 */
public enum HiveJDBC implements HiveJDBCInterface {

    Hive_JDBC_13("hive_0.13.0", "HiveServer2 (Hive 0.13 or newer)", true, "obsavo-hadoop-custom.jar", "hive-jdbc-standalone.jar");

    private final String id;
    private final String displayableName;
    private final boolean maySupportQueryLogs;
    private final String[] jars;

    HiveJDBC(String id, String displayableName, boolean maySupportQueryLogs, String... jars) {
        this.id = id;
        this.displayableName = displayableName;
        this.maySupportQueryLogs = maySupportQueryLogs;
        this.jars = jars;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayableName() {
        return displayableName;
    }

    @Override
    public String getConnectionStringPrefix() {
        return toString();
    }

    @Override
    public boolean maySupportQueryLogs() {
        return maySupportQueryLogs;
    }

    /**
     * The driver jars do not depend on the Hadoop version, so hvp may be null. A jar missing from the
     * plug-in fails with IllegalStateException.
     */
    @Override
    public ClassLoader getClassLoader(HadoopVersionProperties hvp) {
        try {
            List<URL> urls = new ArrayList<>();
            for (String jar : jars) {
                urls.add(ObsavoLibService.INSTANCE.getLib(jar).asFile().toURI().toURL());
            }
            return ObsavoClassLoaderPool.createURLClassLoader(new ObsavoClassLoaderStruct(ClassLoader.getPlatformClassLoader(), urls));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load the Hive JDBC driver " + this + " from " + String.join(", ", jars), e);
        }
    }

    /**
     * The driver with the given id, null for an unknown one.
     */
    public static HiveJDBC getFromId(String id) {
        for (HiveJDBC hiveJDBC : values()) {
            if (hiveJDBC.id.equals(id)) {
                return hiveJDBC;
            }
        }
        return null;
    }

    /**
     * The driver with the given label, null for an unknown one.
     */
    public static HiveJDBC getFromDisplayableName(String displayableName) {
        for (HiveJDBC hiveJDBC : values()) {
            if (hiveJDBC.displayableName.equals(displayableName)) {
                return hiveJDBC;
            }
        }
        return null;
    }
}
