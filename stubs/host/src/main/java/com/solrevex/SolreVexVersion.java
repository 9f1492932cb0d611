// Stand-in for the host application: the version of the running host.
package com.solrevex;

import com.solrevex.gui.tools.VersionNumber;

public class SolreVexVersion extends VersionNumber {

	public SolreVexVersion() {
		super(SolreVex.LONG_VERSION);
	}
}
