/*
 * Tests the Hive user-defined functions of this package through the GenericUDF interface, as Hive
 * itself drives them. Each case builds object inspectors for the argument types and passes them to
 * call, which initializes the function, wraps plain Java values as deferred arguments, evaluates
 * once and converts the result to a standard Java object for comparison. The cases cover selection
 * by position, comparisons with tolerance, random draws, file shipping and naive Bayes scoring
 * with a model file written to a temporary directory. Another group checks that initialize rejects
 * wrong argument counts and types.
 */
package eu.obsavo.datahandler.hive.udf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UDFs through Hive's GenericUDF API: initialize with object inspectors, evaluate with
 * deferred values, results read back through the returned inspector.
 */
class GenericUDFTest {

    /**
     * Java-object inspectors, so test values are plain Integer, Long, Double and String objects
     * rather than Hadoop writables.
     */
    static final ObjectInspector STRING = PrimitiveObjectInspectorFactory.javaStringObjectInspector;
    static final ObjectInspector DOUBLE = PrimitiveObjectInspectorFactory.javaDoubleObjectInspector;
    static final ObjectInspector INT = PrimitiveObjectInspectorFactory.javaIntObjectInspector;
    static final ObjectInspector LONG = PrimitiveObjectInspectorFactory.javaLongObjectInspector;

    static ObjectInspector constant(String value) {
        // A writable constant inspector carries its value at initialize time; functions that need
        // a value before evaluation, such as a file path, can read it only from an inspector like
        // this.
        return PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(TypeInfoFactory.stringTypeInfo, new Text(value));
    }

    /** Initializes the UDF and evaluates it on the values; the result as a Java object. */
    static Object call(GenericUDF udf, ObjectInspector[] inspectors, Object... values) throws HiveException {
        // Initialize must precede evaluate; the inspector it returns is the only way to read the
        // raw result.
        ObjectInspector out = udf.initialize(inspectors);
        GenericUDF.DeferredObject[] args = new GenericUDF.DeferredObject[values.length];
        for (int i = 0; i < values.length; i++) {
            // Constant arguments are passed as Text in the tests, matching the writable type of
            // their constant inspector.
            args[i] = new GenericUDF.DeferredJavaObject(values[i]);
        }
        // Results may come back as writables or Hive lists; copying them to standard Java objects
        // lets assertEquals compare them with Java literals and List.of.
        return ObjectInspectorUtils.copyToStandardJavaObject(udf.evaluate(args), out);
    }

    /**
     * Varargs helper that returns the array as given, so call sites can list inspectors inline.
     */
    static ObjectInspector[] ois(ObjectInspector... inspectors) {
        return inspectors;
    }

    @Test
    void nthOfEscapedValueAsInTheIntegrationQuery() throws HiveException {
        // nth(1, 'n0', escape_chars(x), label0) as in HiveHandler.runUDFIntegrationTest
        GenericUDFEscapeChars escape = new GenericUDFEscapeChars();
        // The expected output puts a pipe before each comma and before the existing pipe.
        Object escaped = call(escape, ois(STRING), "Ia, b|ersicolor");
        assertEquals("Ia|, b||ersicolor", escaped);
        assertEquals("Ia|, b||ersicolor",
                call(new GenericUDFNth(), ois(INT, constant("n0"), STRING, STRING), 1, new Text("n0"), escaped, "Iris-versicolor"));
    }

    @Test
    void nthGivesBackWhatWhichFound() throws HiveException {
        // Which returns the 0-based position of the first argument among the rest: "b" among ("a",
        // "b") gives 1, and nth(1, "a", "b") gives back "b".
        Object index = call(new GenericUDFWhich(), ois(STRING, STRING, STRING), "b", "a", "b");
        assertEquals(1, index);
        assertEquals("b", call(new GenericUDFNth(), ois(INT, STRING, STRING), index, "a", "b"));
        // values of different types come back in one common type
        assertEquals(2.5, call(new GenericUDFNth(), ois(INT, INT, DOUBLE), 1, 1, 2.5));
    }

    @Test
    void isEqualToleratesRoundingAndTreatsNullsAsValues() throws HiveException {
        // In double arithmetic 0.1 + 0.2 is 0.30000000000000004, not 0.3, yet equality is
        // expected; the difference of 0.0001 two lines down must still count as unequal.
        assertEquals(true, call(new GenericUDFIsEqual(), ois(DOUBLE, DOUBLE), 0.1 + 0.2, 0.3));
        assertEquals(true, call(new GenericUDFIsEqual(), ois(DOUBLE, LONG), 1e12 + 1e-3, 1_000_000_000_000L));
        assertEquals(false, call(new GenericUDFIsEqual(), ois(DOUBLE, DOUBLE), 1.0, 1.0001));
        assertEquals(true, call(new GenericUDFIsEqual(), ois(DOUBLE, DOUBLE), null, null));
        assertEquals(false, call(new GenericUDFIsEqual(), ois(DOUBLE, DOUBLE), null, 0.0));
    }

    @Test
    void greatestLeastAndMaxIndex() throws HiveException {
        // Int 4 and double 2.0 compare in double, so the winner comes back as 4.0; a single NULL
        // argument makes the result NULL.
        assertEquals(4.0, call(new GenericUDFGreatest(), ois(INT, DOUBLE), 4, 2.0));
        assertEquals(2.0, call(new GenericUDFLeast(), ois(INT, DOUBLE), 4, 2.0));
        assertNull(call(new GenericUDFGreatest(), ois(INT, DOUBLE), 4, null));
        // first of the equal maxima, NULLs skipped, NULL when all are NULL
        assertEquals(1, call(new GenericUDFMaxIndex(), ois(DOUBLE, DOUBLE, DOUBLE, DOUBLE), null, 0.7, 0.1, 0.7));
        assertNull(call(new GenericUDFMaxIndex(), ois(DOUBLE, DOUBLE), null, null));
    }

    @Test
    void gaussianRandomIsStandardNormal() throws HiveException {
        GenericUDFGaussianRandom udf = new GenericUDFGaussianRandom();
        // No arguments; evaluate is called directly here, so its raw DoubleWritable is read
        // without an output inspector.
        udf.initialize(new ObjectInspector[0]);
        double sum = 0, sumSquares = 0;
        int n = 20000;
        for (int i = 0; i < n; i++) {
            double d = ((org.apache.hadoop.hive.serde2.io.DoubleWritable) udf.evaluate(new GenericUDF.DeferredObject[0])).get();
            sum += d;
            sumSquares += d * d;
        }
        // With 20000 draws the standard error of the mean is about 0.007 and that of the mean
        // square about 0.01, so a tolerance of 0.05 is five to seven of them.
        assertEquals(0.0, sum / n, 0.05);
        assertEquals(1.0, sumSquares / n, 0.05);
    }

    @Test
    void sleepReportsItsEnd() throws HiveException {
        assertEquals("Sleeping for 1 milliseconds has completed", call(new GenericUDFSleep(), ois(INT), 1));
    }

    @Test
    void addFileShipsTheFileAndNamesIt() throws HiveException {
        GenericUDFAddFile udf = new GenericUDFAddFile();
        // The evaluated value "x" plays no part; the result is the last path segment of the
        // constant URI.
        assertEquals("model.txt", call(udf, ois(constant("hdfs://localhost:8020/user/u/model.txt")), new Text("x")));
        // Filled by initialize, which call has already run; Hive reads this list to ship the file
        // with the job.
        assertArrayEquals(new String[] {"hdfs://localhost:8020/user/u/model.txt"}, udf.getRequiredFiles());
    }

    @Test
    void scoreNaiveBayesGivesClassConfidences(@TempDir Path dir) throws Exception {
        // 2 classes; a1 nominal with values "x" and "y,z", a2 numerical. Priors ln 0.5; a1 gives
        // class 0 the probabilities 0.8/0.2 and class 1 0.3/0.7; a2 is N(0,1) in class 0, N(2,1)
        // in class 1.
        double c = Math.log(Math.sqrt(2 * Math.PI));
        // Per the comment above: class and attribute counts, the quoted nominal values (quoting
        // keeps the comma in "y,z"), log priors, log probabilities per class, then for each class
        // a mean, a standard deviation and c, which is ln of the square root of 2π, the constant
        // of the normal log-density.
        String model = "2,2,ftf2,\"x\",\"y,z\"," + Math.log(0.5) + "," + Math.log(0.5) + ","
                + Math.log(0.8) + "," + Math.log(0.2) + "," + Math.log(0.3) + "," + Math.log(0.7) + ","
                + "0.0,1.0," + c + ",2.0,1.0," + c;
        // A file name that varies from run to run, inside the per-test temporary directory.
        File file = dir.resolve("nb_model_" + System.nanoTime()).toFile();
        // The second line is expected to change nothing, so only the first line counts as the
        // model.
        Files.write(file.toPath(), (model + "\nignored").getBytes(StandardCharsets.UTF_8));
        ObjectInspector[] inspectors = ois(constant("file://" + file.getAbsolutePath()), STRING, DOUBLE);

        // a2 = 1 is as likely in both classes, so a1 decides: 0.2 : 0.7
        List<?> confidences = (List<?>) call(new GenericUDFScoreNaiveBayes(), inspectors, null, "y,z", 1.0);
        // a2 = 1 lies one standard deviation from both means, so the densities cancel; with equal
        // priors the scores are 0.2 and 0.7, normalized by their sum 0.9 to about 0.222 and 0.778.
        assertEquals(0.2 / 0.9, (Double) confidences.get(0), 1e-12);
        assertEquals(0.7 / 0.9, (Double) confidences.get(1), 1e-12);
        // an unknown nominal value and a NULL add nothing: the priors remain
        assertEquals(List.of(0.5, 0.5), call(new GenericUDFScoreNaiveBayes(), inspectors, null, "w", null));
        // a row with another number of attributes than the model
        GenericUDFScoreNaiveBayes udf = new GenericUDFScoreNaiveBayes();
        // One row value against a model of two attributes; the assertion holds whether initialize
        // or evaluate throws.
        assertThrows(HiveException.class, () -> call(udf, ois(inspectors[0], STRING), null, "x"));
    }

    @Test
    void argumentsAreChecked() {
        // A non-primitive inspector, used to check rejection of list arguments.
        ObjectInspector list = ObjectInspectorFactory.getStandardListObjectInspector(STRING);
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDFIsEqual().initialize(ois(DOUBLE)));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDFIsEqual().initialize(ois(DOUBLE, list)));
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDFNth().initialize(ois(INT)));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDFNth().initialize(ois(STRING, STRING)));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDFNth().initialize(ois(INT, STRING, list)));
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDFEscapeChars().initialize(ois(STRING, STRING)));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDFGreatest().initialize(ois(DOUBLE, STRING)));
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDFLeast().initialize(ois(DOUBLE)));
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDFMaxIndex().initialize(new ObjectInspector[0]));
        assertThrows(UDFArgumentLengthException.class, () -> new GenericUDFGaussianRandom().initialize(ois(INT)));
        // the file must be a constant known when the query is compiled
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDFAddFile().initialize(ois(STRING)));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDFScoreNaiveBayes().initialize(ois(STRING, DOUBLE)));
        // UDFArgumentException is the superclass of both the length and the type exception, so
        // either one satisfies this check.
        assertThrows(UDFArgumentException.class, () -> new GenericUDFWhich().initialize(ois(STRING)));
        assertThrows(UDFArgumentTypeException.class, () -> new GenericUDFSleep().initialize(ois(STRING)));
    }

    @Test
    void nullsGiveNull() throws HiveException {
        // The cast makes varargs receive a one-element array holding null rather than a null
        // array.
        assertNull(call(new GenericUDFEscapeChars(), ois(STRING), (Object) null));
        assertNull(call(new GenericUDFNth(), ois(INT, STRING), null, "a"));
        // Position 1 is out of range when only "a", at position 0, follows the index.
        assertNull(call(new GenericUDFNth(), ois(INT, STRING), 1, "a"));
        // NULL matches the NULL at position 0.
        assertEquals(0, call(new GenericUDFWhich(), ois(STRING, STRING, STRING), null, null, "a"));
    }
}
