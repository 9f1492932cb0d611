// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

/** Output ports of an owner. */
public interface OutputPorts extends Ports<OutputPort> {
}
