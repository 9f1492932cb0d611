package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Modelling and chain operators on the local cluster, each in a process of its own run by the launcher on the
 * plug-in jar; the expected values are computed by hand from the rows the processes make (see each file).
 */
class ModellingTest {

    /** The value of a column of a printed row ("name=value, ..."). */
    private static double value(String row, String column) {
        for (String cell : row.split(", ")) {
            if (cell.startsWith(column + "=")) {
                return Double.parseDouble(cell.substring(column.length() + 1));
            }
        }
        throw new AssertionError("no " + column + " in " + row);
    }

    /**
     * Updated with rows of one class, then with rows of the other, the naive Bayes model is the one learned on all
     * rows: per class 5 of 10 rows, colour counts with Laplace correction 1/10 over 4 slots, x normal with the
     * classes' mean and sample variance (yes 2.4 and 1.3, no 9.4 and 7.3).
     */
    @Test
    void modelUpdaterDeliversTheModelOfAllRows() throws Exception {
        ProcessRun run = ProcessRun.onCluster("/model-updater.xml");
        List<String> updated = run.result(1);
        assertEquals(0.8670818590035924, value(updated.get(1), "confidence_yes"), 1e-9, updated.get(1)); // red, 4
        assertEquals(0.9654464225980005, value(updated.get(3), "confidence_no"), 1e-9, updated.get(3)); // green, 6
        for (int row = 1; row <= 3; row++) {
            assertEquals(value(run.result(2).get(row), "confidence_yes"), value(updated.get(row), "confidence_yes"), 1e-12);
        }
    }

    /** 3 true positives, 2 false positives, 1 false negative, 3 true negatives. */
    @Test
    void binominalPerformanceOfBinominalLabelAndPrediction() throws Exception {
        assertEquals("Collection of 3 objects: [accuracy: 0.6666666666666666, precision: 0.6, recall: 0.75]",
                ProcessRun.onCluster("/binominal-performance.xml").result(1).get(0));
    }

    /**
     * The chain runs on the Nest's connection; with an override of the Hive database, on that database: its Retrieve
     * reads the table of that database, while the set entering it keeps the Nest's table (rows 1 and 2, not 3); the
     * Nest drops the temporary view the chain makes there.
     */
    @Test
    void simpleChainRunsOnTheNestsOrItsOverriddenConnection() throws Exception {
        ProcessRun run = ProcessRun.onCluster("/simple-chain.xml");
        assertEquals(List.of("id=1, a=1.0, c=10.0, d=11.0", "id=2, a=2.0, c=20.0, d=21.0"), run.result(1).subList(1, 3));
        assertEquals(List.of("id=3, a=30.0"), run.result(2).subList(1, 2));
        assertEquals(List.of("id=3, a=30.0"), run.result(3).subList(1, run.result(3).size()));
        try (Connection connection = Cluster.hive(Cluster.settings()); Statement statement = connection.createStatement();
             ResultSet temporary = statement.executeQuery("SHOW TABLES IN h2_chain_db 'obsavo_tmp_*'")) {
            assertFalse(temporary.next(), "temporary table or view left in h2_chain_db");
        }
    }

    /** Weight ln 3 on a: positive confidence sigmoid(ln 3) = 0.75 where a = 1, 0.25 where a = -1. */
    @Test
    void logisticRegressionConfidencesAreTheSigmoidOfTheScore() throws Exception {
        ProcessRun run = ProcessRun.onCluster("/logistic-regression.xml");
        assertEquals(Math.log(3), Double.parseDouble(run.result(2).get(0).replaceAll(".*a=([-0-9.E]+).*", "$1")), 1e-6);
        String positive = run.result(1).get(1);
        String negative = run.result(1).get(2);
        assertEquals(0.75, value(positive, "confidence_pos"), 1e-6, positive);
        assertEquals(0.25, value(positive, "confidence_neg"), 1e-6, positive);
        assertEquals(0.25, value(negative, "confidence_pos"), 1e-6, negative);
        assertEquals(List.of("pos", "neg"), List.of(positive.split("prediction_label=")[1].split(",")[0],
                negative.split("prediction_label=")[1].split(",")[0]));
    }
}
