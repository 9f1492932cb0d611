/*
 * Shows a dialog with an XML-highlighted, auto-indenting text editor prefilled with a connection's
 * XML. Pressing OK hands the edited text to the controller, which updates the connection from it,
 * before the dialog's own OK handling runs.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.dialogs.ButtonDialog;

import eu.obsavo.connections.editor.ConnectionEditorController;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractButton;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class XMLConnectionEditor extends ButtonDialog {

	private static final long serialVersionUID = -7795380026207094574L;
	/**
	 * Receives the edited XML on OK and is set once in the constructor.
	 */
	private ConnectionEditorController connectionEditorController;
	private RSyntaxTextArea editor;

	public XMLConnectionEditor(ConnectionEditorController connectionEditorController, String connectionXML, Window owner, String i18nKey, Dialog.ModalityType modalityType) {
		super(owner, i18nKey, modalityType, new Object[0]);
		this.connectionEditorController = connectionEditorController;
		this.setDefaultSize(3);
		setupGUI(connectionXML);
	}

	private void setupGUI(String xmlConnectionString) {
		editor = new RSyntaxTextArea(new RSyntaxDocument(SyntaxConstants.SYNTAX_STYLE_XML));

		editor.setAnimateBracketMatching(true);
		editor.setAutoIndentEnabled(true);
		editor.setBorder(null);
		editor.setText(xmlConnectionString);

		RTextScrollPane rTextScrollPane = new RTextScrollPane(editor);
		rTextScrollPane.setBorder(null);

		// Only OK and Cancel buttons are offered, and OK goes through the overridden ok() below.
		Collection<AbstractButton> list = new ArrayList<>();
		list.add(makeOkButton());
		list.add(makeCancelButton());

		layoutDefault(rTextScrollPane, 9, list);
	}

	@Override
	protected void ok() {
		// The controller is called before super.ok(), so if updateConnectionFromXML throws, the
		// superclass OK step is never reached.
		String xmlConnectionString = editor.getText();
		connectionEditorController.updateConnectionFromXML(xmlConnectionString);
		super.ok();
	}
}
