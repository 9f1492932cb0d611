// Stand-in for the host application: a dialog with an info text on top, a center component and a row of buttons.
// Its texts come from the GUI bundle: "gui.dialog.<key>.title" and "gui.dialog.<key>.message" (with the
// arguments), else the key (the message key with its arguments). Sizes are the host's size numbers (0: as packed).
package com.solrevex.gui.tools.dialogs;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.components.FixedWidthLabel;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public abstract class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Width and height of the size numbers 0..11. */
	private static final int[][] SIZES = { { 0, 0 }, { 420, 360 }, { 520, 380 }, { 600, 420 }, { 640, 460 }, { 680, 500 },
			{ 720, 520 }, { 760, 560 }, { 520, 260 }, { 820, 620 }, { 1000, 760 }, { 900, 600 } };

	private static final int GAP = 6;

	private final String key;
	private final Object[] arguments;

	protected FixedWidthLabel infoTextLabel;
	protected boolean wasConfirmed;

	public ButtonDialog(String key, Object[] arguments) {
		this(ApplicationFrame.getApplicationFrame(), key, ModalityType.APPLICATION_MODAL, arguments);
	}

	public ButtonDialog(String key, boolean modal, Object... arguments) {
		this(ApplicationFrame.getApplicationFrame(), key, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS, arguments);
	}

	public ButtonDialog(Window owner, String key, Object... arguments) {
		this(owner, key, ModalityType.APPLICATION_MODAL, arguments);
	}

	public ButtonDialog(Window owner, String key, ModalityType modalityType, Object... arguments) {
		super(owner, modalityType);
		this.key = key;
		this.arguments = arguments;
		// the title is set by layoutDefault: getDialogTitle may read fields of a subclass
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new ResourceAction("cancel") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				cancel();
			}
		});
	}

	/** "gui.dialog." + the dialog's key: the prefix of its texts. */
	protected String getKey() {
		return "gui.dialog." + key;
	}

	protected String getDialogTitle() {
		String title = I18N.getMessageOrNull(I18N.getGUIBundle(), getKey() + ".title", arguments);
		return title != null ? title : key;
	}

	protected String getInfoText() {
		return I18N.getMessage(I18N.getGUIBundle(), getKey() + ".message", arguments);
	}

	// ---- layout

	protected void layoutDefault(JComponent centerComponent, AbstractButton... buttons) {
		layoutDefault(centerComponent, makeButtonPanel(buttons), 0);
	}

	protected void layoutDefault(JComponent centerComponent, Collection<AbstractButton> buttons) {
		layoutDefault(centerComponent, makeButtonPanel(buttons.toArray(new AbstractButton[0])), 0);
	}

	protected void layoutDefault(JComponent centerComponent, int size, AbstractButton... buttons) {
		layoutDefault(centerComponent, makeButtonPanel(buttons), size);
	}

	protected void layoutDefault(JComponent centerComponent, int size, Collection<AbstractButton> buttons) {
		layoutDefault(centerComponent, makeButtonPanel(buttons.toArray(new AbstractButton[0])), size);
	}

	protected void layoutDefault(JComponent centerComponent, JPanel buttonPanel, int size) {
		setTitle(getDialogTitle());
		setLayout(new BorderLayout(GAP, GAP));
		String infoText = getInfoText();
		if (infoText != null && !infoText.isEmpty()) {
			infoTextLabel = new FixedWidthLabel(size > 0 ? getDefaultSize(size).width - 40 : 420, infoText);
			infoTextLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
			add(infoTextLabel, BorderLayout.NORTH);
		}
		if (centerComponent != null) {
			JPanel center = new JPanel(new BorderLayout());
			center.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
			center.add(centerComponent, BorderLayout.CENTER);
			add(center, BorderLayout.CENTER);
		}
		add(buttonPanel, BorderLayout.SOUTH);
		if (size > 0) {
			setPreferredSize(getDefaultSize(size));
		}
		pack();
		setDefaultLocation();
	}

	protected JPanel makeButtonPanel(AbstractButton... buttons) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, GAP, GAP));
		for (AbstractButton button : buttons) {
			if (button != null) {
				panel.add(button);
			}
		}
		return panel;
	}

	protected Dimension getDefaultSize(int size) {
		int[] wh = SIZES[Math.max(0, Math.min(size, SIZES.length - 1))];
		return new Dimension(wh[0], wh[1]);
	}

	protected void setDefaultSize(int size) {
		setPreferredSize(getDefaultSize(size));
		setSize(getDefaultSize(size));
	}

	protected void setDefaultLocation() {
		setLocationRelativeTo(getOwner());
	}

	protected static Border createBorder() {
		return BorderFactory.createLineBorder(java.awt.Color.LIGHT_GRAY);
	}

	public static GridLayout createGridLayout(int rows, int columns) {
		return new GridLayout(rows, columns, GAP, GAP);
	}

	public static Border createTitledBorder(String title) {
		return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
	}

	// ---- buttons and closing

	protected JButton makeOkButton() {
		return makeOkButton("ok");
	}

	protected JButton makeOkButton(String i18nKey) {
		return new JButton(new ResourceAction(i18nKey) {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				ok();
			}
		});
	}

	protected JButton makeCancelButton() {
		return makeCancelButton("cancel");
	}

	protected JButton makeCancelButton(String i18nKey) {
		return new JButton(new ResourceAction(i18nKey) {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				cancel();
			}
		});
	}

	/** Closes the dialog as confirmed; disposes it if asked. */
	public void accept(boolean dispose) {
		wasConfirmed = true;
		if (dispose) {
			dispose();
		}
	}

	protected void ok() {
		accept(true);
	}

	protected void cancel() {
		wasConfirmed = false;
		dispose();
	}

	public boolean wasConfirmed() {
		return wasConfirmed;
	}
}
