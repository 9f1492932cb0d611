// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.ErrorMessages;
import com.solrevex.operator.OperatorVersion;

/** A quick fix named by an I18N key ("quickfix." prefixed) and arguments, with a rating. */
public abstract class AbstractQuickFix implements QuickFix {

	private final int rating;
	private final boolean interactive;
	private String name;
	private OperatorVersion compatibilityLevel;

	public AbstractQuickFix(int rating, boolean interactive, String i18nKey, Object... args) {
		this.rating = rating;
		this.interactive = interactive;
		seti18nKey(i18nKey, args);
	}

	public void seti18nKey(String i18nKey, Object... args) {
		this.name = ErrorMessages.format("quickfix." + i18nKey, args);
	}

	public void setCompatibilityLevel(OperatorVersion compatibilityLevel) {
		this.compatibilityLevel = compatibilityLevel;
	}

	public OperatorVersion getCompatibilityLevel() {
		return compatibilityLevel;
	}

	@Override
	public int getRating() {
		return rating;
	}

	@Override
	public boolean isInteractive() {
		return interactive;
	}

	@Override
	public String toString() {
		return name;
	}
}
