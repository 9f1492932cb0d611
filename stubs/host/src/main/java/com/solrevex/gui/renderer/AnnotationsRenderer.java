// Stand-in for the host application: shows the annotations (key and value) of a result object.
package com.solrevex.gui.renderer;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;

import java.awt.Component;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class AnnotationsRenderer implements Renderer {

	@Override
	public String getName() {
		return "Annotations";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Annotation", "Value" }, 0);
		if (renderable instanceof IOObject) {
			for (Map.Entry<String, String> annotation : ((IOObject) renderable).getAnnotations().entrySet()) {
				model.addRow(new Object[] { annotation.getKey(), annotation.getValue() });
			}
		}
		return new ExtendedJScrollPane(new JTable(model));
	}
}
