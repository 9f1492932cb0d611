/*
 * A Hive function that takes a constant file path, reports it through getRequiredFiles so the file
 * goes into the query's distributed cache, and returns the last path component for every row.
 * initialize must run first, since it sets both the path and the result; evaluate ignores its
 * arguments.
 */
package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ConstantObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;

/**
 * The function form of ADD FILE: add_file('hdfs://.../file') puts the file into the distributed
 * cache of the job that runs the query (through {@link #getRequiredFiles()}) and returns the name
 * the tasks find it under in their working directory.
 */
@UDFType(deterministic = true)
@Description(name = "add_file", value = "_FUNC_(path) - Adds the file to the distributed cache of the query "
        + "and returns its name in the working directory of the tasks.")
public class GenericUDFAddFile extends GenericUDF implements ObsavoUDF {
    private String path;
    private final Text result = new Text();

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 1) {
            throw new UDFArgumentLengthException("The function add_file(path) needs exactly one argument.");
        }
        path = getConstantPath(arguments[0], "add_file");
        // Path.getName keeps only the last component, so "/models/nb.txt" gives "nb.txt", the name
        // the file has in the task's working directory.
        result.set(new Path(path).getName());
        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
    }

    @Override
    public String[] getRequiredFiles() {
        // Holds null if initialize has not run yet.
        return new String[] {path};
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        // The result is fixed when the function is initialized, so every row gets the same Text
        // object.
        return result;
    }

    /**
     * The value of a constant string argument naming a file (also used by score_naive_bayes).
     */
    static String getConstantPath(ObjectInspector argument, String function) throws UDFArgumentTypeException {
        // The argument must have a constant inspector, the type name exactly "string" and a
        // non-null value, so a column, a NULL literal or a varchar constant is rejected.
        if (!(argument instanceof ConstantObjectInspector) || !"string".equals(argument.getTypeName())
                || ((ConstantObjectInspector) argument).getWritableConstantValue() == null) {
            throw new UDFArgumentTypeException(0, "The file of " + function + " should be a constant string, got " + argument.getTypeName());
        }
        return ((ConstantObjectInspector) argument).getWritableConstantValue().toString();
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFAddFile.class);
    }
}
