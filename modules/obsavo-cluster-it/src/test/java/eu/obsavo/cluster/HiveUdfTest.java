/*
 * Copies the built UDF jar to HDFS, adds it to a HiveServer2 session by its HDFS URL and registers
 * the function there. The function is then called twice: once in a plain SELECT of bound values,
 * and once in a GROUP BY query over a fresh four-row table. A second test reads the session's SET
 * -v output and checks the filesystem, YARN and MapReduce settings against the cluster settings.
 */
package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import eu.obsavo.datahandler.mapreducehdfs.MRHDFSHandlerLowLevel;

/**
 * The UDF jar the build makes (obsavo_hive.jar), put on HDFS and added to a HiveServer2 session from there.
 */
class HiveUdfTest {

    private static final String WHICH = "eu.obsavo.datahandler.hive.udf.GenericUDFWhich";

    @Test
    void udfFromHdfsJarAnswersInFetchAndInMapReduce() throws Exception {
        Properties settings = Cluster.settings();
        MRHDFSHandlerLowLevel hdfs = Cluster.hdfsHandler(settings);
        // Prefixing hdfs.url makes ADD JAR receive a full HDFS URL instead of a path on the
        // server's local disk.
        String jarPath = settings.getProperty("hdfs.url") + "/tmp/obsavo/it/udf/obsavo_hive.jar";
        try (OutputStream out = hdfs.getOutputStream_invoke(jarPath, true)) {
            Files.copy(Cluster.jar("obsavo-udf.jar").toPath(), out);
        }

        // The millisecond suffix gives each run its own table name.
        String table = "obsavo_it_which_" + System.currentTimeMillis();
        try (Connection connection = Cluster.hive(settings); Statement statement = connection.createStatement()) {
            statement.execute("ADD JAR " + jarPath);
            // A temporary function lives only in this session, so every later query uses this same
            // connection.
            statement.execute("CREATE TEMPORARY FUNCTION obsavo_which AS '" + WHICH + "'");

            // "b" is looked up among "a", "b" and "c"; the expected answer 1 is its zero-based
            // position (a=0, b=1).
            try (PreparedStatement query = connection.prepareStatement("SELECT obsavo_which(?, ?, ?, ?)")) {
                query.setString(1, "b");
                query.setString(2, "a");
                query.setString(3, "b");
                query.setString(4, "c");
                try (ResultSet result = query.executeQuery()) {
                    assertTrue(result.next());
                    assertEquals(1, result.getInt(1));
                }
            }

            // in a (local) MapReduce job the function must come with the job's jars
            statement.execute("CREATE TABLE " + table + " (v STRING)");
            try {
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?), (?), (?), (?)")) {
                    insert.setString(1, "y");
                    insert.setString(2, "x");
                    insert.setString(3, "y");
                    insert.setString(4, "z");
                    insert.execute();
                }
                List<String> rows = new ArrayList<>();
                // The GROUP BY repeats the call, so four parameters are bound: x and y for the
                // SELECT, then x and y again. For the rows y, x, y and z this gives y→1 twice and
                // x→0 once.
                try (PreparedStatement query = connection.prepareStatement("SELECT obsavo_which(v, ?, ?) w, count(*) FROM "
                        + table + " GROUP BY obsavo_which(v, ?, ?) ORDER BY w")) {
                    query.setString(1, "x");
                    query.setString(2, "y");
                    query.setString(3, "x");
                    query.setString(4, "y");
                    try (ResultSet result = query.executeQuery()) {
                        while (result.next()) {
                            rows.add(result.getString(1) + ":" + result.getLong(2));
                        }
                    }
                }
                // z matches neither and gives NULL, which sorts first
                assertEquals(List.of("null:1", "0:1", "1:2"), rows);
            } finally {
                // Dropping the table in finally removes it even when the insert or an assertion
                // fails.
                statement.execute("DROP TABLE IF EXISTS " + table);
            }
        }
    }

    /**
     * SET -v answers one "key=value" line per row in column 1; contains needs an exact line, so
     * the values must equal the settings' values character for character.
     */
    @Test
    void setVAnswersKeyValueLinesWithTheClusterAddresses() throws Exception {
        Properties settings = Cluster.settings();
        List<String> lines = new ArrayList<>();
        try (Connection connection = Cluster.hive(settings); Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SET -v")) {
            while (result.next()) {
                lines.add(result.getString(1));
            }
        }
        // A non-empty answer makes clear that the later failures are missing keys, not an empty
        // result.
        assertFalse(lines.isEmpty());
        assertTrue(lines.contains("fs.defaultFS=" + settings.getProperty("hdfs.url")), "fs.defaultFS");
        assertTrue(lines.contains("yarn.resourcemanager.address=" + settings.getProperty("yarn.resourcemanager.address")),
                "yarn.resourcemanager.address");
        // This setting is the local MapReduce mode that the GROUP BY query of the other test runs
        // under.
        assertTrue(lines.contains("mapreduce.framework.name=local"), "mapreduce.framework.name");
    }
}
