// Stand-in for the host application: operators whose unconnected outputs don't warrant a "no results" warning.
package com.solrevex.gui.tools;

import com.solrevex.operator.Operator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ResultWarningPreventionRegistry {

	private static final Set<Class<? extends Operator>> CLASSES = new CopyOnWriteArraySet<>();

	private ResultWarningPreventionRegistry() {}

	public static void addOperatorClass(Class<? extends Operator> operatorClass) {
		CLASSES.add(operatorClass);
	}
}
