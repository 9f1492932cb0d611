// Stand-in for the host application: one view of a result object (a tab of its result display).
package com.solrevex.gui.renderer;

import com.solrevex.operator.IOContainer;

import java.awt.Component;

public interface Renderer {

	String getName();

	Component getVisualizationComponent(Object renderable, IOContainer ioContainer);
}
