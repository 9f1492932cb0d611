// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** Kinds of text a text parameter holds, with the syntax identifier of an editor. */
public enum TextType {
	PLAIN("text/plain"), XML("text/xml"), SQL("text/sql"), JAVA("text/java"), PYTHON("text/python"), R("text/r");

	private final String syntaxIdentifier;

	TextType(String syntaxIdentifier) {
		this.syntaxIdentifier = syntaxIdentifier;
	}

	public String getSyntaxIdentifier() {
		return syntaxIdentifier;
	}
}
