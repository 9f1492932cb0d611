// Stand-in for the host application: creates, validates and tests the connections of one type.
package com.solrevex.connection;

import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

public interface ConnectionHandler {

	/** "namespace:type-id". */
	String getType();

	ConnectionInformation createNewConnectionInformation(String name);

	void initialize();

	boolean isInitialized();

	ValidationResult validate(ConnectionInformation connection);

	TestResult test(TestExecutionContext<ConnectionInformation> context);
}
