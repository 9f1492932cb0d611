// Stand-in for the host application: the sizes the host's icons come in (host-surface.md §7).
package com.solrevex.gui.tools;

public enum IconSize {
	SMALL
}
