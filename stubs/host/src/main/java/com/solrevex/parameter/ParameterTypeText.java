// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A multi-line text parameter (scripts) of a given text type. */
public class ParameterTypeText extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final TextType textType;
	private String templateText;

	public ParameterTypeText(String key, String description, TextType type) {
		super(key, description, true);
		this.textType = type;
	}

	public ParameterTypeText(String key, String description, TextType type, boolean optional) {
		super(key, description, optional);
		this.textType = type;
	}

	public ParameterTypeText(String key, String description, TextType type, String defaultValue) {
		super(key, description, defaultValue);
		this.textType = type;
	}

	public TextType getTextType() {
		return textType;
	}

	public void setTemplateText(String templateText) {
		this.templateText = templateText;
	}

	public String getTemplateText() {
		return templateText;
	}
}
