// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

/** A file path parameter with accepted extensions. */
public class ParameterTypeFile extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String[] extensions;
	private boolean addAllFileExtensionsFilter;

	public ParameterTypeFile(String key, String description, String extension, boolean optional) {
		super(key, description, optional);
		this.extensions = extension == null ? new String[0] : new String[] { extension };
	}

	/** Any extension. */
	public ParameterTypeFile(String key, String description, boolean optional) {
		this(key, description, null, optional);
	}

	public ParameterTypeFile(String key, String description, boolean optional, String[] extensions) {
		super(key, description, optional);
		this.extensions = extensions;
	}

	public ParameterTypeFile(String key, String description, String extension, boolean optional, boolean expert) {
		this(key, description, extension, optional);
		setExpert(expert);
	}

	public String[] getExtensions() {
		return extensions;
	}

	public void setAddAllFileExtensionsFilter(boolean addAllFileExtensionsFilter) {
		this.addAllFileExtensionsFilter = addAllFileExtensionsFilter;
	}

	public boolean isAddAllFileExtensionsFilter() {
		return addAllFileExtensionsFilter;
	}
}
