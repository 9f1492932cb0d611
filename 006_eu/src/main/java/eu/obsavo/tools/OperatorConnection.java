/*
 * Stores a connection from an output port to an input port as the two owning operators and the two
 * port names, so the link can be kept without holding the port objects. correspondingPortNumber is
 * not set by the constructor and stays 0 until setCorrespondingPortNumber is called.
 */
package eu.obsavo.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Simple storage class for Operator connections.
 */
public class OperatorConnection {

    private Operator sourceOperator;
    private Operator destinationOperator;
    private String sourcePortName;
    private String destinationPortName;
    private int correspondingPortNumber;

    public OperatorConnection(OutputPort start, InputPort end) {
        // Each operator is reached through the owner of the port's Ports collection.
        this.sourceOperator = start.getPorts().getOwner().getOperator();
        this.sourcePortName = start.getName();
        this.destinationOperator = end.getPorts().getOwner().getOperator();
        this.destinationPortName = end.getName();
    }

    public Operator getSourceOperator() {
        return sourceOperator;
    }

    public Operator getDestinationOperator() {
        return destinationOperator;
    }

    public String getSourcePortName() {
        return sourcePortName;
    }

    public String getDestinationPortName() {
        return destinationPortName;
    }

    public int getCorrespondingPortNumber() {
        return correspondingPortNumber;
    }

    public void setCorrespondingPortNumber(int correspondingPortNumber) {
        this.correspondingPortNumber = correspondingPortNumber;
    }
}
