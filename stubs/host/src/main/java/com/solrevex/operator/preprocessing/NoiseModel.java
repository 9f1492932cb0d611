// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.RandomGenerator;

/**
 * Adds noise to example sets: Gaussian noise of a relative deviation per attribute (the default one where none is
 * given), label noise relative to the label's range in the given set, and new random attributes (offset + factor x
 * random value) of the given names. The model of the noise-adding operator; its applier reads these settings.
 */
public class NoiseModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	private final RandomGenerator random;
	private final Map<String, Double> noiseMap = new LinkedHashMap<>();
	private final double defaultNoise;
	private final double labelNoise;
	private final double labelRange;
	private final double offset;
	private final double linearFactor;
	private final String[] randomAttributeNames;

	/** noises: pairs of attribute name and its relative noise. */
	public NoiseModel(ExampleSet exampleSet, RandomGenerator random, List<String[]> noises, double defaultNoise,
			double labelNoise, double offset, double linearFactor, String[] randomAttributeNames) {
		super(exampleSet);
		this.random = random;
		for (String[] noise : noises) {
			noiseMap.put(noise[0], Double.valueOf(noise[1]));
		}
		this.defaultNoise = defaultNoise;
		this.labelNoise = labelNoise;
		this.offset = offset;
		this.linearFactor = linearFactor;
		this.randomAttributeNames = randomAttributeNames;
		this.labelRange = range(exampleSet, exampleSet.getAttributes().getLabel());
	}

	/** max - min of the known values of a numerical attribute, 0 if there are none. */
	private static double range(ExampleSet exampleSet, Attribute attribute) {
		if (attribute == null || !attribute.isNumerical()) {
			return 0;
		}
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!Double.isNaN(value)) {
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}
		return max >= min ? max - min : 0;
	}

	public RandomGenerator getRandomGenerator() {
		return random;
	}

	/** The relative noise of a regular attribute. */
	public double getNoise(String attributeName) {
		return noiseMap.getOrDefault(attributeName, defaultNoise);
	}

	public double getLabelNoise() {
		return labelNoise;
	}

	public double getLabelRange() {
		return labelRange;
	}

	public double getOffset() {
		return offset;
	}

	public double getLinearFactor() {
		return linearFactor;
	}

	public String[] getRandomAttributeNames() {
		return randomAttributeNames;
	}
}
