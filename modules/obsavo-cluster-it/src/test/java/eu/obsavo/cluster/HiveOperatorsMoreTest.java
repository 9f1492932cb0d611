package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * More Hive operators on small tables of the local cluster: one process (hive-operators-more.xml) run by the
 * launcher on the plug-in jar, result N being what its Nest's output N delivers; and the temporary tables,
 * views and HDFS folders of the run, which its Nest drops when it ends, counted before and after it.
 */
class HiveOperatorsMoreTest {

    private static ProcessRun run;

    @BeforeAll
    static void runTheProcess() throws Exception {
        run = ProcessRun.onClusterListingTemporaries("/hive-operators-more.xml");
    }

    /** The rows of result N, sorted. */
    private static List<String> sortedRows(int number) {
        List<String> rows = new ArrayList<>(run.result(number).subList(1, run.result(number).size()));
        rows.sort(null);
        return rows;
    }

    @Test
    void storeWithoutPartitioningStoresTheRows() {
        assertEquals(List.of("id=1, name=a", "id=2, name=b", "id=3, name=c"), sortedRows(1));
    }

    /** v of t = 1..5 in windows of 2 at steps of 1: four windows, v_0 the first value of each, v_1 the second. */
    @Test
    void windowingWithoutPartitioningMakesTheWindows() {
        assertEquals(List.of("t=1, v_1=20.0, v_0=10.0", "t=2, v_1=30.0, v_0=20.0", "t=3, v_1=40.0, v_0=30.0",
                "t=4, v_1=50.0, v_0=40.0"), sortedRows(2));
    }

    /** The target's row and the three rows read before. */
    @Test
    void appendAfterARetrieveAddsTheRows() {
        assertEquals(List.of("id=1, name=a", "id=2, name=b", "id=3, name=c", "id=9, name=z"), sortedRows(3));
    }

    /** Noise 0.1 on v: every v moves, t (default noise 0) stays. */
    @Test
    void addNoiseChangesTheAttribute() {
        List<String> rows = sortedRows(4);
        assertEquals(5, rows.size(), rows.toString());
        for (int t = 1; t <= 5; t++) {
            String row = rows.get(t - 1);
            assertTrue(row.startsWith("t=" + t + ", v="), row);
            assertNotEquals(t * 10.0, Double.parseDouble(row.substring(row.indexOf("v=") + 2)), row);
        }
        assertTrue(run.result(5).get(0).contains("regular: v"), run.result(5).toString());
    }

    /** x = 1..6 in 3 bins of equal frequency: {1, 2}, {3, 4}, {5, 6}. */
    @Test
    void frequencyDiscretizationMakesEqualBins() {
        List<String> rows = sortedRows(6);
        assertEquals(6, rows.size(), rows.toString());
        for (int x = 1; x <= 6; x++) {
            assertTrue(rows.get(x - 1).startsWith("x=" + x + ".0, x_bin=range" + ((x + 1) / 2) + " "), rows.toString());
        }
    }

    /** a = 1, 2, 4, 5 and b = 2, 1, 5, 8 after the nominal name: the sample covariances of a and b alone. */
    @Test
    void covarianceMatrixSkipsANominalAttribute() {
        String matrix = run.result(7).get(0);
        assertTrue(matrix.startsWith("Covariance [a, b] [["), matrix);
        String[] values = matrix.substring(matrix.indexOf("[[") + 2, matrix.length() - 2).split("\\], \\[|, ");
        double[] expected = {10 / 3.0, 16 / 3.0, 16 / 3.0, 10};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Double.parseDouble(values[i]), 1e-9, matrix);
        }
    }

    /** Loop Attributes with its defaults (parallel execution): one set for a, one for b, each doubled. */
    @Test
    void loopAttributesInParallelDoublesEachAttribute() {
        List<String> rows = new ArrayList<>(run.result(8));
        assertTrue(rows.get(0).startsWith("Collection of 2 objects"), rows.toString());
        rows.removeIf(line -> !line.startsWith("name="));
        rows.sort(null);
        assertEquals(List.of("name=p, a=1.0, b=2.0, a_x2=2.0", "name=p, a=1.0, b=2.0, b_x2=4.0",
                "name=q, a=2.0, b=1.0, a_x2=4.0", "name=q, a=2.0, b=1.0, b_x2=2.0",
                "name=r, a=4.0, b=5.0, a_x2=8.0", "name=r, a=4.0, b=5.0, b_x2=10.0",
                "name=s, a=5.0, b=8.0, a_x2=10.0", "name=s, a=5.0, b=8.0, b_x2=16.0"), rows);
    }

    /** The left a's duplicate on the right can't be a_right, which the right side has already: it is a_right_1. */
    @Test
    void joinGivesADuplicateANameTheRightSideDoesNotHave() {
        assertEquals(List.of("id=1, a=x, id_right=1, a_right_1=p, a_right=q", "id=2, a=y, id_right=2, a_right_1=r, a_right=s"),
                sortedRows(9));
    }

    /** Each of 1..12 is a tile of its own; the model puts each value back in its tile, 10 to 12 included. */
    @Test
    void ntileModelGivesEachValueItsTile() {
        List<String> rows = sortedRows(10);
        assertEquals(12, rows.size(), rows.toString());
        for (String row : rows) {
            int v = (int) Double.parseDouble(row.replaceAll("v=([0-9.]+),.*", "$1"));
            assertTrue(row.endsWith(String.format("v_bin=range%02d", v)), row);
        }
    }

    @Test
    void theRunLeavesNoTemporaryTables() {
        assertEquals(List.of(), run.temporariesLeft);
    }
}
