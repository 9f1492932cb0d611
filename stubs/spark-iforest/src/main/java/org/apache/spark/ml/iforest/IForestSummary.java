/*
 * Stand-in for the third-party Spark isolation forest (org.apache.spark.ml.iforest), which Maven
 * Central does not serve: the training summary of IForestModel.
 */
package org.apache.spark.ml.iforest;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class IForestSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private final transient Dataset<Row> predictions;

	IForestSummary(Dataset<Row> predictions) {
		this.predictions = predictions;
	}

	/**
	 * The training rows with the columns "anomalyScore" and "prediction" added.
	 */
	public Dataset<Row> predictions() {
		return predictions;
	}
}
