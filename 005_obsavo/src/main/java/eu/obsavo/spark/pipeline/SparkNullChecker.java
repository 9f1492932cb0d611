package eu.obsavo.spark.pipeline;

import eu.obsavo.spark.AbstractSparkRunner;

import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.util.Identifiable;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

/**
 * Pipeline stage that passes the data through unchanged, but fails with an input error when the
 * column has a missing value. Spark's learners would otherwise fail on them without naming the
 * attribute.
 */
public class SparkNullChecker extends Transformer {

	private static final long serialVersionUID = 1L;

	private final String uid = Identifiable.randomUID("nullChecker");
	private final int index;
	private final String column;

	/**
	 * @param index  the table index of the column
	 * @param column the column to check
	 */
	public SparkNullChecker(int index, String column) {
		this.index = index;
		this.column = column;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {
		if (!dataset.filter(dataset.col(column).isNull()).isEmpty()) {
			throw new IllegalArgumentException(AbstractSparkRunner.createInputException("The attribute '" + column
					+ "' (column " + (index + 1) + ") has missing values. Please remove or replace them before using this operator."));
		}
		return dataset.toDF();
	}

	@Override
	public StructType transformSchema(StructType schema) {
		return schema;
	}

	@Override
	public Transformer copy(ParamMap extra) {
		return new SparkNullChecker(index, column);
	}

	@Override
	public String uid() {
		return uid;
	}
}
