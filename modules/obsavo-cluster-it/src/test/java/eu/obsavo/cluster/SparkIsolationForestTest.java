package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Spark isolation forest on the local cluster (spark-isolation-forest.xml): of seven rows near (1,1) and
 * one at (50,-40), with a contamination of one in eight, the far row alone is flagged, with the highest score.
 */
class SparkIsolationForestTest {

    @Test
    void theFarRowIsTheOutlier() throws Exception {
        List<String> rows = ProcessRun.onCluster("/spark-isolation-forest.xml").result(1);
        assertEquals("ExampleSet (8 examples, 3 regular attributes, 2 special attributes)", rows.get(0));
        double farScore = score(rows.get(8));
        assertTrue(rows.get(8).startsWith("id=8, a=50.0, b=-40.0, ") && rows.get(8).endsWith(", outlier=true"), rows.get(8));
        for (String row : rows.subList(1, 8)) {
            assertTrue(row.endsWith(", outlier=false") && score(row) < farScore, row);
        }
    }

    private static double score(String row) {
        return Double.parseDouble(row.replaceAll(".*outlier_score=([^,]*),.*", "$1"));
    }
}
