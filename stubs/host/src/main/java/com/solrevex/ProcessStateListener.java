// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex;

/** Hears of a process being started, paused and stopped. */
public interface ProcessStateListener {

	default void started(Process process) {
	}

	default void paused(Process process) {
	}

	default void resumed(Process process) {
	}

	default void stopped(Process process) {
	}
}
