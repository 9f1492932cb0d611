// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.kernel.jmysvm.kernel;

/** The dot product kernel (a linear model). */
public class KernelDot extends Kernel {

	private static final long serialVersionUID = 1L;
}
