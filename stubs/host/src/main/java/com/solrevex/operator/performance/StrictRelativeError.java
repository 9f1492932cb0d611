// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.performance;

/** The mean of |label - prediction| / min(|label|, |prediction|). */
public class StrictRelativeError extends SimpleCriterion {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "relative_error_strict";
	}
}
