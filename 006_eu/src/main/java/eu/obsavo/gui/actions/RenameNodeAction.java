/*
 * Renames the lead-selected tree node by asking the user for a new name and passing it to the tree
 * panel's model. Connection nodes are ignored. Object nodes get a dialog that accepts only
 * canonical table names. Attribute nodes get a plain input whose result is canonicalized
 * afterwards. A rename is sent only when the new name differs from the current one ignoring case,
 * and failures go to the Hive log instead of being thrown.
 */
package eu.obsavo.gui.actions;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.InputDialog;
import com.solrevex.gui.tools.dialogs.InputValidator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;

import eu.obsavo.exception.HiveTableException;
import eu.obsavo.gui.HiveAttributeNode;
import eu.obsavo.gui.HiveConnectionNode;
import eu.obsavo.gui.HiveLogService;
import eu.obsavo.gui.HiveObjectNode;
import eu.obsavo.gui.HiveTreeNode;
import eu.obsavo.gui.HiveTreePanel;
import eu.obsavo.hive.HiveStaticUtils;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

/**
 * Extension of {@link HiveManagamentAction}. Rename selected table or
 * attribute node.
 */

public class RenameNodeAction extends HiveManagamentAction {
	private static final long serialVersionUID = -8407574938460593294L;

	/**
	 * Dialog key used by both the table and the attribute dialog to select their texts.
	 */
	private String popupKey;
	
	public RenameNodeAction(final HiveTreePanel hiveTreePanel, final String i18nKey, final String popupKey) {
		super(hiveTreePanel, i18nKey);
		this.popupKey = popupKey;
		// Tooltip text is read from the GUI bundle under the key gui.action.<i18nKey>.tip.
		hiveTreePanel.setToolTipText(I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action." + i18nKey + ".tip"));
	}

	@Override
	public void loggedActionPerformed(final ActionEvent e) {
		HiveTreeNode leadSelectionNode = hiveTreePanel.getLeadSelectedNode();

		if (leadSelectionNode instanceof HiveConnectionNode) {
			return;
		} else if (leadSelectionNode instanceof HiveObjectNode) {
			final HiveObjectNode leadSelectionObject = (HiveObjectNode)leadSelectionNode;
			
			// Returning null accepts the input. Returning a message (UserError 1509 with the
			// rejected text) blocks confirmation, so a confirmed name is always canonical.
			InputValidator<String> inputValidator = new InputValidator<String>() {
				@Override
				public String validateInput(String input) {
					if (!HiveStaticUtils.isCanonicalTableName(input)) {
						return UserError.getErrorMessage(1509, new Object[] {input});
					}
					return null;
				}
			};
			
			InputDialog inputDialog = new InputDialog(ApplicationFrame.getApplicationFrame(), popupKey, leadSelectionObject.getName(), inputValidator, leadSelectionObject.getName());
			inputDialog.setVisible(true);
			if (inputDialog.wasConfirmed()) {
				String targetTableName = inputDialog.getInputText();
				// The comparison ignores case, so renaming "Sales" to "SALES" counts as no change
				// and nothing is sent to the model.
				if (!targetTableName.equalsIgnoreCase(leadSelectionObject.getName())) {
					try {
						hiveTreePanel.getModel().renameObject(leadSelectionObject, targetTableName);
					} catch (OperatorException e1) {
						HiveLogService.getHiveLog().log(Level.SEVERE, I18N.getGUILabel("operation.hive.error.rename_object", new Object[] { leadSelectionObject.getName() }));
					}
				}
			}
		} else if (leadSelectionNode instanceof HiveAttributeNode) {
			final HiveAttributeNode leadSelectionAttribute = (HiveAttributeNode)leadSelectionNode;
			String targetColumnName = SwingTools.showInputDialog(popupKey, leadSelectionAttribute.getName(), new Object[] { leadSelectionAttribute.getName() });
			if (targetColumnName != null) {
				// The attribute branch does no validation in the dialog; the typed name is
				// canonicalized here, and that form is both compared and sent.
				String hiveTargetColumnName = HiveStaticUtils.getCanonicalAttributeName(targetColumnName);
				if (!hiveTargetColumnName.equalsIgnoreCase(leadSelectionAttribute.getName())) {
					try {
						hiveTreePanel.getModel().renameAttribute(leadSelectionAttribute, hiveTargetColumnName);
					} catch (OperatorException e1) {
						HiveLogService.getHiveLog().log(Level.SEVERE, I18N.getGUILabel("operation.hive.error.rename_attribute", new Object[] { hiveTargetColumnName }));
						// After a failed rename the parent node is refreshed so the tree again
						// reflects the table's actual columns.
						leadSelectionAttribute.getParent().refresh();
					} catch (HiveTableException e1) {
						HiveLogService.getHiveLog().log(Level.SEVERE, I18N.getGUILabel("operation.hive.error.rename_attribute", new Object[] { hiveTargetColumnName }));
						leadSelectionAttribute.getParent().refresh();
					}
				}
			}
		}
	}
}
