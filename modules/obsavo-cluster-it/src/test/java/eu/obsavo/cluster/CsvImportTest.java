package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A saved process with a configured Import CSV (csv-import.xml) run by the launcher: the host hands the
 * stored configuration to its parameter type, and the operator loads the local file into a Hive table.
 */
class CsvImportTest {

    @Test
    void theConfiguredImportLoadsTheFile() throws Exception {
        assertEquals(List.of("ExampleSet (3 examples, 2 regular attributes, 1 special attributes)", "id=1, a=1.5, label=x",
                "id=2, a=2.5, label=y", "id=3, a=3.5, label=x"), ProcessRun.onCluster("/csv-import.xml").result(1));
    }
}
