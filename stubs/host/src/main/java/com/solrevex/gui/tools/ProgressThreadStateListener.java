// Stand-in for the host application: told about the life of every progress thread.
package com.solrevex.gui.tools;

public interface ProgressThreadStateListener {

	void progressThreadQueued(ProgressThread thread);

	void progressThreadStarted(ProgressThread thread);

	void progressThreadCancelled(ProgressThread thread);

	void progressThreadFinished(ProgressThread thread);
}
