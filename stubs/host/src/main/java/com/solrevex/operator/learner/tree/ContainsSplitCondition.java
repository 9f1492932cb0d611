// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** The attribute's nominal value is one of the categories. */
public class ContainsSplitCondition extends SplitCondition {

	private static final long serialVersionUID = 1L;

	private final Set<String> categories;

	public ContainsSplitCondition(String attributeName, String[] categories) {
		super(attributeName);
		this.categories = new LinkedHashSet<>(Arrays.asList(categories));
	}

	public Set<String> getCategories() {
		return categories;
	}

	@Override
	public String toString() {
		return getAttributeName() + " one of " + categories;
	}
}
