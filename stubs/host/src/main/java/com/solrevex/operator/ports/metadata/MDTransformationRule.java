// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

/** One step of an operator's meta data transformation: reads input ports, delivers to output ports. */
public interface MDTransformationRule {

	void transformMD();
}
