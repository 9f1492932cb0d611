/*
 * Connection holder whose contexts are HdfsHadoopContext instances built from the connection
 * entry, and whose connection validation does nothing.
 */
package eu.obsavo;

import com.solrevex.operator.Operator;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HdfsHadoopContext;
import eu.obsavo.exception.InvalidConnectionException;

public class HdfsConnectionHolder extends ObsavoConnectionHolder {

    
    public <O extends Operator & ObsavoConnectionParameterHandler> HdfsConnectionHolder(O op) {
        // The same object serves as both operator and parameter handler; the third argument is a
        // callback that ignores its input.
        super(op, op, checkO -> {});
        
        
    }

    @Override
    protected HadoopContext createHadoopContext(ObsavoConnectionEntry entry) throws InvalidConnectionException {
        return new HdfsHadoopContext(entry);
    }

    /**
     * Empty override, so validating this holder never fails or reports anything.
     */
    @Override
    public void validateObsavoConnection() {
    }

}
