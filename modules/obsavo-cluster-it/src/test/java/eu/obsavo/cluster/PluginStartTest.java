package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as the README gives it: the host stand-in's launcher loads the plug-in jar the build makes,
 * runs initPlugin (the plug-in's own class loader from its lib/ jars, initObsavoPlugin through it),
 * initPluginManager and initFinalChecks, then runs a process file: an empty one, and the README's example
 * on the local cluster; and what the host's registries and main window hold after the start (StartProbe).
 */
class PluginStartTest {

    @Test
    void thePlugInStartsAndRunsAProcess(@TempDir Path tmp) throws Exception {
        Path process = Files.writeString(tmp.resolve("empty.xml"), "<process/>");
        String output = ProcessRun.run(tmp.resolve("config"), process).output;
        assertFalse(output.contains("result"), output);
    }

    /** The README's example: a Nest on the cluster's connection creates a Hive table and reads it back. */
    @Test
    void theExampleProcessPrintsTheRowsOfItsHiveTable() throws Exception {
        ProcessRun run = ProcessRun.run(ProcessRun.ROOT.resolve("cluster/run/config"), ProcessRun.ROOT.resolve("examples/hive-retrieve.xml"));
        assertEquals(List.of("ExampleSet (3 examples, 2 regular attributes, 0 special attributes)", "id=1, name=one", "id=2, name=two",
                "id=3, name=three"), run.result(1));
    }

    /** After the start the host knows the program's handlers, editors and renderers, and initGui added its view and menu entry. */
    @Test
    void theStartRegistersTheProgramWithTheHost() throws Exception {
        java.lang.Process probe = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("host.jar") + File.pathSeparator + Path.of(StartProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                StartProbe.class.getName(), System.getProperty("plugin.jar")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        List<String> lines = List.of(new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        assertEquals(0, probe.waitFor(), lines.toString());
        for (String line : new String[] { "connection handler: rmx_obsavo:obsavo-connection",
                "connection GUI: rmx_obsavo:obsavo-proxy",
                "configurator: eu.obsavo.connections.proxy.ObsavoProxyConfigurator",
                "cell editor: eu.obsavo.gui.HiveExpressionValueCellEditor",
                "cell editor: eu.obsavo.gui.OrderedAttributesCellEditor",
                "cell editor: eu.obsavo.connections.editor.model.types.parameters.ProxyConnectionCellEditor",
                "perspective: hadoop_data",
                "dockables: [hadoop_data_log, hadoop_data_objects, hadoop_metadata]",
                "connections menu: manage_obsavo_connections" }) {
            assertTrue(lines.contains(line), line + " not in " + lines);
        }
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("renderers: Hadoop Data Table [") && l.contains("HiveExampleTableDataRenderer")
                && l.contains("HiveExpertDataTableRenderer")), lines.toString());
    }
}
