package eu.obsavo.gui;

/**
 * Managing listener for the {@link HiveTreePanel}.
 *
 */
public interface HiveManagementListener {

	/**
	 * Method that is called by the {@link HiveTreePanel} when data has been updated.
	 * Listeners can update their view after this method is called.
	 */
	void updated();
	
}
