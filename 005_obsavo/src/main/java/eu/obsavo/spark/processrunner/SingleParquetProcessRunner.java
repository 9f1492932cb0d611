/*
 * Runs the process over Parquet input as a single partition. run loads the dataset and its
 * metadata through loadInput, turns the dataset into a row RDD and passes it, with this runner, to
 * the SinglePartitionHelper built in the constructor. The helper receives the three accumulators
 * that collect metadata, IO objects and log records, plus inputParams.logLimit.
 */
package eu.obsavo.spark.processrunner;

import com.solrevex.example.Example;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;

import eu.obsavo.spark.ExampleSetMetaData;
import eu.obsavo.spark.InputParams;
import eu.obsavo.spark.PushdownRunner;
import eu.obsavo.spark.Tuple2;

import java.util.logging.LogRecord;

import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.util.CollectionAccumulator;

public class SingleParquetProcessRunner extends ParquetProcessRunner {
	
	private static final long serialVersionUID = -1288493006948652995L;
	
	
	final SinglePartitionHelper<Row> helper;
	
	public SingleParquetProcessRunner(InputParams inputParams, boolean hasEmptyInput,
			CollectionAccumulator<PushdownRunner.Meta> metaAccum,
			CollectionAccumulator<IOObject> ioObjectAccum,
			CollectionAccumulator<LogRecord> logRecordsAccum) {
    super(inputParams, hasEmptyInput);
    helper = new SinglePartitionHelper<>(metaAccum, ioObjectAccum, logRecordsAccum, inputParams.logLimit);
	}
	
	@Override
	public JavaRDD<Example> run(JavaSparkContext sc) throws SparkException, UserError  {
			
		// The SQLContext wraps a new SparkSession created over the existing SparkContext.
		Tuple2<Dataset<Row>, ExampleSetMetaData> dataWithMeta = loadInput(inputParams, new SQLContext(new SparkSession(sc.sc())), sc, hasEmptyInput);
		Dataset<Row> df = dataWithMeta._1;
		
		JavaRDD<Row> rowRDD = df.javaRDD();
		ExampleSetMetaData exaMeta = dataWithMeta._2;
		
		return helper.runOnSinglePartition(sc, rowRDD, exaMeta, inputParams, hasEmptyInput, this);
	}
}
