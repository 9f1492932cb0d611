// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

/** Gives a port when asked (ports may be created later than the condition using them). */
@FunctionalInterface
public interface PortProvider {

	Port getPort();
}
