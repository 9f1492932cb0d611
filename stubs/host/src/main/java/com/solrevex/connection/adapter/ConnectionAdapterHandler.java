// Stand-in for the host application: the connection handler of a type whose connections are used as
// ConnectionAdapters: its parameters are given as parameter types by group, and getAdapter fills an adapter with the
// connection's (injected) values.
package com.solrevex.connection.adapter;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.actions.ActionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ConnectionAdapterHandler<T extends ConnectionAdapter> implements ConnectionHandler {

	private final String namespace;

	protected ConnectionAdapterHandler(String namespace) {
		this.namespace = namespace;
	}

	/** Registers the handler with the ConnectionHandlerRegistry under getType(). */
	public static void registerHandler(ConnectionAdapterHandler<?> handler) {
		ConnectionHandlerRegistry.getInstance().registerHandler(handler);
	}

	/** "namespace:type-id". */
	@Override
	public String getType() {
		return namespace + ":" + getTypeId();
	}

	public abstract String getTypeId();

	public abstract Class<T> getConfigurableClass();

	public abstract String getI18NBaseKey();

	/** The parameter handler may be null (then only keys and defaults are read). */
	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

	/** Group name to the keys of its parameters. */
	public abstract Map<String, List<String>> parametersByGroup();

	/** A new instance of the adapter class, named like the connection, with its values by parameter key. */
	public T getAdapter(ConnectionInformation connection, Operator operator) throws ConnectionAdapterException, ConfigurationException {
		T adapter;
		try {
			adapter = getConfigurableClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConnectionAdapterException("Cannot create " + getConfigurableClass().getName(), e);
		}
		adapter.setName(connection.getConfiguration().getName());
		Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, true);
		parametersByGroup().forEach((group, keys) -> keys.forEach(key -> adapter.setParameter(key, values.get(group + "." + key))));
		return adapter;
	}

	/** Every group of parametersByGroup() with the default values of the parameter types. */
	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder configuration = new ConnectionConfigurationBuilder(name, getType());
		List<ParameterType> types = getParameterTypes(null);
		parametersByGroup().forEach((group, keys) -> {
			List<ConfigurationParameter> parameters = new ArrayList<>();
			for (String key : keys) {
				ParameterType type = types.stream().filter(t -> t.getKey().equals(key)).findFirst().orElse(null);
				parameters.add(ParameterUtility.getCPBuilder(key, type instanceof ParameterTypePassword)
						.withValue(type == null ? null : type.getDefaultValueAsString()).enable().build());
			}
			configuration.withKeys(group, parameters);
		});
		return new ConnectionInformationBuilder(configuration.build()).build();
	}

	@Override
	public void initialize() {
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		return ValidationResult.success("validation.success");
	}

	/** Runs the adapter's test action. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> context) {
		try {
			ActionResult result = getAdapter(context.getSubject(), null).getTestAction().doWork();
			return result.getResult() == ActionResult.Result.SUCCESS ? TestResult.success("test.success")
					: TestResult.failure("test.connection_failed", result.getMessage());
		} catch (ConfigurationException | RuntimeException e) {
			return TestResult.failure("test.unexpected_error", e.getMessage());
		}
	}
}
