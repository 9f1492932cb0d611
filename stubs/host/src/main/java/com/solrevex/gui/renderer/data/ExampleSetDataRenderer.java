// Stand-in for the host application: the data view of an example set: its rows as a table, one column per
// attribute (the main window registers it for example sets).
package com.solrevex.gui.renderer.data;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ExampleSetDataRenderer implements Renderer {

	@Override
	public String getName() {
		return "Data";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		if (!(renderable instanceof ExampleSet)) {
			return ResultDisplayTools.createErrorComponent("No example set: " + renderable);
		}
		ExampleSet exampleSet = (ExampleSet) renderable;
		List<Attribute> attributes = new ArrayList<>();
		for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
			attributes.add(i.next());
		}
		DefaultTableModel model = new DefaultTableModel(attributes.stream().map(Attribute::getName).toArray(), 0) {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (Example example : exampleSet) {
			model.addRow(attributes.stream().map(example::getValueAsString).toArray());
		}
		return new ExtendedJScrollPane(new JTable(model));
	}
}
