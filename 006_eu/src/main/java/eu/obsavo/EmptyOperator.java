/*
 * Operator that adds no behaviour and only passes its description to the superclass.
 */
package eu.obsavo;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;

public class EmptyOperator extends Operator {

    public EmptyOperator(OperatorDescription description) {
        super(description);
    }

}
