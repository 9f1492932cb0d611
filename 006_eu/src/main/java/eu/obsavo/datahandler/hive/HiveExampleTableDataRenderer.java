/*
 * Turns a renderable object into a read-only Swing table of a HadoopExampleSet's rows.
 * getVisualizationComponent first resolves the object to the set and explores it, then collects
 * its attributes, which fix both the column headers and the cell order of every row. If resolving
 * or exploring fails, it returns an error component instead of a table, so the caller gets a
 * Component in each case.
 */
package eu.obsavo.datahandler.hive;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.exception.HiveTableException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Data view of a {@link HadoopExampleSet}: its rows as a table, one column per attribute. Like the
 * other Hive renderers it explores the set first, so the rows are read from Hive only when the view
 * is shown.
 * @see HiveExpertDataTableRenderer
 */
public class HiveExampleTableDataRenderer implements Renderer {

	public static final String RENDERER_NAME = "Data View";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		HadoopExampleSet exampleSet;
		try {
			exampleSet = ObsavoTools.getHadoopExampleSet(renderable);
		} catch (UserError e) {
			return ResultDisplayTools.createErrorComponent(UserError.getErrorMessage(1008, new Object[]{renderable}));
		}
		try {
			exampleSet.explore(null);
		} catch (OperatorException e) {
			LogService.getRoot().fine(e.getMessage());
			return ResultDisplayTools.createErrorComponent(e.getMessage());
		} catch (HiveTableException e) {
			LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(exampleSet));
			return ResultDisplayTools.createErrorComponent(UserError.getErrorMessage(1009, new Object[]{HadoopExampleSet.getTableName(exampleSet)}));
		}
		// Attributes are copied into a list once, so the headers and each row share one order;
		// allAttributes yields special attributes as well as regular ones.
		List<Attribute> attributes = new ArrayList<>();
		for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
			attributes.add(i.next());
		}
		// The model starts with zero rows and allows no cell to be edited.
		DefaultTableModel model = new DefaultTableModel(attributes.stream().map(Attribute::getName).toArray(), 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Every row of the set is read into the model before the component is returned, so the
		// whole set is held in memory.
		for (Example example : exampleSet) {
			model.addRow(attributes.stream().map(example::getValueAsString).toArray());
		}
		return new ExtendedJScrollPane(new JTable(model));
	}
}
