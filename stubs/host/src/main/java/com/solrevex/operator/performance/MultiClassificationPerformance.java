// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.performance;

/** A criterion of a confusion matrix counter[actual][predicted] of any number of classes. */
public class MultiClassificationPerformance extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	private static final int ACCURACY = 0;
	private static final int ERROR = 1;
	private static final int KAPPA = 2;

	public static final String[] NAMES = { "accuracy", "classification_error", "kappa" };

	private final int type;
	/**
	 * No code in this stub writes counter, so getAverage always returns NaN here, whereas the
	 * host's criterion fills the matrix as it counts examples.
	 */
	private double[][] counter;

	public MultiClassificationPerformance(int type) {
		this.type = type;
	}

	@Override
	public String getName() {
		return NAMES[type];
	}

	@Override
	public double getAverage() {
		if (counter == null) {
			return Double.NaN;
		}
		int classes = counter.length;
		double total = 0;
		double correct = 0;
		double[] actual = new double[classes];
		double[] predicted = new double[classes];
		for (int i = 0; i < classes; i++) {
			for (int j = 0; j < classes; j++) {
				total += counter[i][j];
				actual[i] += counter[i][j];
				predicted[j] += counter[i][j];
			}
			correct += counter[i][i];
		}
		if (total == 0) {
			return Double.NaN;
		}
		switch (type) {
			case ACCURACY:
				return correct / total;
			case ERROR:
				return 1 - correct / total;
			default:
				double expected = 0;
				for (int i = 0; i < classes; i++) {
					expected += actual[i] * predicted[i] / (total * total);
				}
				return (correct / total - expected) / (1 - expected);
		}
	}
}
