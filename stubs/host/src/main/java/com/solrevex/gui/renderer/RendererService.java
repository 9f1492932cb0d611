// Stand-in for the host application: the renderers of result objects, registered under a result name for a
// result class (by class names, loaded with the given class loader); a result gets the renderers of its class
// or nearest super class or interface.
package com.solrevex.gui.renderer;

import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public final class RendererService {

	private static final Map<String, List<Renderer>> RENDERERS_BY_NAME = new ConcurrentHashMap<>();
	private static final Map<Class<?>, String> NAME_BY_CLASS = new ConcurrentHashMap<>();

	private RendererService() {}

	/**
	 * Registers the renderers for results of the class; classes that can't be loaded or instantiated are left
	 * out (logged). reflect and iconName are the host's display options (not used here).
	 */
	public static void registerRenderers(String reportableName, String className, boolean reflect, String iconName,
			List<String> rendererClassNames, ClassLoader classLoader) {
		Class<?> resultClass;
		try {
			resultClass = Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException | LinkageError e) {
			LogService.getRoot().warning("Cannot register renderers for " + reportableName + ": class " + className + " not found");
			return;
		}
		List<Renderer> renderers = new ArrayList<>();
		for (String rendererClassName : rendererClassNames) {
			try {
				renderers.add(Class.forName(rendererClassName, true, classLoader).asSubclass(Renderer.class).getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Cannot create renderer " + rendererClassName + " for " + reportableName + ": " + e);
			}
		}
		RENDERERS_BY_NAME.put(reportableName, Collections.unmodifiableList(renderers));
		NAME_BY_CLASS.put(resultClass, reportableName);
	}

	/** The renderers of a result object (empty when none is registered for its classes). */
	public static List<Renderer> getRenderers(Object renderable) {
		for (Class<?> c = renderable.getClass(); c != null; c = c.getSuperclass()) {
			String name = NAME_BY_CLASS.get(c);
			if (name == null) {
				for (Class<?> i : c.getInterfaces()) {
					name = name != null ? name : NAME_BY_CLASS.get(i);
				}
			}
			if (name != null) {
				return RENDERERS_BY_NAME.get(name);
			}
		}
		return Collections.emptyList();
	}
}
