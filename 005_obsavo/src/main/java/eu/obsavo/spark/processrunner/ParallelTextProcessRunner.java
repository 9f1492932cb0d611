/*
 * Runs the process in parallel over text input, one record per line. In attribute mode it finds
 * the partitioning column's position in the configured column names, extracts that value from
 * every line, collects the distinct values to the driver and checks them against the partition
 * limits. It then delegates to MultiPartitionHelper.run, passing itself as the runner. With
 * bootstrapping, another mode or empty input, it passes an empty value list and index -1.
 */
package eu.obsavo.spark.processrunner;

import com.solrevex.example.Example;
import com.solrevex.operator.UserError;

import eu.obsavo.spark.ExampleSetMetaData;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.Tuple2;
import eu.obsavo.spark.accumulator.MapAccumulator;
import eu.obsavo.transfer.parameter.PartitioningMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;

public class ParallelTextProcessRunner extends TextProcessRunner {

    private static final long serialVersionUID = -4689769005186456263L;
    final MultiPartitionHelper<String> helper;

    public ParallelTextProcessRunner(InputParams inputParams, boolean hasEmptyInput,
                                      MapAccumulator<String, PushdownRunner.Meta> metaAccum,
                                      MapAccumulator<String, Serializable> ioObjectAccum,
                                      MapAccumulator<String, ArrayList<LogRecord>> logRecordsAccum,
                                      List<LogRecord> driverLogs) {
        super(inputParams, hasEmptyInput);
        this.helper = new MultiPartitionHelper<>(metaAccum, ioObjectAccum, logRecordsAccum, inputParams.logLimit, driverLogs);
    }

    @Override
    public JavaRDD<Tuple2<Example, String>> run(JavaSparkContext sc) throws SparkException, UserError {
        Tuple2<JavaRDD<String>, ExampleSetMetaData> dataWithMeta = loadInput(inputParams, sc, hasEmptyInput);

        JavaRDD<String> stringRDD = dataWithMeta._1;
        ExampleSetMetaData exaMeta = dataWithMeta._2;

        List<String> distinctList = new ArrayList<>();
        int partitioningAttributeIndex = -1;
        if (!inputParams.bootstrap && PartitioningMode.ATTRIBUTE.equals(inputParams.partitioningMode) && !hasEmptyInput) {
            // The position comes from the configured names rather than the metadata, because
            // values are later extracted from raw lines by this index.
            for (int i = 0; i < inputParams.names.length; i++) {
                String attr = inputParams.names[i];
                if (attr.equals(inputParams.partitioningAttributeName)) {
                    partitioningAttributeIndex = i;
                    break;
                }

            }
            if (partitioningAttributeIndex < 0) {
                throw new SparkException("Partitioning attribute (" + inputParams.partitioningAttributeName + ") not found.");
            }
            // A local copy so the serialized lambda captures a plain int.
            int partitioningAttributeIdFinal = partitioningAttributeIndex;
            // Every line is parsed to get its value before distinct runs, so this scans the whole
            // input once more. The result is then collected to the driver.
            distinctList = stringRDD.map((Function & Serializable) row -> extractPartitioningAttributeValue((String) row, partitioningAttributeIdFinal))
                    .distinct()
                    .collect();

            int attributeDistinctCount = distinctList.size();
            helper.checkForTooManyPartitionsError(inputParams, attributeDistinctCount);
            helper.checkForTooManyPartitionsWarning(sc, attributeDistinctCount);
        }
        // The same index is reused in run to key each line in attribute mode.
        return helper.run(sc, stringRDD, exaMeta, inputParams, hasEmptyInput, this, distinctList, partitioningAttributeIndex);
    }
}
