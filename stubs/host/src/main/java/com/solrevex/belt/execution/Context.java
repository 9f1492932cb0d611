// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.execution;

/** Where table operations run; this stand-in runs them in the calling thread. */
public final class Context {

	public static final Context SEQUENTIAL = new Context();

	private Context() {
	}
}
