/*
 * Converts one primitive argument to a string for each row and puts a '|' before every comma and
 * every '|', so "a|b,c" becomes "a||b|,c". initialize checks the argument and keeps its inspector
 * for evaluate. A NULL input stays NULL.
 */
package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

/**
 * Escapes a value so that it can be told apart inside a comma separated list (the text form of
 * an array the client reads back and splits): every {@link #SEPARATOR} and every
 * {@link #ESCAPE_CHAR} gets an {@link #ESCAPE_CHAR} before it. For example "a, b" gives "a|, b".
 */
@UDFType(deterministic = true)
@Description(name = "escape_chars", value = "_FUNC_(str) - Escapes the commas and the escape character '|' in str with '|'.")
public class GenericUDFEscapeChars extends GenericUDF implements ObsavoUDF {
    public static final char ESCAPE_CHAR = '|';
    public static final char SEPARATOR = ',';

    private transient PrimitiveObjectInspector argumentOI;
    private final Text result = new Text();

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        if (arguments.length != 1) {
            throw new UDFArgumentLengthException("The function escape_chars(str) needs exactly one argument.");
        }
        if (arguments[0].getCategory() != ObjectInspector.Category.PRIMITIVE) {
            throw new UDFArgumentTypeException(0, "escape_chars only takes primitive types, got " + arguments[0].getTypeName());
        }
        // Any primitive is accepted and turned into text by getString, so the number 12 becomes
        // "12".
        argumentOI = (PrimitiveObjectInspector) arguments[0];
        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        Object value = arguments[0].get();
        // NULL is returned as NULL rather than as an empty string.
        if (value == null) {
            return null;
        }
        String s = PrimitiveObjectInspectorUtils.getString(value, argumentOI);
        // The length is only a starting capacity; the output can grow to twice the input when
        // every character is escaped.
        StringBuilder escaped = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // The escape character is escaped as well, so a reader can tell a real separator from
            // an escaped one: "a|,b" becomes "a|||,b", and reading it back pairwise gives '|' then
            // ','.
            if (c == ESCAPE_CHAR || c == SEPARATOR) {
                escaped.append(ESCAPE_CHAR);
            }
            escaped.append(c);
        }
        // The same Text object is reused for every row, so its contents change on the next call.
        result.set(escaped.toString());
        return result;
    }

    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDFEscapeChars.class);
    }
}
