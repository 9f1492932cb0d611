// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing.filter.attributes;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;

/** The in-memory operator selecting attributes; the program only names its class. */
public class AttributeFilter extends Operator {

	public AttributeFilter(OperatorDescription description) {
		super(description);
	}
}
