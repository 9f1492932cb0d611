/*
 * Scores each Hive row with a serialized model and emits one output row per input row. initialize
 * runs first: it reads the constant model path, attribute names, class count and class names, and
 * fixes the output columns. process then loads the model on the first row and reuses it for every
 * later row. For each row it builds a one-example set from the trailing value arguments, applies
 * the model and forwards the cluster or the prediction, with one confidence per class when classes
 * are given.
 */
package eu.obsavo.datahandler.hive.udf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

import eu.obsavo.transfer.RMObjectInputStream;

/**
 * Scores rows with a serialized SolreVex model: the model is read once from its file, each row becomes a one-example
 * set of the model's attributes, and the model's results are forwarded. Needs the SolreVex libraries in the Hive
 * session (see ObsavoUDFRepository's SolreVex dependent UDFs).
 */
@Description(
    name="apply_model",
    value="_FUNC_(modelFile, array(attributeNames), classList, attribute1, ..., attributeN) - " +
            "Applies the model serialized in the file to the attributes of each row. The class list tells what is " +
            "returned: -1 the cluster; 0 the prediction of a numerical label; n followed by the n label values the " +
            "prediction and the confidence of each value, in that order.")
public class GenericUDTFApplyModel extends GenericUDTF implements ObsavoUDF {

    private String modelFile;
    private List<String> attributeNames;
    // -1 cluster, 0 numerical label, else the label values
    private int classCount;
    /**
     * Label values in the order their confidences are output; empty when classCount is zero or
     * negative.
     */
    private List<String> classes;
    /**
     * Inspectors of the trailing value arguments, one per attribute name, in the same order.
     */
    private ObjectInspector[] valueOIs;
    /**
     * Null until the first process call, so it doubles as the "model loaded" flag.
     */
    private Model model;
    /**
     * Built once from the model's training header, parallel to attributeNames.
     */
    private List<Attribute> attributes;

    @Override
    public StructObjectInspector initialize(ObjectInspector[] args) throws UDFArgumentException {
        if (args.length < 3) {
            throw new UDFArgumentException("At least three arguments expected.");
        }
        if (!ObjectInspectorUtils.isConstantObjectInspector(args[0]) || !ObjectInspectorUtils.isConstantObjectInspector(args[1])
                || !ObjectInspectorUtils.isConstantObjectInspector(args[2])) {
            throw new UDFArgumentException("The model file, the attribute names and the class list must be constants.");
        }
        modelFile = ObjectInspectorUtils.getWritableConstantValue(args[0]).toString();
        attributeNames = new ArrayList<>();
        for (Object name : (List<?>) ObjectInspectorUtils.getWritableConstantValue(args[1])) {
            attributeNames.add(name.toString());
        }
        // A negative count selects cluster output and reads no class names, since the loop below
        // does not run.
        classCount = Integer.parseInt(ObjectInspectorUtils.getWritableConstantValue(args[2]).toString());
        classes = new ArrayList<>();
        for (int i = 0; i < classCount; i++) {
            classes.add(ObjectInspectorUtils.getWritableConstantValue(args[3 + i]).toString());
        }
        // For a class list of 2 followed by "yes" and "no", the class names are args[3] and
        // args[4], so values start at 5. Math.max keeps -1 from moving the start back to 2.
        int first = 3 + Math.max(classCount, 0);
        // For example, two attribute names with first = 5 need exactly 7 arguments.
        if (args.length - first != attributeNames.size()) {
            throw new UDFArgumentException("Expected " + attributeNames.size() + " attribute values, got " + (args.length - first) + ".");
        }
        valueOIs = new ObjectInspector[attributeNames.size()];
        System.arraycopy(args, first, valueOIs, 0, valueOIs.length);

        List<String> fieldNames = new ArrayList<>();
        List<ObjectInspector> fieldOIs = new ArrayList<>();
        // The first column is a string for cluster output and for nominal predictions. It is a
        // double only when classCount is 0.
        fieldNames.add(classCount < 0 ? "cluster" : "prediction");
        fieldOIs.add(classCount == 0 ? PrimitiveObjectInspectorFactory.javaDoubleObjectInspector
                : PrimitiveObjectInspectorFactory.javaStringObjectInspector);
        // Columns confidence0, confidence1, and so on follow the order of the class names.
        for (int i = 0; i < classCount; i++) {
            fieldNames.add("confidence" + i);
            fieldOIs.add(PrimitiveObjectInspectorFactory.javaDoubleObjectInspector);
        }
        return ObjectInspectorFactory.getStandardStructObjectInspector(fieldNames, fieldOIs);
    }

    /** Reads the model, and the attributes of the example to build, on the first row. */
    private void readModel() throws HiveException {
        Path path = new Path(modelFile);
        try (InputStream in = path.getFileSystem(new Configuration()).open(path);
                RMObjectInputStream objectIn = new RMObjectInputStream(in)) {
            model = (Model) objectIn.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new HiveException("Cannot read the model from " + modelFile, e);
        }
        attributes = new ArrayList<>();
        for (String name : attributeNames) {
            // The value type is taken from the training data. A name absent from the training
            // header becomes a REAL attribute.
            Attribute trained = model.getTrainingHeader().getAttributes().get(name);
            attributes.add(AttributeFactory.createAttribute(name, trained == null ? Ontology.REAL : trained.getValueType()));
        }
    }

    @Override
    public void process(Object[] args) throws HiveException {
        if (model == null) {
            readModel();
        }
        // Values are the trailing arguments, so counting from the end gives the same start as in
        // initialize.
        int first = args.length - valueOIs.length;
        // A new one-row set is built for every row. Its zero placeholders are overwritten below.
        ExampleSet exampleSet = ExampleSets.from(attributes).addRow(new double[attributes.size()]).build();
        Example example = exampleSet.iterator().next();
        for (int i = 0; i < valueOIs.length; i++) {
            Object value = ObjectInspectorUtils.copyToStandardJavaObject(args[first + i], valueOIs[i]);
            // The attribute is looked up by name in the freshly built set, because values must be
            // set on that set's own attribute objects.
            Attribute attribute = exampleSet.getAttributes().get(attributes.get(i).getName());
            // SQL NULL becomes NaN, a missing value. Nominal attributes take the text. Booleans
            // map to 1 or 0. Anything else is parsed from its text, so non-numeric text throws
            // NumberFormatException.
            if (value == null) {
                example.setValue(attribute, Double.NaN);
            } else if (attribute.isNominal()) {
                example.setValue(attribute, value.toString());
            } else {
                example.setValue(attribute, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : Double.parseDouble(value.toString()));
            }
        }
        ExampleSet result;
        try {
            result = model.apply(exampleSet);
        } catch (OperatorException e) {
            throw new HiveException("Cannot apply the model", e);
        }
        Example scored = result.iterator().next();
        Object[] output = new Object[1 + Math.max(classCount, 0)];
        if (classCount < 0) {
            // Uses the special cluster attribute if the model produced one, and otherwise the
            // label.
            Attribute cluster = result.getAttributes().getSpecial("cluster");
            if (cluster == null) {
                cluster = result.getAttributes().getLabel();
            }
            output[0] = scored.getValueAsString(cluster);
        } else {
            Attribute prediction = result.getAttributes().getPredictedLabel();
            double value = scored.getValue(prediction);
            if (classCount == 0) {
                // A NaN prediction is returned as SQL NULL instead of NaN.
                output[0] = Double.isNaN(value) ? null : value;
            } else {
                output[0] = Double.isNaN(value) ? null : scored.getValueAsString(prediction);
                for (int i = 0; i < classCount; i++) {
                    // The confidence attribute is named "confidence_" plus the label value. If the
                    // model did not produce one for that value, the column is null.
                    Attribute confidence = result.getAttributes().getSpecial("confidence_" + classes.get(i));
                    output[1 + i] = confidence == null ? null : scored.getValue(confidence);
                }
            }
        }
        forward(output);
    }

    /**
     * Nothing is buffered, because process forwards each row immediately.
     */
    @Override
    public void close() throws HiveException {
    }
}
