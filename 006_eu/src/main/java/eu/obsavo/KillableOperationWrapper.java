package eu.obsavo;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;

import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;

/**
 * Adapts an Operator that is, or sits inside, a ObsavoNest to KillableOperation. Progress
 * publishing and finishedRemote are no-ops.
 */
public class KillableOperationWrapper implements KillableOperation {
    
    private Operator op;
    private ObsavoNest nest;

    private KillableOperationWrapper (Operator op, ObsavoNest nest) {
        this.op = op;
        this.nest = nest;
    }
    
    /**
     * Obsavo operators and chains already implement the interface and are returned as they are. A
     * nest wraps itself, and any other operator wraps the nest found by checkObsavoNest. Returns
     * null when no nest is found or the lookup throws.
     */
    public static KillableOperation create(Operator op) {
        if (op instanceof ObsavoOperator) {
            return (ObsavoOperator)op;
        } else if (op instanceof ObsavoOperatorChain) {
            return (ObsavoOperatorChain)op;
        } else if (op instanceof ObsavoNest) {
            return new KillableOperationWrapper(op, (ObsavoNest)op);
        }
        ObsavoNest nest;
        try {
            nest = ObsavoOperator.checkObsavoNest(op);
        } catch (OperatorException e) {
            return null;
        }
        if (nest != null) {
            return new KillableOperationWrapper(op, nest);
        }
        return null;
    }

    @Override
    public String getName() {
        return op.getName();
    }

    @Override
    public HiveHandler getHiveHandler() {
        return nest.getHiveHandler();
    }

    @Override
    public MapReduceHDFSHandler getMapReduceHDFSHandler() {
        return nest.getMapReduceHDFSHandler();
    }

    @Override
    public boolean isFinished() {
        // Counts as finished as soon as the operator is no longer running.
        return (!op.isRunning());
    }

    @Override
    public boolean isCancelled() {
        // Converts the stop check into a boolean: a stop request yields true.
        try {
            checkForOperationStop();
            return false;
        } catch (OperationKilledException e) {
            return true;
        }
    }

    @Override
    public void checkForOperationStop() throws OperationKilledException {
        try {
            op.checkForStop();
        } catch (ProcessStoppedException e) {
            // Translates the platform's stop signal into the Obsavo kill exception.
            throw new OperationKilledException(op);
        }
    }

    @Override
    public void finishedRemote() {
    }

    @Override
    public boolean shouldPublishProgress() {
        return false;
    }

    @Override
    public void publishProgress(double percentage) {
    }

    @Override
    public void logNote(String note) {
        op.logNote(note);
    }
    
    public Operator getOperator() {
        return op;
    }

}
