package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
}
