// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing.discretization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.tools.container.Tupel;

/** Turns numbers into range names: per attribute its ranges as (upper limit, range name), sorted by limit. */
public class DiscretizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	private Map<String, SortedSet<Tupel<Double, String>>> ranges = new LinkedHashMap<>();

	public DiscretizationModel(ExampleSet trainingSet) {
		super(trainingSet);
	}

	public Map<String, SortedSet<Tupel<Double, String>>> getRanges() {
		return ranges;
	}

	public void setRanges(Map<String, SortedSet<Tupel<Double, String>>> ranges) {
		this.ranges = ranges;
	}
}
