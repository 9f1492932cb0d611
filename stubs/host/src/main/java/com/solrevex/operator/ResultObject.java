// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** An IOObject shown as a result. */
public interface ResultObject extends IOObject {

	default String getName() {
		return getClass().getSimpleName();
	}
}
