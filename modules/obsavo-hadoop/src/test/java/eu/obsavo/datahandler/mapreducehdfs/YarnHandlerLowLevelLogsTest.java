/*
 * Builds a real aggregated log file for one application with YARN's own LogWriter, then reads it
 * back through YarnHandlerLowLevel. Setup writes per-container stdout and stderr files under a
 * node-manager style directory and derives the remote application log directory from the
 * configured remote-app-log-dir, the current user and the suffix logs. It then appends every
 * container to a single host1_8041 file. getJobLogs_invoke is tested by attempt and container
 * selection method, and getLogs_invoke by application id alone, since it takes no directory.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.logaggregation.AggregatedLogFormat;
import org.apache.hadoop.yarn.logaggregation.LogAggregationUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading YARN's aggregated container logs, written here by YARN's own log writer on the local
 * file system.
 */
class YarnHandlerLowLevelLogsTest {

    /**
     * Every container id is built from this application id, an attempt number and a container
     * number in the container helper.
     */
    private static final ApplicationId APP = ApplicationId.newInstance(1700000000000L, 1);
    /**
     * 200,000 characters is more than three chunks of 65,535 bytes (196,605), so the cut and its
     * trailing marker show.
     */
    private static final String BIG = "x".repeat(200_000);

    @TempDir
    Path root;

    private YarnHandlerLowLevel yarn;

    private Path appLogDir;

    private static ContainerId container(int attempt, int number) {
        return ContainerId.newContainerId(ApplicationAttemptId.newInstance(APP, attempt), number);
    }

    @BeforeEach
    void aggregatedLogs() throws Exception {
        // getLogs_invoke receives only an application id, so this directory must be the one the
        // writer's path is derived from below.
        Map<String, String> conf = Map.of("fs.defaultFS", "file:///",
                "yarn.nodemanager.remote-app-log-dir", root.resolve("logs").toString());
        MRHDFSHandlerLowLevel mrhdfs = new MRHDFSHandlerLowLevel("obsavo-mr.jar", "obsavo-spark3.jar",
                "obsavo-common.jar", "/user/", "/user/analyst/", "/tmp", conf, "", new AtomicInteger(5));
        yarn = new YarnHandlerLowLevel(mrhdfs);

        // container log files as a node manager leaves them: <log dir>/<app>/<container>/<type>
        Map<ContainerId, Map<String, String>> logs = new LinkedHashMap<>();
        logs.put(container(1, 1), Map.of("stdout", "driver out\n", "stderr", "driver err\n"));
        // An empty stdout next to a non-empty stderr lets the NOT_FIRST_CONTAINERS cases show that
        // zero-byte files are skipped.
        logs.put(container(1, 2), Map.of("stdout", "", "stderr", "executor err\n"));
        logs.put(container(1, 3), Map.of("stdout", "executor out\n"));
        // Attempt-2 containers appear only when attempt 2 is asked for, which separates the
        // attempt filter.
        logs.put(container(2, 1), Map.of("stdout", "retry out\n"));
        logs.put(container(2, 2), Map.of("stdout", BIG));
        Path nmLogDir = root.resolve("nm");
        for (Map.Entry<ContainerId, Map<String, String>> c : logs.entrySet()) {
            Path dir = Files.createDirectories(nmLogDir.resolve(APP.toString()).resolve(c.getKey().toString()));
            for (Map.Entry<String, String> f : c.getValue().entrySet()) {
                Files.writeString(dir.resolve(f.getKey()), f.getValue());
            }
        }

        UserGroupInformation user = UserGroupInformation.getCurrentUser();
        // Only the URI path of Hadoop's remote application log directory is kept, so java.nio can
        // create it.
        appLogDir = Path.of(LogAggregationUtils.getRemoteAppLogDir(
                new org.apache.hadoop.fs.Path(root.resolve("logs").toString()), APP, user.getShortUserName(), "logs")
                .toUri().getPath());
        Files.createDirectories(appLogDir);
        // Closing the writer completes the file; each LogValue reads its container's files from
        // the node-manager directory by container id.
        try (AggregatedLogFormat.LogWriter writer = new AggregatedLogFormat.LogWriter()) {
            writer.initialize(mrhdfs.getHadoopConfiguration(),
                    new org.apache.hadoop.fs.Path(appLogDir.resolve("host1_8041").toUri()), user);
            // The ACLs and the owner are written before any container entry.
            writer.writeApplicationACLs(Map.of());
            writer.writeApplicationOwner(user.getShortUserName());
            for (ContainerId c : logs.keySet()) {
                writer.append(new AggregatedLogFormat.LogKey(c),
                        new AggregatedLogFormat.LogValue(List.of(nmLogDir.toString()), c, user.getShortUserName()));
            }
        }
    }

    /**
     * Both sets are mutable HashSets; the second is the wrapper the method may add to, as the
     * wrapper test shows.
     */
    private String jobLogs(int attempt, String method, String... types) throws Exception {
        return yarn.getJobLogs_invoke(appLogDir.toUri().toString(), attempt, method, new HashSet<>(Set.of(types)),
                new HashSet<>());
    }

    @Test
    void collectsTheLogsOfTheChosenContainers() throws Exception {
        // Container headers end with the platform line separator, while log contents keep their
        // own \n.
        String n = System.lineSeparator();
        // With one chosen container and one type the result is the bare contents, without any
        // container or type header.
        assertEquals("driver out\n", jobLogs(1, "FIRST_CONTAINER", "stdout"));
        // the first other container with log bytes ends the search
        assertEquals("executor err\n", jobLogs(1, "NOT_FIRST_CONTAINERS", "stderr"));
        // For stdout the second container has zero bytes, so the search moves on to the third.
        assertEquals("executor out\n", jobLogs(1, "NOT_FIRST_CONTAINERS", "stdout"));
        // each file is cut after three chunks of 65535 bytes
        assertEquals(container(2, 1) + n + "retry out\n" + container(2, 2) + n + BIG.substring(0, 3 * 65535) + "...",
                jobLogs(2, "ALL_CONTAINERS", "stdout"));
        // with several types each file is headed by its type
        String both = jobLogs(1, "ALL_CONTAINERS", "stdout", "stderr");
        assertTrue(both.startsWith(container(1, 1) + n), both);
        assertTrue(both.contains("stdout" + n + "driver out\n") && both.contains("stderr" + n + "driver err\n"), both);
        // Attempt-2 containers are left out when attempt 1 is asked for.
        assertFalse(both.contains("retry"), both);
    }

    @Test
    void theWrapperTellsWhetherTheLogDirectoryWasListed() throws Exception {
        HashSet<Boolean> wrapper = new HashSet<>();
        // An unknown selection method fails with IllegalArgumentException before any listing, so
        // the wrapper stays empty.
        assertThrows(IllegalArgumentException.class, () -> yarn.getJobLogs_invoke(appLogDir.toString(), 1,
                "SOME_CONTAINERS", new HashSet<>(Set.of("stdout")), wrapper));
        assertTrue(wrapper.isEmpty());

        // An empty file with a node-file name cannot be read as an aggregated log; the call still
        // fails with FileNotFoundException, but after the listing, which the true in the wrapper
        // records.
        Files.createFile(appLogDir.resolve("host2_8041"));
        assertThrows(FileNotFoundException.class, () -> yarn.getJobLogs_invoke(appLogDir.toString(), 1,
                "ALL_CONTAINERS", new HashSet<>(Set.of("stdout")), wrapper));
        assertEquals(Set.of(true), wrapper);
        // A directory that does not exist fails the same way.
        assertThrows(FileNotFoundException.class, () -> yarn.getJobLogs_invoke(root.resolve("none").toString(), 1,
                "ALL_CONTAINERS", new HashSet<>(Set.of("stdout")), new HashSet<>()));
    }

    @Test
    void applicationLogsListTheRequestedTypesPerContainer() throws Exception {
        // a log file still being aggregated is left out
        Files.writeString(appLogDir.resolve("host2_8041.tmp"), "partial");

        // Only stderr is requested, so the driver's stdout must not appear.
        String logs = yarn.getLogs_invoke(APP.toString(), List.of("stderr"));

        String header = "Container: " + container(1, 1) + " on host1_8041 LogType(s): stderr";
        // the rule under a header also counts the two line breaks that separate containers
        assertTrue(logs.startsWith(header + "\n" + "=".repeat(header.length() + 2) + "\nLogType:stderr\n"), logs);
        // LogLength counts the bytes of the contents: "driver err" plus its newline is 11.
        assertTrue(logs.contains("LogLength:11\nLog Contents:\ndriver err\n\nEnd of LogType:stderr"), logs);
        assertTrue(logs.contains("Container: " + container(2, 2) + " on host1_8041"), logs);
        assertFalse(logs.contains("driver out"), logs);

        // An empty type list is rejected.
        assertThrows(IllegalArgumentException.class, () -> yarn.getLogs_invoke("app_1700000000000_0001", List.of()));
    }
}
