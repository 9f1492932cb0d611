// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

import java.io.Serializable;

/** A kernel function of two vectors. */
public abstract class Kernel implements Serializable {

	private static final long serialVersionUID = 1L;
}
