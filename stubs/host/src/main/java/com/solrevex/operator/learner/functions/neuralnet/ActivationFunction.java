// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner.functions.neuralnet;

import java.io.Serializable;

/** The function a node applies to the weighted sum of its inputs. */
public abstract class ActivationFunction implements Serializable {

	private static final long serialVersionUID = 1L;
}
