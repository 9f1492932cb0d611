// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.quickfix;

/** A proposed repair of a setup error. */
public interface QuickFix extends Comparable<QuickFix> {

	int MAX_RATING = 10;
	int MIN_RATING = 1;

	void apply();

	String toString();

	int getRating();

	boolean isInteractive();

	@Override
	default int compareTo(QuickFix o) {
		return Integer.compare(o.getRating(), getRating());
	}
}
