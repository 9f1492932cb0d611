/*
 * Declares a boolean view-state flag that implementors read and set.
 */
package eu.obsavo;

public interface ObsavoViewState {

	boolean isInViewState();
	void setInViewState(boolean inViewState);

	}
