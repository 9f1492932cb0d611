/*
 * Shows one button as both editor and renderer for a ParameterTypeCSVParsing cell. Clicking it
 * resolves a Hadoop connection from the operator's context, or from the enclosing nest's
 * "connection" parameter, and opens ObsavoImportCSVConfigurationWizard on the parameter's current
 * settings objects. On confirmation, it stores the wizard's objects back into the parameter and
 * sets "override_location" unless "override_file" is on. It then rebuilds the operator's attribute
 * metadata and calls setParameter on the operator. getCellEditorValue returns null because the
 * value lives in the parameter's transient fields.
 */
package eu.obsavo.nio;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoDataType;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;

public class ParameterTypeCSVParsingValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

    private static final long serialVersionUID = -7163760967040772736L;

    private final JButton button;

    public ParameterTypeCSVParsingValueCellEditor(final ParameterTypeCSVParsing type) {
        button = new JButton(new ResourceAction(true, "wizard.obsavo_importcsv") {

	        private static final long serialVersionUID = 5340097986173787690L;

			@Override
            public void loggedActionPerformed(final ActionEvent e) {
				// Stays null when the parameter has no owning operator; the wizard then gets a
				// HadoopContext built from null.
				ObsavoConnectionEntry connection = null;
				
				if (type.operator != null) {
					// An existing context on the operator wins; the nest's connection parameter is
					// consulted only when there is none.
					HadoopContext context = type.operator.getHadoopContext();
					if ( context != null) {
						connection = context.getConnectionEntry();
					} else {
						if (type.operator.getObsavoNest() == null)
							{
							SwingTools.showSimpleErrorMessage("1008", "Please, put the ReadCSV operator into the nest and set the nest's connection parameter!");
							return;
						}

						String obsavoConnectionString = null;
						try {
							// An undefined connection parameter leaves the string null, and the
							// null check below then decides whether to continue.
							obsavoConnectionString = type.operator.getObsavoNest().getParameterAsString("connection");
						} catch (UndefinedParameterError e1) {
						}
						
						connection = ObsavoConnectionService.getInstance().getConnectionEntry(obsavoConnectionString);
					}
					
					if (connection == null) {
						SwingTools.showSimpleErrorMessage("1008", "Please, put the ReadCSV operator into a ObsavoNest and set the nest's connection parameter!");
						return;
					}
				}
				
				
				// These fields are null when the parameter was built by the XML constructor, so
				// the wizard is not opened in that case.
				if (type.dataSource == null || type.csvSettings == null || type.hiveParameters == null) {
					SwingTools.showVerySimpleErrorMessage("Failed to open the Import CSV Configuration Wizard. Please check you parameter settings.");
				} else {
					ObsavoImportCSVConfigurationWizard wizard;
					try {
						// The wizard works on the parameter's current objects. A connection error
						// shows its own popup and aborts without changing anything.
						wizard = new ObsavoImportCSVConfigurationWizard(type.dataSource, type.csvSettings, type.hiveParameters, new HadoopContext(connection));
					} catch (InvalidConnectionException e1) {
						e1.showErrorPopup();
						return;
					}
					wizard.setVisible(true);
	                // Only a confirmed wizard replaces the three settings objects; cancelling
	                // leaves the parameter as it was.
	                if (wizard.wasConfirmed()) {
						type.dataSource = wizard.dataSource;
						type.csvSettings = wizard.csvSettings;
						type.hiveParameters = wizard.hiveParameters;
						// Unless the user overrides the file manually, the location parameter
						// follows the file chosen in the wizard.
						if (type.operator != null && !type.operator.getParameterAsBoolean("override_file")) {
							type.operator.setParameter(
									"override_location",
									type.dataSource.getFile());
						}
						
						// Update generated attributes metadata
						List<AttributeMetaData> outputAttributes = new ArrayList<AttributeMetaData>();
					    // Uses the same type mapping, SKIP handling and name canonicalisation as
					    // ParameterTypeCSVParsing.transform.
					    for (ObsavoAttribute attribute: type.csvSettings.getAttributes()) {
					    	// Start from nominal (1), overwrite needed types later
					    	int attributeType = 1;
					    	if(attribute.getType() == ObsavoDataType.BIGINT) {
					    		attributeType = 3; // integer
					    	} else if(attribute.getType() == ObsavoDataType.DOUBLE) {
					    		attributeType = 4; // real
					    	} else if(attribute.getType() == ObsavoDataType.BINOMINAL) {
					    		attributeType = 6; // binominal
					    	} else if(attribute.getType() == ObsavoDataType.SKIP) {
					    		continue;
					    	}
					    	attribute.setName(HiveStaticUtils.getCanonicalAttributeName(attribute.getName()));
					    	AttributeMetaData amd = new AttributeMetaData(attribute.getName(), attributeType);
					    	if (!attribute.getRole().equals("attribute")) amd.setRole(attribute.getRole());
					    	MDInteger missingValues = new MDInteger();
					    	missingValues.setUnkown();
					    	amd.setNumberOfMissingValues(missingValues);
					    	outputAttributes.add(amd);
					    }

					    if (type.operator != null) {
					    	type.operator.setMetaData(outputAttributes);
					    	type.operator.transformMetaData();

					    	type.operator.setParameter("", "");
					    }
	                }
				}
            }
		});
        button.setToolTipText(type.getDescription());
    }

    /**
     * Does nothing; the operator is reached through the parameter type's operator field instead.
     */
    public void setOperator(final Operator operator) {
    }

    @Override
    public Object getCellEditorValue() {
        return null;
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int col) {
        return button;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Rendering reuses the editor button, which matches useEditorAsRenderer returning true.
        return getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public boolean useEditorAsRenderer() {
        return true;
    }

    @Override
    public boolean rendersLabel() {
        return true;
    }

}
