package eu.obsavo.datahandler.hive.udf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;

/**
 * score_naive_bayes('hdfs://.../model', a1, ..., aN) - the confidences of the classes for one row,
 * scored with the Naive Bayes model in the file (its first line, as written by the Hive Naive Bayes
 * learner's model skeleton). The file goes into the distributed cache of the query and is read
 * from the working directory of the task, or from its path where it is not there.
 * <p>
 * The score of a class is its log prior plus, for every attribute that is not NULL, the log
 * probability of the value (nominal: the stored one of a known value, unknown values are skipped;
 * numerical: the normal density with the stored mean and deviation). The confidences are the
 * scores turned into probabilities that sum up to 1.
 */
@UDFType(deterministic = true)
@Description(name = "score_naive_bayes", value = "_FUNC_(model_file, a1, ..., aN) - Returns the array of the class confidences "
        + "the Naive Bayes model in model_file gives to the attribute values a1, ..., aN.")
public class GenericUDFScoreNaiveBayes extends GenericUDF implements ObsavoUDF {
    private String modelFile;
    private transient PrimitiveObjectInspector[] attributeOIs;
    private transient Model model;

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length < 2) {
            throw new UDFArgumentLengthException("The function score_naive_bayes(model_file, a1, ...) needs at least two arguments.");
        }
        modelFile = GenericUDFAddFile.getConstantPath(arguments[0], "score_naive_bayes");
        attributeOIs = new PrimitiveObjectInspector[arguments.length - 1];
        for (int i = 1; i < arguments.length; i++) {
            if (arguments[i].getCategory() != ObjectInspector.Category.PRIMITIVE) {
                throw new UDFArgumentTypeException(i, "score_naive_bayes only takes primitive attribute values, got " + arguments[i].getTypeName());
            }
            attributeOIs[i - 1] = (PrimitiveObjectInspector) arguments[i];
        }
        return ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.writableDoubleObjectInspector);
    }

    @Override
    public String[] getRequiredFiles() {
        return new String[] {modelFile};
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        if (model == null) {
            model = new Model(readModelLine());
            if (model.numberOfAttributes != attributeOIs.length) {
                throw new HiveException("The model has " + model.numberOfAttributes + " attributes, but "
                        + attributeOIs.length + " values were given.");
            }
        }
        double[] scores = model.priors.clone();
        for (int i = 0; i < attributeOIs.length; i++) {
            Object value = arguments[i + 1].get();
            if (value == null) {
                continue;
            }
            if (model.nominal[i]) {
                int valueIndex = Arrays.asList(model.attributeValues[i]).indexOf(PrimitiveObjectInspectorUtils.getString(value, attributeOIs[i]));
                if (valueIndex >= 0) {
                    for (int j = 0; j < scores.length; j++) {
                        scores[j] += model.distributionProperties[i][j][valueIndex];
                    }
                }
            } else {
                double x = PrimitiveObjectInspectorUtils.getDouble(value, attributeOIs[i]);
                for (int j = 0; j < scores.length; j++) {
                    double[] p = model.distributionProperties[i][j];
                    double z = (x - p[0]) / p[1];
                    scores[j] += -0.5 * z * z - p[2];
                }
            }
        }
        double max = Double.NEGATIVE_INFINITY;
        for (double s : scores) {
            max = Math.max(max, s);
        }
        double sum = 0;
        for (int j = 0; j < scores.length; j++) {
            scores[j] = Math.exp(scores[j] - max);
            sum += scores[j];
        }
        List<DoubleWritable> confidences = new ArrayList<>(scores.length);
        for (double s : scores) {
            confidences.add(new DoubleWritable(s / sum));
        }
        return confidences;
    }

    /** The first line of the model file: from the distributed cache if it is there, else from its path. */
    private String readModelLine() throws HiveException {
        Path path = new Path(modelFile);
        File cached = new File(path.getName());
        try (InputStream in = cached.isFile() ? new FileInputStream(cached) : path.getFileSystem(new Configuration()).open(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line == null) {
                throw new HiveException("The model file " + modelFile + " is empty.");
            }
            return line;
        } catch (IOException e) {
            throw new HiveException("Could not read the model file " + modelFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * The model read from its one-line form: class count, attribute count, the Laplace flag and the
     * nominal flags of the attributes as one t/f run, for each nominal attribute its value count and
     * quoted values, then the priors and the distribution properties (per attribute and class:
     * the log probability of each value, or mean, deviation and log(deviation·√(2π))).
     */
    private static class Model {
        final int numberOfAttributes;
        final boolean[] nominal;
        final String[][] attributeValues;
        final double[] priors;
        final double[][][] distributionProperties;
        private final String text;
        private int pos;

        Model(String text) throws HiveException {
            this.text = text;
            try {
                int numberOfClasses = Integer.parseInt(next());
                numberOfAttributes = Integer.parseInt(next());
                pos++; // the Laplace flag, only used in learning
                nominal = new boolean[numberOfAttributes];
                for (int i = 0; i < numberOfAttributes; i++) {
                    nominal[i] = text.charAt(pos++) == 't';
                }
                attributeValues = new String[numberOfAttributes][];
                for (int i = 0; i < numberOfAttributes; i++) {
                    if (nominal[i]) {
                        attributeValues[i] = new String[Integer.parseInt(next())];
                        for (int j = 0; j < attributeValues[i].length; j++) {
                            attributeValues[i][j] = nextQuoted();
                        }
                    }
                }
                priors = new double[numberOfClasses];
                for (int j = 0; j < numberOfClasses; j++) {
                    priors[j] = Double.parseDouble(next());
                }
                distributionProperties = new double[numberOfAttributes][numberOfClasses][];
                for (int i = 0; i < numberOfAttributes; i++) {
                    for (int j = 0; j < numberOfClasses; j++) {
                        distributionProperties[i][j] = new double[nominal[i] ? attributeValues[i].length : 3];
                        for (int k = 0; k < distributionProperties[i][j].length; k++) {
                            distributionProperties[i][j][k] = Double.parseDouble(next());
                        }
                    }
                }
            } catch (RuntimeException e) {
                throw new HiveException("Invalid Naive Bayes model at position " + pos + ": " + e.getMessage(), e);
            }
        }

        /** The text up to the next comma (or the end), the comma skipped. */
        private String next() {
            int end = text.indexOf(',', pos);
            if (end < 0) {
                end = text.length();
            }
            String token = text.substring(pos, end);
            pos = end + 1;
            return token;
        }

        /** A value in double quotes, with \\ and \" inside, and the comma after it skipped. */
        private String nextQuoted() {
            if (text.charAt(pos) != '"') {
                throw new IllegalArgumentException("quoted value expected");
            }
            StringBuilder value = new StringBuilder();
            pos++;
            while (text.charAt(pos) != '"') {
                if (text.charAt(pos) == '\\') {
                    pos++;
                }
                value.append(text.charAt(pos++));
            }
            pos += 2;
            return value.toString();
        }
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFScoreNaiveBayes.class);
    }
}
