package eu.obsavo.spark;

import java.util.Map;

import org.apache.spark.Partitioner;

public class AttributePartitioner extends Partitioner {

    private static final long serialVersionUID = 1L;

    Map<String, Integer> valueMapping;

    /** Creates the partitioner with the explicit mapping of the key to partitions.
     * Size of the mapping will determine the number of partitions */
    public AttributePartitioner (Map<String, Integer> valueMapping) {
        this.valueMapping = valueMapping;
    }

    /** If key is not covered in valueMapping, this will throw an exception */
    @Override
    public int getPartition(Object arg) {
        // A null key stays null and every other key goes through String.valueOf. So valueMapping
        // keys must be the string forms of the keys, and it needs a null entry if null keys occur.
        String key = (arg == null) ? null : String.valueOf(arg);
        return valueMapping.get(key);
    }

    @Override
    public int numPartitions() {
        // The mapping must number its partitions 0..size-1 so that every value returned by
        // getPartition is below this count.
        return valueMapping.size();
    }
}
