// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing.normalization;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.preprocessing.PreprocessingModel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Normalizes numerical attributes linearly: value * factor + summand, per attribute name. */
public class NormalizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	private final Map<String, double[]> linearTransformations;

	/** linearTransformations: attribute name to {factor, summand}. */
	public NormalizationModel(ExampleSet exampleSet, Map<String, double[]> linearTransformations) {
		super(exampleSet);
		this.linearTransformations = new LinkedHashMap<>(linearTransformations);
	}

	public Map<String, double[]> getLinearTransformations() {
		return linearTransformations;
	}
}
