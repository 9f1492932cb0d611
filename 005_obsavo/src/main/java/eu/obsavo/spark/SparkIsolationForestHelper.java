package eu.obsavo.spark;

import eu.obsavo.transfer.parameter.ParameterTransferObject;
import eu.obsavo.transfer.parameter.SparkIsolationForestParameter;

import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.iforest.IForest;
import org.apache.spark.ml.iforest.IForestModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * The Isolation Forest algorithm helper class.
 *
 */
public class SparkIsolationForestHelper {

	private static final String HIVE_DEFAULT_SEPARATOR = "\u0001";
	private static final String FEATURES_COLUMN_NAME = "features";

	public void trainModelAndDetectOutliers(ParameterTransferObject<SparkIsolationForestParameter> pto, Object inputDataframeObject, 
			String exampleSetOutputDirectory, String[] featureColumnNames){
		Dataset<Row> inputData = (Dataset<Row>) inputDataframeObject;
		IForest iForest = new IForest()
		  .setNumTrees(pto.getParameterAsInteger(SparkIsolationForestParameter.NUM_TREES))
		  .setMaxSamples(pto.getParameterAsInteger(SparkIsolationForestParameter.MAX_SAMPLES))
		  .setContamination(pto.getParameterAsDouble(SparkIsolationForestParameter.CONTAMINATION))
		  .setMaxDepth(pto.getParameterAsInteger(SparkIsolationForestParameter.MAX_DEPTH))
		  .setSeed(pto.getParameterAsInteger(SparkIsolationForestParameter.RANDOM_SEED).intValue());
		VectorAssembler assembler = new VectorAssembler();
		assembler.setInputCols(featureColumnNames);
		assembler.setOutputCol(FEATURES_COLUMN_NAME);
		Pipeline pipeline = new Pipeline().setStages(new PipelineStage[] {assembler, iForest});
		PipelineModel pipelineModel = pipeline.fit(inputData);
		IForestModel iforestModel = (IForestModel) pipelineModel.stages()[pipelineModel.stages().length - 1];
		Dataset<Row> result = iforestModel.summary().predictions();
		result.drop(FEATURES_COLUMN_NAME).write().option("sep", HIVE_DEFAULT_SEPARATOR).csv(exampleSetOutputDirectory);
	}

}
