// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.lang.reflect.InvocationTargetException;

import com.solrevex.tools.plugin.Plugin;

/** Key, name, class and providing plug-in of an operator; creates instances of it. */
public class OperatorDescription {

	private final String key;
	private final String name;
	private final Class<? extends Operator> operatorClass;
	private final Plugin provider;

	public OperatorDescription(String key, String name, Class<? extends Operator> operatorClass, Plugin provider) {
		this.key = key;
		this.name = name;
		this.operatorClass = operatorClass;
		this.provider = provider;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public Class<? extends Operator> getOperatorClass() {
		return operatorClass;
	}

	/** The plug-in providing the operator, null for the host's own. */
	public Plugin getProvider() {
		return provider;
	}

	/**
	 * A new instance through the constructor taking an OperatorDescription, its parameters built (operators make
	 * what their parameter types need, e.g. a connection selector's port, in getParameterTypes()).
	 */
	public Operator createOperatorInstance() throws OperatorCreationException {
		try {
			Operator operator = operatorClass.getConstructor(OperatorDescription.class).newInstance(this);
			operator.getParameters();
			return operator;
		} catch (NoSuchMethodException e) {
			throw new OperatorCreationException(OperatorCreationException.NO_CONSTRUCTOR_ERROR, name, e);
		} catch (InvocationTargetException e) {
			throw new OperatorCreationException(OperatorCreationException.CONSTRUCTION_ERROR, name, e.getCause());
		} catch (InstantiationException e) {
			throw new OperatorCreationException(OperatorCreationException.INSTANTIATION_ERROR, name, e);
		} catch (IllegalAccessException e) {
			throw new OperatorCreationException(OperatorCreationException.ILLEGAL_ACCESS_ERROR, name, e);
		}
	}

	@Override
	public String toString() {
		return key;
	}
}
