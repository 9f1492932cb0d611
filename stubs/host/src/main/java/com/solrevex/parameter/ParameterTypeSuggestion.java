// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A text parameter whose values a provider suggests. */
public class ParameterTypeSuggestion extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient SuggestionProvider<?> provider;

	public ParameterTypeSuggestion(String key, String description, SuggestionProvider<?> provider, boolean optional) {
		super(key, description, optional);
		this.provider = provider;
	}

	public SuggestionProvider<?> getSuggestionProvider() {
		return provider;
	}
}
