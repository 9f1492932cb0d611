/*
 * Runs the process in parallel over Parquet input. It loads a DataFrame and its metadata, then in
 * attribute mode finds the partitioning column, collects its distinct values to the driver and
 * checks them against the partition limits. It then delegates to MultiPartitionHelper.run, passing
 * itself as the runner. With bootstrapping, another mode or empty input, the lookup is skipped,
 * leaving an empty value list and index -1.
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
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;

public class ParallelParquetProcessRunner extends ParquetProcessRunner {

    private static final long serialVersionUID = -7946416316060159817L;
    final MultiPartitionHelper<Row> helper;

    public ParallelParquetProcessRunner(InputParams inputParams, boolean hasEmptyInput,
                                        MapAccumulator<String, PushdownRunner.Meta> metaAccum,
                                        MapAccumulator<String, Serializable> ioObjectAccum,
                                        MapAccumulator<String, ArrayList<LogRecord>> logRecordsAccum,
                                        List<LogRecord> driverLogs) {
        super(inputParams, hasEmptyInput);
        this.helper = new MultiPartitionHelper<>(metaAccum, ioObjectAccum, logRecordsAccum, inputParams.logLimit, driverLogs);
    }

    @Override
    public JavaRDD<Tuple2<Example, String>> run(JavaSparkContext sc) throws SparkException, UserError {
        // The session wraps the existing SparkContext, so the DataFrame and the later RDD work
        // share one context.
        Tuple2<Dataset<Row>, ExampleSetMetaData> dataWithMeta = loadInput(inputParams, new SQLContext(new SparkSession(sc.sc())), sc, hasEmptyInput);
        Dataset<Row> df = dataWithMeta._1;
        JavaRDD<Row> rowRDD = df.javaRDD();
        ExampleSetMetaData exaMeta = dataWithMeta._2;

        List<String> distinctList = new ArrayList<>();
        int partitioningAttributeIndex = -1;
        if (!inputParams.bootstrap && PartitioningMode.ATTRIBUTE.equals(inputParams.partitioningMode) && !hasEmptyInput) {
            // Matches the attribute name exactly, and the first match wins.
            for (int i = 0; i < exaMeta.attributes.size(); i++) {
                if (exaMeta.attributes.get(i).getName().equals(inputParams.partitioningAttributeName)) {
                    partitioningAttributeIndex = i;
                    break;
                }

            }
            if (partitioningAttributeIndex < 0) {
                throw new SparkException("Partitioning attribute (" + inputParams.partitioningAttributeName + ") not found.");
            }
            // Only the partitioning column is selected before distinct, which is why the value is
            // read from column 0 below.
            Dataset<Row> distinctDF = df.select(inputParams.partitioningAttributeName).distinct();
            distinctList = distinctDF.toJavaRDD()
                    .map((Function & Serializable) row -> extractPartitioningAttributeValue((Row) row, 0))
                    .collect();
            int attributeDistinctCount = distinctList.size();
            // The error check runs first, so a count over maxCollectionSize stops the run before
            // any warning is logged.
            helper.checkForTooManyPartitionsError(inputParams, attributeDistinctCount);
            helper.checkForTooManyPartitionsWarning(sc, attributeDistinctCount);
        }
        return helper.run(sc, rowRDD, exaMeta, inputParams, hasEmptyInput, this, distinctList, partitioningAttributeIndex);
    }
}
