package eu.obsavo.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The operators OperatorMap names, each on a small Hive table of the local cluster: one process
 * (hive-operators.xml) run by the host stand-in's launcher on the plug-in jar, whose Nest delivers what
 * each operator makes; result N belongs to operator N. The tables: ops_data (id, a, b, label) with the
 * rows (1, 1.0, 2.0, x), (2, 2.0, 4.0, y), (3, 3.0, 6.5, x) twice; ops_numbers (a, b); ops_predictions
 * (label, pred) with 3 of 4 predictions right.
 */
class HiveOperatorsTest {

    private static ProcessRun run;

    @BeforeAll
    static void runTheProcess() throws Exception {
        run = ProcessRun.onCluster("/hive-operators.xml");
    }

    private static List<String> result(int number) {
        return run.result(number);
    }

    @Test
    void sortOrdersByTheAttribute() {
        assertEquals(List.of("id=3, a=3.0, b=6.5, label=x", "id=3, a=3.0, b=6.5, label=x", "id=2, a=2.0, b=4.0, label=y",
                "id=1, a=1.0, b=2.0, label=x"), result(1).subList(1, 5));
    }

    @Test
    void aggregateGroups() {
        assertEquals(List.of("label=x, sum_a_=7.0", "label=y, sum_a_=2.0"), result(2).subList(1, 3));
    }

    @Test
    void attributeGenerateAddsTheExpression() {
        assertEquals("id=2, a=2.0, b=4.0, label=y, c=20.0", result(3).get(2));
    }

    @Test
    void attributeRenameRenames() {
        assertEquals("id=1, alpha=1.0, b=2.0, label=x", result(4).get(1));
    }

    @Test
    void attributeRenameGenericNumbersTheNames() {
        assertEquals("att1=2, att2=2.0, att3=4.0, att4=y", result(5).get(2));
    }

    @Test
    void attributeOrderingPutsTheNamedFirst() {
        assertEquals("label=x, b=2.0, id=1, a=1.0", result(6).get(1));
    }

    @Test
    void normalizeMapsTheNumericalOntoTheRange() {
        assertEquals("id=0.5, a=0.5, b=0.4444444444444444, label=y", result(7).get(2));
    }

    @Test
    void removeDuplicatesKeepsOneOfEach() {
        assertTrue(result(8).get(0).startsWith("ExampleSet (3 examples"), result(8).toString());
    }

    @Test
    void nominalToNumericalCodesEachValue() {
        assertEquals("id=2, a=2.0, b=4.0, label___x=0, label___y=1", result(9).get(2));
    }

    @Test
    void remapBinominalsKeepsTheData() {
        assertEquals(List.of("ExampleSet (4 examples, 4 regular attributes, 0 special attributes)", "id=1, a=1.0, b=2.0, label=x"),
                result(10).subList(0, 2));
    }

    @Test
    void theMatricesCoverTheNumericalAttributes() {
        assertTrue(result(11).get(0).startsWith("Correlation [a, b] "), result(11).get(0));
        assertTrue(result(12).get(0).startsWith("Covariance [a, b] "), result(12).get(0));
    }

    @Test
    void pcaKeepsTheFirstComponent() {
        assertEquals(5, result(13).size());
        // a and b grow together: the first component orders the rows by a (up to its sign)
        double first = Double.parseDouble(result(13).get(1).substring(5));
        double second = Double.parseDouble(result(13).get(2).substring(5));
        double third = Double.parseDouble(result(13).get(3).substring(5));
        assertTrue(Math.signum(first - second) == Math.signum(second - third), result(13).toString());
    }

    @Test
    void polynominalPerformanceMeasuresTheAccuracy() {
        assertEquals("Collection of 1 objects: [accuracy: 0.75]", result(14).get(0));
        assertEquals("result 14 [1]: accuracy: 0.75", result(14).get(1));
    }

    /** The Hive Script made the tables the others read; the query reader reads a query's result. */
    @Test
    void scriptAndQueryReader() {
        assertEquals(List.of("id=2, label=y", "id=3, label=x", "id=3, label=x"), result(15).subList(1, 4));
    }
}
