// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.util;

import com.solrevex.belt.execution.Context;

/** Entry to the table library. */
public final class Belt {

	private Belt() {
	}

	public static Context defaultContext() {
		return Context.SEQUENTIAL;
	}
}
