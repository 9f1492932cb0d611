package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.WritableIntObjectInspector;
import org.apache.hadoop.io.IntWritable;

/**
* Arbitrary number of which-udf for use in arrays. 
* which(str,str1,str2) tries to match `str` with `str1` and `str2`. 
* If it's equal to str1 then return 0 and if it's equal to str2 
* then return 1, otherwise null. 
*/
@UDFType(deterministic = true)
@Description(name = "which")
public class GenericUDFWhich extends GenericUDF implements ObsavoUDF {
    private transient PrimitiveObjectInspector toFindOI;
    private transient PrimitiveObjectInspector[] argumentOIs;
    private transient WritableIntObjectInspector returnOI;
    private final IntWritable result = new IntWritable();

    /**
     * Evaluate the argument
     *
     * @param arguments The arguments to check
     *
     * @return get results
     *
     * @throws HiveException If an argument cannot be read
     */
    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {

        boolean searchForNull = false;
        String toFind = null;
        if (arguments[0].get() == null) {
            searchForNull = true;
        } else {
            toFind = PrimitiveObjectInspectorUtils.getString(arguments[0].get(),
                toFindOI);
        }

        for (int i = 0; i < arguments.length - 1; i++) {
            if(arguments[i + 1].get() == null) {
             if(!searchForNull)
               continue;
             else{
               result.set(i);
               return result;
             }
           }

            if (PrimitiveObjectInspectorUtils.getString(arguments[i + 1].get(),
                argumentOIs[i]).equals(toFind)) {
                result.set(i);
                return result;
            }
        }
        return null;
    }

    /**
     * Check the arguments
     *
     * @param arguments The arguments to check
     *
     * @return the object inspector of the int result
     *
     * @throws UDFArgumentException If an argument is not primitive or there are fewer than 2 arguments
     */
    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments)
        throws UDFArgumentException {
        // Check primitive argument type
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].getCategory() != ObjectInspector.Category.PRIMITIVE) {
                throw new UDFArgumentException("WHICH only takes primitive types, got " + arguments[i].getTypeName());
            }
        }

        if (arguments.length < 2) {
            throw new UDFArgumentLengthException("This UDF accepts at least 2 arguments!");
        }

        // The first argument is our target
        toFindOI = (PrimitiveObjectInspector) arguments[0];

        // The rest are the options
        argumentOIs = new PrimitiveObjectInspector[arguments.length - 1];
        for (int i = 0; i < arguments.length - 1; i++) {
            argumentOIs[i] = (PrimitiveObjectInspector) arguments[i + 1];
        }

        returnOI = PrimitiveObjectInspectorFactory.writableIntObjectInspector;
          return returnOI;
    }

    @Override
    public String getDisplayString(String[] children) {
         return UDFUtils.getFuctionString(getName(), children);
    }

   /**
    * Name
    */
   public static String getName(){
       return UDFUtils.getLocalName(GenericUDFWhich.class);
   }
}
