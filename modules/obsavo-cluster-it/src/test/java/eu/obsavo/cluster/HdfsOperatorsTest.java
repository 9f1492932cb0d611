/*
 * Seeds an HDFS folder with two CSV files, one of them in a subfolder, and a text file, clears the
 * local download folder, then runs the process and checks its first result against both sides. The
 * listing's header names the input folder, and each member line ends in ": " and the absolute path
 * of a downloaded local file. Only a.csv and sub/c.csv are expected, on disk as well as in the
 * listing. On HDFS, out/copy.csv must hold a.csv's content.
 */
package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import eu.obsavo.datahandler.mapreducehdfs.MRHDFSHandlerLowLevel;

/**
 * HDFS Read and HDFS Write outside a Nest (hdfs-operators.xml): their HDFS-only context on the local
 * cluster's connection lists, downloads and uploads files.
 */
class HdfsOperatorsTest {

    private static final String DIR = "/tmp/obsavo/it/hdfs/";

    @Test
    void listsDownloadsAndWritesFiles() throws Exception {
        MRHDFSHandlerLowLevel hdfs = Cluster.hdfsHandler(Cluster.settings());
        // Removing the whole folder first keeps files and an old out/copy.csv from an earlier run
        // out of the listing and the copy check.
        hdfs.deleteExternalDirectory_invoke(DIR);
        write(hdfs, DIR + "in/a.csv", "id,v\n1,a\n");
        write(hdfs, DIR + "in/b.txt", "not a csv\n");
        write(hdfs, DIR + "in/sub/c.csv", "id,v\n3,c\n4,d\n");
        Path downloads = Path.of("target/hdfs-download");
        if (Files.exists(downloads)) {
            try (Stream<Path> files = Files.walk(downloads)) {
                // Reverse order puts each child before its parent, so every directory is already
                // empty when it is deleted; the walk includes the downloads root itself.
                files.sorted((a, b) -> b.compareTo(a)).forEach(file -> file.toFile().delete());
            }
        }

        ProcessRun run = ProcessRun.onCluster("/hdfs-operators.xml");

        // the listing, then its members (the downloaded files)
        List<String> listed = run.result(1);
        assertEquals("HDFS files from " + DIR + "in", listed.get(0));
        // For "…: /abs/target/hdfs-download/sub/c.csv", the text after ": " relativized against
        // the absolute downloads path gives "sub/c.csv"; sorting makes the check independent of
        // listing order.
        assertEquals(List.of("a.csv", "sub/c.csv"), listed.subList(1, listed.size()).stream()
                .map(line -> downloads.toAbsolutePath().relativize(Path.of(line.substring(line.indexOf(": ") + 2))).toString())
                .sorted().collect(Collectors.toList()));
        try (Stream<Path> files = Files.walk(downloads)) {
            assertEquals(List.of("a.csv", "sub/c.csv"), files.filter(Files::isRegularFile)
                    .map(file -> downloads.relativize(file).toString()).sorted().collect(Collectors.toList()));
        }
        // The nested file's content shows the download kept both the subfolder and the rows.
        assertEquals("id,v\n3,c\n4,d\n", Files.readString(downloads.resolve("sub/c.csv")));
        try (InputStream in = hdfs.getInputStream_invoke(DIR + "out/copy.csv")) {
            assertEquals("id,v\n1,a\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Closing the stream in try-with-resources flushes the UTF-8 bytes before the process reads
     * the file.
     */
    private static void write(MRHDFSHandlerLowLevel hdfs, String path, String content) throws Exception {
        try (OutputStream out = hdfs.getOutputStream_invoke(path, true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
