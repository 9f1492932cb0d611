// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.tools;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.plugin.Plugin;

/**
 * The operators known to the host, by class. A class not registered gets a description on first use:
 * key and name its simple name, provider the plug-in whose class loader loaded it.
 */
public final class OperatorService {

	private static final Map<Class<? extends Operator>, OperatorDescription> DESCRIPTIONS = new LinkedHashMap<>();

	private OperatorService() {
	}

	public static synchronized void registerOperator(OperatorDescription description) {
		DESCRIPTIONS.put(description.getOperatorClass(), description);
	}

	public static synchronized OperatorDescription[] getOperatorDescriptions(Class<? extends Operator> operatorClass) {
		return new OperatorDescription[] { describe(operatorClass) };
	}

	/** The description registered under the key, null if none. */
	public static synchronized OperatorDescription getOperatorDescription(String key) {
		for (OperatorDescription d : DESCRIPTIONS.values()) {
			if (d.getKey().equals(key)) {
				return d;
			}
		}
		return null;
	}

	/** A new operator of the class, created through its constructor taking an OperatorDescription. */
	public static <T extends Operator> T createOperator(Class<T> operatorClass) throws OperatorCreationException {
		OperatorDescription description;
		synchronized (OperatorService.class) {
			description = describe(operatorClass);
		}
		return operatorClass.cast(description.createOperatorInstance());
	}

	private static OperatorDescription describe(Class<? extends Operator> operatorClass) {
		return DESCRIPTIONS.computeIfAbsent(operatorClass, c -> new OperatorDescription(c.getSimpleName(), c.getSimpleName(), c, providerOf(c)));
	}

	private static Plugin providerOf(Class<?> cls) {
		for (Plugin plugin : Plugin.getAllPlugins()) {
			if (plugin.getClassLoader() == cls.getClassLoader()) {
				return plugin;
			}
		}
		return null;
	}
}
