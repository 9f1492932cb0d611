// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex;

/** Breakpoint positions of an operator. */
public interface BreakpointListener {

	int BREAKPOINT_BEFORE = 0;
	int BREAKPOINT_AFTER = 1;
}
