package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
 * initPluginManager and initFinalChecks, then runs a process file.
 */
class PluginStartTest {

    @Test
    void thePlugInStartsAndRunsAProcess(@TempDir Path tmp) throws Exception {
        Path process = Files.writeString(tmp.resolve("empty.xml"), "<process/>");
        Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dsolrevex.config.dir=" + tmp.resolve("config"),
                "-jar", System.getProperty("host.jar"), "--plugin", System.getProperty("plugin.jar"), process.toString())
                .redirectErrorStream(true).start();
        String output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        launcher.waitFor(2, TimeUnit.MINUTES);
        assertEquals(0, launcher.exitValue(), output);
        assertFalse(output.contains("failed") || output.contains("Exception"), output);
    }
}
