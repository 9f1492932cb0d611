package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs a process file as the README does: the host stand-in's launcher (system property host.jar) on the
 * plug-in jar (plugin.jar), in a JVM of its own; the process must end with exit code 0.
 */
final class ProcessRun {

    /** The repository root (host.jar lies in stubs/host/target). */
    static final Path ROOT = Path.of(System.getProperty("host.jar")).getParent().getParent().getParent().getParent();

    /** The lines the launcher printed (its log goes to standard error). */
    final String output;

    /** The printed lines of each result port ("result N"): the object first, then an example set's rows. */
    private final Map<Integer, List<String>> results = new HashMap<>();

    /** The temporaries the run left behind (with onClusterListingTemporaries). */
    final List<String> temporariesLeft = new ArrayList<>();

    private ProcessRun(String output) {
        this.output = output;
        List<String> current = null;
        for (String line : output.split("\n")) {
            if (line.startsWith("result ")) {
                current = new ArrayList<>();
                results.put(Integer.parseInt(line.substring(7, line.indexOf(':'))), current);
                current.add(line.substring(line.indexOf(':') + 2));
            } else if (current != null && line.startsWith("  ")) {
                current.add(line.trim());
            }
        }
    }

    /** Runs the process with the host configuration directory (the local cluster's: its connection "local"). */
    static ProcessRun run(Path configDir, Path process) throws Exception {
        Process launcher = launcher(configDir, process).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        launcher.waitFor(10, TimeUnit.MINUTES);
        assertEquals(0, launcher.exitValue(), output);
        return new ProcessRun(output);
    }

    /** Runs a process that must fail (exit code 1); what the launcher printed and logged. */
    static String failure(Path configDir, Path process) throws Exception {
        Process launcher = launcher(configDir, process).redirectErrorStream(true).start();
        String output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        launcher.waitFor(10, TimeUnit.MINUTES);
        assertEquals(1, launcher.exitValue(), output);
        return output;
    }

    private static ProcessBuilder launcher(Path configDir, Path process) {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dsolrevex.config.dir=" + configDir, "-jar", System.getProperty("host.jar"),
                "--plugin", System.getProperty("plugin.jar"), process.toString());
    }

    /** Runs a process of the test resources on the local cluster's connection. */
    static ProcessRun onCluster(String resource) throws Exception {
        return run(ROOT.resolve("cluster/run/config"), Path.of(ProcessRun.class.getResource(resource).toURI()));
    }

    /**
     * Runs a process of the test resources on the local cluster's connection and lists the temporary tables, views
     * and HDFS folders that were not there before it and are there after it.
     */
    static ProcessRun onClusterListingTemporaries(String resource) throws Exception {
        Properties settings = Cluster.settings();
        List<String> before = Cluster.temporaries(settings);
        ProcessRun run = onCluster(resource);
        run.temporariesLeft.addAll(Cluster.temporaries(settings));
        run.temporariesLeft.removeAll(before);
        return run;
    }

    /** The lines of result N. */
    List<String> result(int number) {
        assertTrue(results.containsKey(number), "no result " + number + ": " + output);
        return results.get(number);
    }
}
