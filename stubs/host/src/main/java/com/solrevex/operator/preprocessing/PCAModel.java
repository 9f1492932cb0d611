// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing;

import com.solrevex.example.ExampleSet;

/** Principal components: the attributes, their means and the eigenvectors (one row a component, by variance). */
public class PCAModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	private final String[] attributeNames;
	private final double[] means;
	private final double[][] eigenvectors;
	private final int numberOfComponents;

	public PCAModel(ExampleSet exampleSet, String[] attributeNames, double[] means, double[][] eigenvectors,
			int numberOfComponents) {
		super(exampleSet);
		this.attributeNames = attributeNames;
		this.means = means;
		this.eigenvectors = eigenvectors;
		this.numberOfComponents = numberOfComponents;
	}

	public String[] getAttributeNames() {
		return attributeNames;
	}

	public double[] getMeans() {
		return means;
	}

	public double[][] getEigenvectors() {
		return eigenvectors;
	}

	public int getNumberOfComponents() {
		return numberOfComponents;
	}
}
