// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex;

/** Hears only of a process being stopped. */
@FunctionalInterface
public interface ProcessStoppedListener extends ProcessStateListener {

	@Override
	void stopped(Process process);
}
