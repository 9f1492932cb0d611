// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

/** Who owns a set of ports: an operator (its outer ports) or an execution unit (its inner ports). */
public interface PortOwner {

	Operator getOperator();

	String getName();

	/** The execution unit in which this owner's ports are connected. */
	ExecutionUnit getConnectionContext();
}
