/*
 * Fills the PostgreSQL settings into a copy of the process, runs it, then reads the target table
 * back over JDBC.
 */
package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Hive DB Writer: a Hive table's rows written into the local cluster's PostgreSQL database
 * (hive-db-writer.xml, run by the launcher on the plug-in jar) and read back from there.
 */
class HiveDBWriterTest {

    @Test
    void writesTheRowsOfAHiveTableIntoTheDatabase(@TempDir Path tmp) throws Exception {
        Properties settings = Cluster.settings();
        // Each "@key@" placeholder is replaced with the property's value; String.replace throws
        // NullPointerException if a key is missing from the settings.
        String process = new String(HiveDBWriterTest.class.getResourceAsStream("/hive-db-writer.xml").readAllBytes(),
                StandardCharsets.UTF_8);
        for (String key : List.of("postgres.jdbc.url", "postgres.user", "postgres.password")) {
            process = process.replace("@" + key + "@", settings.getProperty(key));
        }
        // The filled-in process goes into the JUnit temporary folder, so the class-path resource
        // keeps its placeholders; Files.writeString returns the path the run receives.
        ProcessRun.run(ProcessRun.ROOT.resolve("cluster/run/config"), Files.writeString(tmp.resolve("hive-db-writer.xml"), process));

        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(settings.getProperty("postgres.jdbc.url"),
                settings.getProperty("postgres.user"), settings.getProperty("postgres.password"));
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT id, v, name FROM hive_rows ORDER BY id")) {
            while (result.next()) {
                int id = result.getInt(1);
                // getDouble gives 0.0 for SQL NULL, and wasNull reports only the column read last,
                // so it must follow this call; without it row 2 would read "2|0.0|q".
                double v = result.getDouble(2);
                rows.add(id + "|" + (result.wasNull() ? "NULL" : v) + "|" + result.getString(3));
            }
        }
        assertEquals(List.of("1|0.5|p", "2|NULL|q"), rows);
    }
}
