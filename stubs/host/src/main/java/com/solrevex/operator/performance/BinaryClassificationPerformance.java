// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;

/**
 * A criterion of a 2x2 confusion matrix counter[actual][predicted], indexed by the label mapping's indices of the
 * positive and negative class. The program fills the fields by name.
 */
public class BinaryClassificationPerformance extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	private static final int PRECISION = 0;
	private static final int RECALL = 1;
	private static final int F_MEASURE = 2;
	private static final int SPECIFICITY = 3;
	private static final int TRUE_POSITIVE = 4;
	private static final int FALSE_POSITIVE = 5;
	private static final int TRUE_NEGATIVE = 6;
	private static final int FALSE_NEGATIVE = 7;

	public static final String[] NAMES = { "precision", "recall", "f_measure", "specificity", "true_positive",
			"false_positive", "true_negative", "false_negative" };

	private final int type;
	private String positiveClassName;
	private String negativeClassName;
	private Attribute labelAttribute;
	private Attribute predictedLabelAttribute;
	private Attribute weightAttribute;
	private double[][] counter = new double[2][2];

	public BinaryClassificationPerformance(int type) {
		this.type = type;
	}

	@Override
	public String getName() {
		return NAMES[type];
	}

	@Override
	public double getAverage() {
		int p = BinominalMapping.POSITIVE_INDEX;
		int n = BinominalMapping.NEGATIVE_INDEX;
		if (labelAttribute != null && positiveClassName != null && labelAttribute.getMapping().getIndex(positiveClassName) >= 0) {
			p = labelAttribute.getMapping().getIndex(positiveClassName);
			n = 1 - p;
		}
		double tp = counter[p][p];
		double fp = counter[n][p];
		double tn = counter[n][n];
		double fn = counter[p][n];
		switch (type) {
			case PRECISION:
				return tp / (tp + fp);
			case RECALL:
				return tp / (tp + fn);
			case F_MEASURE:
				return 2 * tp / (2 * tp + fp + fn);
			case SPECIFICITY:
				return tn / (tn + fp);
			case TRUE_POSITIVE:
				return tp;
			case FALSE_POSITIVE:
				return fp;
			case TRUE_NEGATIVE:
				return tn;
			default:
				return fn;
		}
	}
}
