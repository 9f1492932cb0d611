package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as the README gives it: the host stand-in's launcher loads the plug-in jar the build makes,
 * runs initPlugin (the plug-in's own class loader from its lib/ jars, initObsavoPlugin through it),
 * initPluginManager and initFinalChecks, then runs a process file: an empty one, and the README's example
 * on the local cluster.
 */
class PluginStartTest {

    @Test
    void thePlugInStartsAndRunsAProcess(@TempDir Path tmp) throws Exception {
        Path process = Files.writeString(tmp.resolve("empty.xml"), "<process/>");
        String output = launch(tmp.resolve("config"), process);
        assertFalse(output.contains("failed") || output.contains("Exception"), output);
    }

    /** The README's example: a Nest on the cluster's connection creates a Hive table and reads it back. */
    @Test
    void theExampleProcessPrintsTheRowsOfItsHiveTable() throws Exception {
        Path root = Path.of(System.getProperty("host.jar")).getParent().getParent().getParent().getParent();
        String output = launch(root.resolve("cluster/run/config"), root.resolve("examples/hive-retrieve.xml"));
        assertTrue(output.contains("result 1: ExampleSet (3 examples, 2 regular attributes"), output);
        assertTrue(output.contains("id=1, name=one") && output.contains("id=3, name=three"), output);
    }

    /** Runs the launcher on the plug-in jar with the configuration directory and process file; its exit code must be 0. */
    private static String launch(Path configDir, Path process) throws Exception {
        Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dsolrevex.config.dir=" + configDir,
                "-jar", System.getProperty("host.jar"), "--plugin", System.getProperty("plugin.jar"), process.toString())
                .redirectErrorStream(true).start();
        String output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        launcher.waitFor(5, TimeUnit.MINUTES);
        assertEquals(0, launcher.exitValue(), output);
        return output;
    }
}
