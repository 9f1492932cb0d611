// Stand-in for the host application: told when the main window shows another perspective.
package com.solrevex.gui;

public interface PerspectiveChangeListener {

	void perspectiveChangedTo(Perspective perspective);
}
