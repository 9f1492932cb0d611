package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import eu.obsavo.datahandler.mapreducehdfs.MRHDFSHandlerLowLevel;

/**
 * A saved process with a configured Import CSV (csv-import.xml) run by the launcher: the host hands the
 * stored configuration to its parameter type, and the operator loads the local file into a Hive table; from
 * HDFS (csv-import-hdfs.xml) the MapReduce import job parses the file on the cluster's YARN.
 */
class CsvImportTest {

    @Test
    void theConfiguredImportLoadsTheFile() throws Exception {
        assertEquals(List.of("ExampleSet (3 examples, 2 regular attributes, 1 special attributes)", "id=1, a=1.5, label=x",
                "id=2, a=2.5, label=y", "id=3, a=3.5, label=x"), ProcessRun.onCluster("/csv-import.xml").result(1));
    }

    @Test
    void theImportJobLoadsTheFileFromHdfs() throws Exception {
        MRHDFSHandlerLowLevel hdfs = Cluster.hdfsHandler(Cluster.settings());
        try (OutputStream out = hdfs.getOutputStream_invoke("/tmp/obsavo/it/csv-import.csv", true)) {
            Files.copy(Path.of(getClass().getResource("/csv-import.csv").toURI()), out);
        }
        assertEquals(List.of("ExampleSet (3 examples, 2 regular attributes, 1 special attributes)", "id=1, a=1.5, label=x",
                "id=2, a=2.5, label=y", "id=3, a=3.5, label=x"), ProcessRun.onCluster("/csv-import-hdfs.xml").result(1));
    }
}
