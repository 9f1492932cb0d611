// Stand-in for the host application: the data view of an example set: its rows as a table, one column per
// attribute (the main window registers it for example sets), as the expert data table shows them.
package com.solrevex.gui.renderer.data;

import com.solrevex.gui.new_plotter.integration.ExpertDataTableRenderer;

public class ExampleSetDataRenderer extends ExpertDataTableRenderer {
}
