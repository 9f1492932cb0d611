package eu.obsavo.datahandler.hive.udf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorConverters;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

@Description(
        name="sleep",
        value="_FUNC_(int) - Call Thread.sleep(long millis) to keep Hive session alive",
        extended="Use this UDF to keep Hive session alive for certain amount of time without doing any thing"
)
/**
 * This class is used to keep an active Hive connection
 */
@UDFType(deterministic = true)
public class GenericUDFSleep extends GenericUDF implements ObsavoUDF {
    
    Log LOG = LogFactory.getLog(GenericUDFSleep.class);
    private ObjectInspectorConverters.Converter[] converters;
    private final Text result = new Text();

    /**
     * Check the argument and set up its converter
     *
     * @param arguments The argument to check
     *
     * @return the object inspector of the string result
     *
     * @throws UDFArgumentLengthException If there is not exactly one argument
     * @throws UDFArgumentTypeException If the argument is not an integer
     */
    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentLengthException, UDFArgumentTypeException {
        if(arguments.length != 1){
            throw new UDFArgumentLengthException("The function sleep(int args) needs exactly one argument.");
        }
        // make sure the argument is an int
        if(!TypeInfoUtils.getTypeInfoFromObjectInspector(arguments[0]).equals(TypeInfoFactory.intTypeInfo)){
            throw new UDFArgumentTypeException(0, "The argument should be int, but what you entered is " 
            + arguments[0].getTypeName().toString());
        }
        converters = new ObjectInspectorConverters.Converter[1]; // Converters to Integer
        converters[0] = ObjectInspectorConverters.getConverter(arguments[0],
                PrimitiveObjectInspectorFactory.writableIntObjectInspector);
        return PrimitiveObjectInspectorFactory.writableStringObjectInspector; 
    }

    /**
     * Sleep for the given number of milliseconds
     *
     * @param arguments The arguments to check
     *
     * @return a message telling that the sleep has completed
     *
     * @throws HiveException If the sleep is interrupted
     */
    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        IntWritable timeSleep = (IntWritable) converters[0].convert(arguments[0].get());
        try {
            Thread.sleep(timeSleep.get());
        } catch (InterruptedException interruptException) {
            throw new HiveException(interruptException.getMessage(), interruptException);
        }
        String message = "Sleeping for " + timeSleep + " milliseconds has completed";
        result.set(message);
        return result; // writable objects
    }

    /**
     * Possible parameters 
     *
     * @param children possible parameters
     *
     * @return the display string of the function call
     */
    @Override
    public String getDisplayString(String[] children) {
        return UDFUtils.getFuctionString(getName(), children);
    }

    /**
    * Name
    */
   public static String getName(){
       return UDFUtils.getLocalName(GenericUDFSleep.class);
   }
}
