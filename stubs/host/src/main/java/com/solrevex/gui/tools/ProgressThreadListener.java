// Stand-in for the host application: told when a progress thread has ended (finished or cancelled).
package com.solrevex.gui.tools;

public interface ProgressThreadListener {

	void threadFinished(ProgressThread thread);
}
