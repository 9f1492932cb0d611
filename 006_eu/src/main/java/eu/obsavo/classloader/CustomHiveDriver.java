/*
 * Turns a directory of jar files into a Hive JDBC driver source. getCustomHiveDriver lists the
 * jars, hashes them into a 12-character key, and keeps one instance per key in a shared concurrent
 * map; the same key also serves as the connection string prefix. getClassLoader later builds, once
 * per instance, a URL class loader over those jars with the platform loader as parent. It loads
 * the Hive driver class through that loader and registers a shim for it with DriverManager.
 */
package eu.obsavo.classloader;

import eu.obsavo.datahandler.hive.HiveJDBCInterface;
import eu.obsavo.tools.HashUtils;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CustomHiveDriver implements HiveJDBCInterface {

    public static final String DISPLAYABLE_NAME = "Custom HiveServer2";
    public static final String XML_ID = "custom_driver";

    public static final String HIVE_DRIVER_CLASS_NAME = "org.apache.hive.jdbc.HiveDriver";

    private final String path;
    private final String hash;
    private final File[] files;

    public static class FailedToRegisterException extends Exception {

        private static final long serialVersionUID = -6524584358410569331L;

        public String name;

        public FailedToRegisterException(Exception e, String name) {
            super(e);
            this.name = name;
        }
    }

    private static Map<String, CustomHiveDriver> drivers = new ConcurrentHashMap<>();

    /**
     * 12 character long hash of the driver files
     */
    public static final int HASH_LENGTH = 12;

    /**
     * The check is repeated inside the lock so that two threads cannot both build an instance for
     * the same hash, while cached hashes skip the lock. A later call with a different path that
     * yields an equal hash gets back the instance holding the first path.
     */
    public static CustomHiveDriver getCustomHiveDriver(String path) {
        File[] files = getJarFiles(path);
        String hash = getWeakHash(files);
        if (!drivers.containsKey(hash)) {
            synchronized (drivers) {
                if (!drivers.containsKey(hash)) {
                    drivers.put(hash, new CustomHiveDriver(hash, files, path));
                }
            }
        }
        return drivers.get(hash);
    }

    private CustomHiveDriver(String hash, File[] files, String path) {
        this.hash = hash;
        this.files = files;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    /**
     * A clone is returned so callers cannot replace entries of the stored array.
     */
    public File[] getFiles() {
        return files == null ? null : files.clone();
    }

    @Override
    public String getId() {
        return XML_ID;
    }

    @Override
    public String getConnectionStringPrefix() {
        return hash;
    }

    @Override
    public String getDisplayableName() {
        return DISPLAYABLE_NAME;
    }

    /**
     * Subdirectories are not searched. listFiles gives null when the path is not a directory or
     * cannot be listed.
     */
    private static File[] getJarFiles(String path) {
        File file = new File(path);
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".jar");
            }
        });
        return files;
    }

    private static String getWeakHash(File[] files) {
        // Every unlistable path maps to twelve zeros and so shares one cached instance.
        if (files == null) {
            return StringUtils.repeat('0', HASH_LENGTH);
        }
        String hash = HashUtils.getHash(files);
        return hash.substring(0, HASH_LENGTH);
    }

    @Override
    public boolean maySupportQueryLogs() {
        return true;
    }

    private volatile ClassLoader cl = null;
    private final Object clLock = new Object();

    @Override
    public ClassLoader getClassLoader(HadoopVersionProperties hvp) {
        try {
            // The field is volatile so that threads skipping the lock see the fully assigned
            // loader. The re-check under clLock keeps the loader from being built, and a shim from
            // being registered, twice.
            if (cl == null) {
                synchronized (clLock) {
                    if (cl == null) {
                        ClassLoader parent = ClassLoader.getPlatformClassLoader();
                        List<URL> urls = new ArrayList<>();
                        for (File file : files) {
                            urls.add(file.toURI().toURL());
                        }
                        ObsavoClassLoaderStruct rcls = new ObsavoClassLoaderStruct(parent, urls);
                        cl = ObsavoClassLoaderPool.createURLClassLoader(rcls);
                        // This runs only when the loader is first built. It registers one shim
                        // named "obsavo_" plus the hash.
                        Driver driver = (Driver) Class.forName(HIVE_DRIVER_CLASS_NAME, true, cl).newInstance();
                        Driver driverShim = new HiveDriverShim("obsavo_" + hash, driver);
                        DriverManager.registerDriver(driverShim);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is only printed, and the method returns whatever cl holds at that point,
            // which may be null.
            ex.printStackTrace();
        }
        return cl;
    }

}
