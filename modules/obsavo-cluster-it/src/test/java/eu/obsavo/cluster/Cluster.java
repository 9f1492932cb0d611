package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import eu.obsavo.datahandler.mapreducehdfs.MRHDFSHandlerLowLevel;

/**
 * The settings cluster/start.sh writes (cluster/run/cluster.properties) and the jars the build made.
 */
final class Cluster {

    private Cluster() {
    }

    static Properties settings() throws IOException {
        File file = new File(System.getProperty("cluster.properties"));
        if (!file.isFile()) {
            fail("No " + file + ": start the local cluster first (bash cluster/start.sh)");
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    /** A jar of the build, copied to target/it-jars by the pom. */
    static File jar(String name) {
        File jar = new File(System.getProperty("it.jars"), name);
        if (!jar.isFile()) {
            fail("No " + jar + " (built by the reactor before this module)");
        }
        return jar;
    }

    /** A connection to the HiveServer2: the standalone driver in a class loader of its own, as the program loads a driver from a jar folder. */
    static Connection hive(Properties settings) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { jar("hive-jdbc-standalone.jar").toURI().toURL() },
                ClassLoader.getPlatformClassLoader());
        Driver driver = (Driver) loader.loadClass("org.apache.hive.jdbc.HiveDriver").getDeclaredConstructor().newInstance();
        Properties info = new Properties();
        info.setProperty("user", settings.getProperty("hive.user"));
        info.setProperty("password", "");
        return driver.connect(settings.getProperty("hive.jdbc.url"), info);
    }

    /** The program's low-level HDFS/YARN handler (no Kerberos) for the cluster's addresses. */
    static MRHDFSHandlerLowLevel hdfsHandler(Properties settings) {
        Map<String, String> conf = new HashMap<>();
        conf.put("fs.defaultFS", settings.getProperty("hdfs.url"));
        conf.put("yarn.resourcemanager.address", settings.getProperty("yarn.resourcemanager.address"));
        conf.put("mapreduce.framework.name", "local");
        return new MRHDFSHandlerLowLevel("obsavo-mr.jar", "obsavo-spark3.jar", "obsavo-common.jar", "/tmp/obsavo/",
                "/tmp/obsavo/it/", "/tmp/obsavo/it/tmp/", conf, "", new AtomicInteger(60));
    }

    /** The temporary tables and views in Hive (obsavo_tmp_*) and the temporary folders in the connection's HDFS directory (tmp_*). */
    static List<String> temporaries(Properties settings) throws Exception {
        List<String> temporaries = new ArrayList<>();
        try (Connection connection = hive(settings); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SHOW TABLES 'obsavo_tmp_*'")) {
            while (result.next()) {
                temporaries.add(result.getString(1));
            }
        }
        for (String path : hdfsHandler(settings).getRootFileAndDirListAsStringArray_invoke(
                settings.getProperty("hdfs.url") + "/tmp/obsavo/" + settings.getProperty("hive.user") + "/")) {
            if (path.substring(path.lastIndexOf('/') + 1).startsWith("tmp_")) {
                temporaries.add(path);
            }
        }
        return temporaries;
    }
}
