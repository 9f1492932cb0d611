// Stand-in for the host application: a text field holding one character (typing replaces it).
package com.solrevex.gui.tools;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class CharTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public CharTextField(char character) {
		super(2);
		setDocument(new PlainDocument() {

			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
				if (text != null && !text.isEmpty()) {
					remove(0, getLength());
					super.insertString(0, text.substring(text.length() - 1), attributes);
				}
			}
		});
		setCharacter(character);
	}

	/** The character, or 0 when the field is empty. */
	public char getCharacter() {
		String text = getText();
		return text.isEmpty() ? 0 : text.charAt(0);
	}

	public void setCharacter(char character) {
		setText(character == 0 ? "" : String.valueOf(character));
	}
}
