/*
 * Defines the handler contract for connection actions: reports the selected entry and the names of
 * non-selected connections, and exposes, stops and queries connection tests.
 */
package eu.obsavo.connections;

import com.solrevex.gui.tools.ProgressThread;

import eu.obsavo.connections.service.test.ObsavoTestContext;

import java.util.Set;

public interface ObsavoConnectionActionHandlerInterface {

	Set<String> getNonSelectedConnectionNames();

	ProgressThread getConnectionTestProgressThread();

	boolean isPerformingTest();

	void stopTest(ObsavoConnectionEntry.ConnectionEntryProvider entryProvider);

	ObsavoTestContext getLastTestContext();

	ObsavoConnectionEntry getSelectedEntry();

}
