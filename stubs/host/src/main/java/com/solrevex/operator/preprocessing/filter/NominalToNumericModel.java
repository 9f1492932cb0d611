// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing.filter;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.preprocessing.PreprocessingModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dummy coding: each coded nominal attribute becomes one 0/1 attribute per value. */
public class NominalToNumericModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	private final Map<String, List<String>> codedValues;

	/** codedValues: nominal attribute name to the values that get a column, in order. */
	public NominalToNumericModel(ExampleSet exampleSet, Map<String, List<String>> codedValues) {
		super(exampleSet);
		this.codedValues = new LinkedHashMap<>(codedValues);
	}

	public Map<String, List<String>> getCodedValues() {
		return codedValues;
	}
}
