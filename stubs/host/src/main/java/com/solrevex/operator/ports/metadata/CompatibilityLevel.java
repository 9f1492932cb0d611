// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

/** How strictly meta data is compared with what a precondition expects. */
public enum CompatibilityLevel {
	RUNTIME, VERSION_5
}
