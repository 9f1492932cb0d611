// Stand-in for the host application: a label whose (HTML) text wraps at a fixed width.
package com.solrevex.gui.tools.components;

import javax.swing.JLabel;

public class FixedWidthLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private int width;
	private String rawText;

	public FixedWidthLabel(int width, String text) {
		this.width = width;
		setText(text);
	}

	public void setWidth(int width) {
		this.width = width;
		setText(rawText);
	}

	@Override
	public void setText(String text) {
		rawText = text;
		String body = text == null ? "" : text.replaceFirst("(?i)^<html>", "").replaceFirst("(?i)</html>$", "");
		super.setText("<html><div style=\"width:" + Math.max(width, 1) + "px\">" + body + "</div></html>");
	}
}
