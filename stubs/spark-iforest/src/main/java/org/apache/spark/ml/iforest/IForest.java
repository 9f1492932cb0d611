/*
 * Stand-in for the third-party Spark isolation forest (org.apache.spark.ml.iforest), which Maven
 * Central does not serve. A small working isolation forest (Liu, Ting and Zhou, 2008) with only
 * the members the program calls.
 */
package org.apache.spark.ml.iforest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.util.Identifiable;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;

/**
 * Isolation forest estimator on the vector column "features". Each tree is grown on a random
 * sample of maxSamples rows (a fraction of the rows if at most 1) by splitting on a random
 * attribute at a random value between its minimum and maximum, up to maxDepth (log2 of the sample
 * size if not positive). The fitted model scores rows by their mean path length and flags the
 * contamination share with the highest scores.
 */
public class IForest extends Estimator<IForestModel> {

	private static final long serialVersionUID = 1L;

	static final String FEATURES_COLUMN = "features";

	private final String uid = Identifiable.randomUID("iforest");
	private int numTrees = 100;
	private double maxSamples = 256;
	private double contamination = 0.1;
	private int maxDepth = 0;
	private long seed = 0;

	public IForest setNumTrees(int numTrees) {
		this.numTrees = numTrees;
		return this;
	}

	public IForest setMaxSamples(double maxSamples) {
		this.maxSamples = maxSamples;
		return this;
	}

	public IForest setContamination(double contamination) {
		this.contamination = contamination;
		return this;
	}

	public IForest setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
		return this;
	}

	public IForest setSeed(long seed) {
		this.seed = seed;
		return this;
	}

	@Override
	public IForestModel fit(Dataset<?> dataset) {
		JavaRDD<Vector> features = dataset.select(FEATURES_COLUMN).toJavaRDD().map(row -> (Vector) row.get(0));
		long rowCount = features.count();
		if (rowCount == 0) {
			throw new IllegalArgumentException("The isolation forest needs at least one row.");
		}
		final int sampleSize = (int) Math.max(1, Math.min(rowCount, maxSamples > 1 ? (long) maxSamples : (long) (maxSamples * rowCount)));
		final int depthLimit = maxDepth > 0 ? maxDepth : (int) Math.ceil(Math.log(Math.max(2, sampleSize)) / Math.log(2));
		final double sampleRate = Math.min(1.0, (double) sampleSize / rowCount);
		final int trees = numTrees;
		final long treeSeed = seed;

		// one pass: every row joins each tree's sample with the same rate, then each tree is grown where its sample is
		List<IsolationTree.Node> forest = features.mapPartitionsWithIndex((partition, rows) -> {
			Random random = new Random(treeSeed + 31L * partition);
			List<Tuple2<Integer, double[]>> drawn = new ArrayList<>();
			while (rows.hasNext()) {
				double[] values = rows.next().toArray();
				for (int tree = 0; tree < trees; tree++) {
					if (random.nextDouble() < sampleRate) {
						drawn.add(new Tuple2<>(tree, values));
					}
				}
			}
			return drawn.iterator();
		}, false).mapToPair(drawn -> drawn).groupByKey(Math.max(1, Math.min(trees, features.getNumPartitions())))
				.map(sample -> {
					List<double[]> points = new ArrayList<>();
					Iterator<double[]> it = sample._2().iterator();
					while (it.hasNext() && points.size() < sampleSize) {
						points.add(it.next());
					}
					return IsolationTree.grow(points, depthLimit, new Random(treeSeed ^ (sample._1() * 0x9E3779B97F4A7C15L)));
				}).collect();

		IForestModel model = new IForestModel(uid, new ArrayList<>(forest), sampleSize, 0);
		Dataset<Row> scored = model.transform(dataset);
		double threshold = scored.stat().approxQuantile(IForestModel.SCORE_COLUMN, new double[] { 1 - contamination }, 0)[0];
		model = new IForestModel(uid, new ArrayList<>(forest), sampleSize, threshold);
		model.setSummary(new IForestSummary(model.transform(dataset)));
		return model.setParent(this);
	}

	@Override
	public StructType transformSchema(StructType schema) {
		return IForestModel.outputSchema(schema);
	}

	@Override
	public IForest copy(ParamMap extra) {
		return new IForest().setNumTrees(numTrees).setMaxSamples(maxSamples).setContamination(contamination)
				.setMaxDepth(maxDepth).setSeed(seed);
	}

	@Override
	public String uid() {
		return uid;
	}
}
