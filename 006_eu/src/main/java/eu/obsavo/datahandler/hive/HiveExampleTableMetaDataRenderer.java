package eu.obsavo.datahandler.hive;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Meta data view of a {@link HadoopExampleSet}: one row per attribute with its role, name and
 * value type. The attributes are known without reading the table, so nothing is explored.
 */
public class HiveExampleTableMetaDataRenderer implements Renderer {

	public static final String RENDERER_NAME = "Meta Data View";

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
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Role", "Name", "Type" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		// Special attributes come with their role name, regular ones with an empty role.
		for (Iterator<AttributeRole> i = exampleSet.getAttributes().allAttributeRoles(); i.hasNext();) {
			AttributeRole role = i.next();
			Attribute attribute = role.getAttribute();
			model.addRow(new Object[] { role.isSpecial() ? role.getSpecialName() : "", attribute.getName(),
					Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attribute.getValueType()) });
		}
		return new ExtendedJScrollPane(new JTable(model));
	}
}
