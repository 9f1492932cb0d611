// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.utils;

import java.util.Arrays;
import java.util.List;

import com.solrevex.example.Attribute;

/** Entry to building example sets in memory. */
public class ExampleSets {

	private ExampleSets() {
	}

	/** A builder of an example set with these attributes, in this order. */
	public static ExampleSetBuilder from(List<Attribute> attributes) {
		return new ExampleSetBuilder(attributes);
	}

	public static ExampleSetBuilder from(Attribute... attributes) {
		return new ExampleSetBuilder(Arrays.asList(attributes));
	}
}
