package eu.obsavo.datahandler.hive.udf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StandardConstantListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.LongWritable;

@Description(
    name="pivot_createtable",
    value="_FUNC_(map, distinctIndexes, aggregationFunction, groupingAttrb1, ..., groupingAttrbN) - " +
            "Creates a table from the given {index, aggregated_value} pairs where the " +
            "columns are the indexes, the rows are the values. If an index is not present in the " +
            "map, the corresponding value is null, except for the COUNT function, where it's zero (0). " +
            "The grouping attributes are delivered to the output without changing anything.")
public class GenericUDTFCreatePivotTable extends GenericUDTF implements ObsavoUDF {

    private MapObjectInspector mapOI = null;
    private StandardConstantListObjectInspector colNameListOI = null;
    private Map<?, ?> constantMap = null;
    private List<?> colNames = null;
    private PivotingData.AggregationFunction aggFunc = null;
    private List<ObjectInspector> groupByOIs = null;

    @Override
    public void close() throws HiveException { }

    @Override
    public StructObjectInspector initialize (ObjectInspector[] args) throws UDFArgumentException {
        // we need at least 3 arguments
        if (args.length < 3) throw new UDFArgumentTypeException(args.length - 1, "At least three arguments expected.");

        // we only accept MAPs
        if (args[0].getCategory() != ObjectInspector.Category.MAP)
            throw new UDFArgumentException("Only MAP accepted as the first input parameter.");

        // and only LISTs
        if (args[1].getCategory() != ObjectInspector.Category.LIST)
            throw new UDFArgumentException("Only LIST accepted as the second input parameter.");

        // and only primitive strings
        if (args[2].getCategory() != ObjectInspector.Category.PRIMITIVE || !args[2].getTypeName().equals("string"))
            throw new UDFArgumentException("Only primitive String type accepted as the third input parameter.");

        mapOI = (MapObjectInspector) args[0];
        colNameListOI = (StandardConstantListObjectInspector) args[1];
        colNames = (List)ObjectInspectorUtils.getWritableConstantValue(colNameListOI);
        aggFunc = PivotingData.AggregationFunction.valueOf(ObjectInspectorUtils.getWritableConstantValue(args[2]).toString().toUpperCase());

        // grouping attribute oi-s are not touched so we don't have to worry about their types
        groupByOIs = new ArrayList<>();
        for (int i = 3; i < args.length; ++i)
            groupByOIs.add(args[i]);

        // we should build the struct for the output
        List<String> fieldNames = new ArrayList<>();
        List<ObjectInspector> fieldOIs = new ArrayList<>();

        for (int i = 0; i < groupByOIs.size(); ++i) {
            fieldNames.add("groupBy" + i);
            fieldOIs.add(groupByOIs.get(i));
        }

        for (int i = 0; i < colNames.size(); ++i) {
            fieldNames.add("col" + i);
            fieldOIs.add(mapOI.getMapValueObjectInspector());
        }

        return ObjectInspectorFactory.getStandardStructObjectInspector(fieldNames, fieldOIs);
    }

    @Override
    public void process (Object[] args) throws HiveException {
        // we care only about the mapping. We need a SortedMap so we can handle it easily
        constantMap = mapOI.getMap(args[0]);
        SortedMap<String, Object> sortedMap = new TreeMap<>();
        for (Map.Entry<?, ?> e : constantMap.entrySet()) sortedMap.put(e.getKey().toString(), e.getValue());

        // map the column names to strings
        List<String> colNamesStringList = new ArrayList<>();
        for (Object colName : colNames) colNamesStringList.add(colName.toString());

        // find out which ones are not in the map and fill in with null
        for (String s : colNamesStringList)
            if (!sortedMap.containsKey(s)) {
                // for count, the default value is zero (0)
                if (aggFunc == PivotingData.AggregationFunction.COUNT)
                    sortedMap.put(s, new LongWritable(0));
                else
                    sortedMap.put(s, null);
            }

        // we have a sorted map now, so fill in the data
        Object[] row = new Object[colNames.size() + args.length - 3];
        int i = 0;

        // first the group by attributes
        for (int j = 3; j < args.length; ++j) {
            row[i] = args[j];
            ++i;
        }

        // then the map values in order
        for (Map.Entry<?, ?> e : sortedMap.entrySet()) {
            if (!colNamesStringList.contains(e.getKey())) continue;
            row[i] = e.getValue();
            ++i;
        }

        this.forward(row);
    }


    /**
     * Name
     */
    public static String getName() {
        return UDFUtils.getLocalName(GenericUDTFCreatePivotTable.class);
    }
}
