// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.tools.Ontology;

/**
 * A linear regression: a coefficient per selected regular attribute of the training set (in their order), then
 * the intercept if used. The statistics of the coefficients are not kept. A binominal label is predicted as first or second class by the sign of the sum.
 */
public class LinearRegressionModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final boolean[] selectedAttributes;
	private final String[] selectedAttributeNames;
	private final double[] coefficients;
	private final boolean useIntercept;
	private final String firstClassName;
	private final String secondClassName;

	public LinearRegressionModel(ExampleSet trainingSet, boolean[] selectedAttributes, double[] coefficients,
			double[] standardErrors, double[] standardizedCoefficients, double[] tolerances, double[] tStatistics,
			double[] pValues, boolean useIntercept, String firstClassName, String secondClassName) {
		super(trainingSet);
		this.selectedAttributes = selectedAttributes;
		this.coefficients = coefficients;
		this.useIntercept = useIntercept;
		this.firstClassName = firstClassName;
		this.secondClassName = secondClassName;
		List<String> names = new ArrayList<>();
		int index = 0;
		for (Attribute attribute : trainingSet.getAttributes()) {
			if (index < selectedAttributes.length && selectedAttributes[index]) {
				names.add(attribute.getName());
			}
			index++;
		}
		this.selectedAttributeNames = names.toArray(new String[0]);
	}

	public boolean[] getSelectedAttributes() {
		return selectedAttributes;
	}

	public String[] getSelectedAttributeNames() {
		return selectedAttributeNames;
	}

	public double[] getCoefficients() {
		return coefficients;
	}

	public boolean usesIntercept() {
		return useIntercept;
	}

	public String getFirstLabel() {
		return firstClassName;
	}

	public String getSecondLabel() {
		return secondClassName;
	}

	/**
	 * Adds the prediction of a numerical label: the sum of the coefficients times the values of their attributes,
	 * plus the intercept (the sum the program's Hive applier computes). Other labels are refused.
	 */
	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		if (!getLabel().isNumerical()) {
			throw new UnsupportedOperationException("The host stand-in applies a linear regression to a numerical label only");
		}
		Attribute prediction = AttributeFactory.createAttribute(Attributes.PREDICTION_NAME + "(" + getLabel().getName() + ")", Ontology.REAL);
		exampleSet.getExampleTable().addAttribute(prediction);
		exampleSet.getAttributes().setSpecialAttribute(prediction, Attributes.PREDICTION_NAME);
		for (Example example : exampleSet) {
			double sum = useIntercept ? coefficients[coefficients.length - 1] : 0;
			for (int i = 0; i < selectedAttributeNames.length; i++) {
				sum += coefficients[i] * example.getValue(exampleSet.getAttributes().get(selectedAttributeNames[i]));
			}
			example.setValue(prediction, sum);
		}
		return exampleSet;
	}
}
