/*
 * Stand-in for the third-party Spark isolation forest (org.apache.spark.ml.iforest), which Maven
 * Central does not serve: the fitted model of IForest.
 */
package org.apache.spark.ml.iforest;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Adds to each row its anomaly score, 2^(-mean path length / c(sample size)) in (0, 1], in the
 * column "anomalyScore", and in "prediction" whether the score lies above the contamination
 * threshold (true for an outlier, written as "true"/"false" in text output).
 */
public class IForestModel extends Model<IForestModel> {

	private static final long serialVersionUID = 1L;

	static final String SCORE_COLUMN = "anomalyScore";
	static final String PREDICTION_COLUMN = "prediction";

	private final String uid;
	private final ArrayList<IsolationTree.Node> forest;
	private final int sampleSize;
	private final double threshold;
	private IForestSummary summary;

	IForestModel(String uid, ArrayList<IsolationTree.Node> forest, int sampleSize, double threshold) {
		this.uid = uid;
		this.forest = forest;
		this.sampleSize = sampleSize;
		this.threshold = threshold;
	}

	void setSummary(IForestSummary summary) {
		this.summary = summary;
	}

	/**
	 * The training data with the scores and predictions.
	 */
	public IForestSummary summary() {
		return summary;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {
		final List<IsolationTree.Node> trees = forest;
		final double normalizer = IsolationTree.averagePathLength(sampleSize);
		UDF1<Vector, Double> score = features -> {
			double[] point = features.toArray();
			double total = 0;
			for (IsolationTree.Node tree : trees) {
				total += IsolationTree.pathLength(point, tree);
			}
			return normalizer == 0 ? 1.0 : Math.pow(2, -(total / trees.size()) / normalizer);
		};
		Dataset<Row> scored = dataset.withColumn(SCORE_COLUMN,
				functions.udf(score, DataTypes.DoubleType).apply(dataset.col(IForest.FEATURES_COLUMN)));
		return scored.withColumn(PREDICTION_COLUMN, scored.col(SCORE_COLUMN).gt(threshold));
	}

	static StructType outputSchema(StructType schema) {
		return schema.add(SCORE_COLUMN, DataTypes.DoubleType, true).add(PREDICTION_COLUMN, DataTypes.BooleanType, true);
	}

	@Override
	public StructType transformSchema(StructType schema) {
		return outputSchema(schema);
	}

	@Override
	public IForestModel copy(ParamMap extra) {
		IForestModel copy = new IForestModel(uid, forest, sampleSize, threshold);
		copy.setSummary(summary);
		return copy.setParent(parent());
	}

	@Override
	public String uid() {
		return uid;
	}
}
