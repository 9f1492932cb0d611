// Stand-in for the host application: a read-only HTML pane whose text wraps at a fixed width.
package com.solrevex.gui.tools.components;

import javax.swing.JEditorPane;

public class FixedWidthEditorPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	private final int width;

	public FixedWidthEditorPane(int width, String text) {
		super("text/html", "");
		this.width = width;
		setEditable(false);
		setOpaque(false);
		setText(text);
	}

	@Override
	public void setText(String text) {
		String body = text == null ? "" : text.replaceFirst("(?i)^<html>", "").replaceFirst("(?i)</html>$", "");
		super.setText("<html><div style=\"width:" + width + "px\">" + body + "</div></html>");
	}
}
