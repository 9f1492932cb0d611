/*
 * OVERRIDE-level issue that remembers a field's earlier value. decorateErrorLabelForUndo sets an
 * undo icon on the field's error label. A click inside the icon area writes the earlier value back
 * as that field's parameter.
 */
package eu.obsavo.connections.editor.model.issues;

import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.view.PropertyEditorPanel;
import eu.obsavo.connections.editor.view.Styles;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * An issue on an undoable change
 */
public class UndoableConnectionFieldIssue extends ConnectionFieldIssue {

	private String originalValue;

	public UndoableConnectionFieldIssue(String originalValue, String i18nKey, Object... i18nArguments) {
		super(Level.OVERRIDE, i18nKey, i18nArguments);
		this.originalValue = originalValue;
	}

	public void decorateErrorLabelForUndo(PropertyEditorPanel.PropertyField propertyField, ConnectionEditorModel model) {
		propertyField.errorLabel.setIcon(Styles.undoIcon);
		propertyField.errorLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The clickable area is measured from the label's top-left corner, using
				// overrideIcon's width and height.
				if (Styles.overrideIcon.getIconWidth() > e.getX() && Styles.overrideIcon.getIconHeight() > e.getY()) {
					model.getParameterHandler().getParameters().setParameter(propertyField.type.getKey(), originalValue);
				}
			}
		});
	}
}
