// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.neuralnet;

/** 1 / (1 + e^-x). */
public class SigmoidFunction extends ActivationFunction {

	private static final long serialVersionUID = 1L;
}
