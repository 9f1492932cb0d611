// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.tree;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** The attribute's nominal value is none of the categories. */
public class NotContainsSplitCondition extends SplitCondition {

	private static final long serialVersionUID = 1L;

	private final Set<String> categories;

	public NotContainsSplitCondition(String attributeName, String[] categories) {
		super(attributeName);
		this.categories = new LinkedHashSet<>(Arrays.asList(categories));
	}

	public Set<String> getCategories() {
		return categories;
	}

	@Override
	public String toString() {
		return getAttributeName() + " none of " + categories;
	}
}
