package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

/**
 * The host stand-in's main window used as a user would (MainWindowProbe, in a JVM of its own on the local
 * cluster's connection): the README's example opened and run shows its rows in the result view's data view, and
 * its Nest's connection override dialog shows each tab's settings and sets the override it confirms; a
 * Nest whose learner gets no label lists the learner's setup error with the change-role quick fix, and applying
 * it inserts ObsavoChangeAttributeRole; a Nest without parameters lists its missing connection as a setup error.
 * Needs a display (e.g. Xvfb); skipped when headless.
 */
class MainWindowTest {

    @Test
    void theMainWindowRunsAProcessOverridesItsConnectionAndAppliesAQuickFix() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        String hostJar = System.getProperty("host.jar");
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
        // the flags the launcher's jar names for java -jar (the probe runs with -cp)
        Attributes manifest = new JarFile(hostJar).getManifest().getMainAttributes();
        for (String module : manifest.getValue("Add-Exports").split(" ")) {
            command.add("--add-exports=" + module + "=ALL-UNNAMED");
        }
        for (String module : manifest.getValue("Add-Opens").split(" ")) {
            command.add("--add-opens=" + module + "=ALL-UNNAMED");
        }
        command.addAll(List.of("-Dsolrevex.config.dir=" + ProcessRun.ROOT.resolve("cluster/run/config"), "-cp",
                hostJar + File.pathSeparator + Path.of(MainWindowProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                MainWindowProbe.class.getName(), System.getProperty("plugin.jar"), ProcessRun.ROOT.resolve("examples/hive-retrieve.xml").toString(),
                resource("/main-window-quickfix.xml"), resource("/main-window-nest-without-parameters.xml")));
        Process probe = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> lines = List.of(new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        assertEquals(0, probe.waitFor(), lines.toString());
        for (String line : new String[] { "result tab: result 1", "renderer: Data", "data rows: 3",
                "problem: ERROR at Tree: metadata.error.special_missing: label", "quick fix: ObsavoChangeAttributeRoleQuickFix",
                "operator: ObsavoChangeAttributeRole ObsavoChangeAttributeRole",
                "problem without parameters: ERROR at Nest: process.error.unsupported_connection: " }) {
            assertTrue(lines.contains(line), line + " not in " + lines);
        }
        // every tab of the Nest's connection override dialog shows its settings, and the override set there is the Nest's
        // (two of the fields counted are the dialog's own name and filter fields)
        assertTrue(lines.stream().anyMatch(l -> l.matches("override tab 2: ([3-9]|\\d\\d+) fields")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("advanced_override: ") && l.contains("<hiveDB>h5_db</hiveDB>")), lines.toString());
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("uncaught: ")), lines.toString());
    }

    private static String resource(String name) throws Exception {
        return Path.of(MainWindowTest.class.getResource(name).toURI()).toString();
    }
}
