/*
 * Tests HdfsTargetFilesProvider.getTargetHdfsFiles against Hadoop's local file system. Each test
 * gets a fresh temp tree of six files, two of them backdated, and the list helper builds the
 * parameters, runs the provider and reduces each result to a sorted path relative to the temp
 * directory. The cases cover no filter, a name glob, recursion, a modification-time lower bound
 * and a missing directory.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Listing the files an HDFS read targets, on the local file system: name glob, modification time
 * and recursion; directories never come back.
 */
class HdfsTargetFilesProviderTest {

    @TempDir
    Path dir;

    private FileSystem fs;

    /**
     * A fixed instant long before any test run; only a.csv and sub/d.csv get it, so a bound one
     * second later separates them from the rest.
     */
    private static final long OLD = Instant.parse("2020-01-01T00:00:00Z").toEpochMilli();

    @BeforeEach
    void files() throws IOException {
        fs = FileSystem.getLocal(new Configuration());
        // dir.csv is a directory holding f.txt, so a *.csv glob also matches a directory name; sub
        // holds files one level down.
        for (String f : new String[] {"a.csv", "b.csv", "c.txt", "sub/d.csv", "sub/e.txt", "dir.csv/f.txt"}) {
            Path p = dir.resolve(f);
            Files.createDirectories(p.getParent());
            Files.writeString(p, f);
        }
        Files.setLastModifiedTime(dir.resolve("a.csv"), java.nio.file.attribute.FileTime.fromMillis(OLD));
        Files.setLastModifiedTime(dir.resolve("sub/d.csv"), java.nio.file.attribute.FileTime.fromMillis(OLD));
    }

    /**
     * Cutting off the temp directory's URI path turns each absolute result into a relative name
     * such as sub/d.csv, and sorting removes any dependence on listing order.
     */
    private List<String> list(String path, String filter, Instant from, boolean recursive) throws IOException {
        HdfsListFilesParameters params = new HdfsListFilesParameters.Builder().withPath(path).withFilterName(filter)
                .withFilterModificationTimeFrom(from).withRecursive(recursive).build();
        return new HdfsTargetFilesProvider().getTargetHdfsFiles(params, fs).stream()
                .map(f -> f.getPath().toUri().getPath().substring(dir.toUri().getPath().length())).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void listsFilesByGlobTimeAndDepth() throws IOException {
        String path = dir.toUri().toString();
        assertEquals(List.of("a.csv", "b.csv", "c.txt"), list(path, null, null, false));
        // the directory named dir.csv matches the glob but is left out
        assertEquals(List.of("a.csv", "b.csv"), list(path, "*.csv", null, false));
        // recursive: the glob is tested on each file's own name, at any depth
        assertEquals(List.of("a.csv", "b.csv", "sub/d.csv"), list(path, "*.csv", null, true));
        // An empty filter behaves like no filter; with the bound at OLD plus 1000 ms only a.csv
        // drops out of the top level.
        assertEquals(List.of("b.csv", "c.txt"), list(path, "", Instant.ofEpochMilli(OLD + 1000), false));
        // With recursion and the same bound, sub/d.csv drops out for its age, while the file
        // inside dir.csv is listed though the directory itself is not.
        assertEquals(List.of("b.csv", "c.txt", "dir.csv/f.txt", "sub/e.txt"),
                list(path, null, Instant.ofEpochMilli(OLD + 1000), true));
    }

    @Test
    void missingDirectory() throws IOException {
        String missing = dir.resolve("missing").toUri().toString();
        // with a name filter the glob finds nothing; without one the listing fails
        assertEquals(List.of(), list(missing, "*.csv", null, false));
        assertThrows(FileNotFoundException.class, () -> list(missing, null, null, false));
    }
}
