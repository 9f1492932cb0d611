// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.set;

/** The directions examples can be sorted in. */
public class SortedExampleSet {

	public static final String[] SORTING_DIRECTIONS = { "increasing", "decreasing" };

	private SortedExampleSet() {
	}
}
