// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ExecutionUnit;

/** Transforms the meta data inside a subprocess (its operators in order). */
public class SubprocessTransformRule implements MDTransformationRule {

	private final ExecutionUnit subprocess;

	public SubprocessTransformRule(ExecutionUnit subprocess) {
		this.subprocess = subprocess;
	}

	@Override
	public void transformMD() {
		subprocess.transformMetaData();
	}
}
