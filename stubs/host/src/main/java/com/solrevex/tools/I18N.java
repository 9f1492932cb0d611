// Stand-in for the host application: the host's message bundles (GUI, errors, user errors).
// A key is looked up in the bundles com.solrevex.resources.i18n.{GUI,Errors,UserErrorMessages} of every
// registered resource source (Tools.prependResourceSource) and of the host; where no bundle has it,
// the text is the key followed by its arguments.
package com.solrevex.tools;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

public final class I18N {

	private static final ResourceBundle GUI = new SourcesBundle("com.solrevex.resources.i18n.GUI");
	private static final ResourceBundle ERRORS = new SourcesBundle("com.solrevex.resources.i18n.Errors");
	private static final ResourceBundle USER_ERRORS = new SourcesBundle("com.solrevex.resources.i18n.UserErrorMessages");

	private I18N() {}

	public static ResourceBundle getGUIBundle() {
		return GUI;
	}

	public static ResourceBundle getErrorBundle() {
		return ERRORS;
	}

	public static ResourceBundle getUserErrorBundle() {
		return USER_ERRORS;
	}

	public static String getMessage(ResourceBundle bundle, String key, Object... args) {
		String text = getMessageOrNull(bundle, key, args);
		return text != null ? text : keyWithArguments(key, args);
	}

	public static String getMessageOrNull(ResourceBundle bundle, String key, Object... args) {
		if (key == null || !bundle.containsKey(key)) {
			return null;
		}
		String text = bundle.getString(key);
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	/** Text of "gui.label." + key. */
	public static String getGUILabel(String key, Object... args) {
		String text = getMessageOrNull(GUI, "gui.label." + key, args);
		return text != null ? text : keyWithArguments(key, args);
	}

	public static String getGUIMessage(String key, Object... args) {
		return getMessage(GUI, key, args);
	}

	public static String getErrorMessage(String key, Object... args) {
		return getMessage(ERRORS, key, args);
	}

	public static String getUserErrorMessage(String key, Object... args) {
		return getMessage(USER_ERRORS, key, args);
	}

	private static String keyWithArguments(String key, Object... args) {
		if (args == null || args.length == 0) {
			return key;
		}
		StringBuilder sb = new StringBuilder(String.valueOf(key)).append(':');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? " " : ", ").append(args[i]);
		}
		return sb.toString();
	}

	/** One base name, looked up in the class loaders of the resource sources (newest first), then in the host's. */
	private static final class SourcesBundle extends ResourceBundle {

		private final String baseName;
		private final Map<ClassLoader, ResourceBundle> found = Collections.synchronizedMap(new WeakHashMap<>());

		SourcesBundle(String baseName) {
			this.baseName = baseName;
		}

		private ResourceBundle bundleOf(ClassLoader loader) {
			return found.computeIfAbsent(loader, l -> {
				try {
					return ResourceBundle.getBundle(baseName, Locale.getDefault(), l);
				} catch (MissingResourceException e) {
					return null;
				}
			});
		}

		private Iterable<ClassLoader> loaders() {
			Set<ClassLoader> loaders = new LinkedHashSet<>();
			for (ResourceSource source : Tools.getResourceSources()) {
				loaders.add(source.getClassLoader());
			}
			loaders.add(I18N.class.getClassLoader());
			return loaders;
		}

		@Override
		protected Object handleGetObject(String key) {
			for (ClassLoader loader : loaders()) {
				ResourceBundle bundle = bundleOf(loader);
				if (bundle != null && bundle.containsKey(key)) {
					return bundle.getObject(key);
				}
			}
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			Set<String> keys = new LinkedHashSet<>();
			for (ClassLoader loader : loaders()) {
				ResourceBundle bundle = bundleOf(loader);
				if (bundle != null) {
					keys.addAll(bundle.keySet());
				}
			}
			return Collections.enumeration(keys);
		}
	}
}
