/*
 * Lets an operator keep overrides of its connection entry in the PARAMETER_ADVANCED_OVERRIDE
 * parameter and build a HadoopContext from them. getConnectionOverride reads the overrider from
 * that parameter type, or falls back to a new, empty overrider when the operator does not
 * implement this interface or has no such parameter. isEmpty and getOverriddenHadoopContext build
 * on that lookup. addOverrideWarnings reports the override count as an information-level setup
 * error whose quick fix runs the override action. The default getConnectionOverride casts this to
 * Operator, so implementers must also be operators.
 */
package eu.obsavo;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.LogService;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.ObsavoConnectionEntryOverrider;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.operator.connectionoverride.ConnectionOverrideAction;
import eu.obsavo.operator.connectionoverride.ParameterTypeConnectionOverride;

import java.util.Collections;
import java.util.logging.Level;

/**
 * Interface to give operators the ability to override Hadoop connection parameters
 */
public interface ConnectionOverrideProvider {
	
	/**
	 * Key under which the override parameter type is registered; every lookup by this key casts
	 * the result to ParameterTypeConnectionOverride.
	 */
	static final String PARAMETER_ADVANCED_OVERRIDE = "advanced_override";
	
	HadoopContext getHadoopContext();
	
	/**
	 * The default ignores op and gives the parameter an empty description.
	 */
	default ParameterTypeConnectionOverride getConnectionOverrideParameter(Operator op) {
	    return new ParameterTypeConnectionOverride(PARAMETER_ADVANCED_OVERRIDE, "");
	}
	
	static void addOverrideWarnings (Operator op) {
	    ParameterTypeConnectionOverride overrideParameter = (ParameterTypeConnectionOverride) op.getParameterType(PARAMETER_ADVANCED_OVERRIDE);
	    if (overrideParameter != null) {
            ObsavoConnectionEntryOverrider override = overrideParameter.getConnectionEntryOverride();
            int numbers = override.getOverriderParameters().size();
            // Zero overrides add no message; one selects override_defined, two or more select
            // overrides_defined, and the count itself is passed as the message argument, e.g. 3
            // gives overrides_defined with 3.
            if (numbers > 0) {
                QuickFix overrideQuickfix = generateQuickFix(op);
                op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.INFORMATION, op.getPortOwner(), Collections
                    .singletonList(overrideQuickfix),
                    (numbers > 1 ? "overrides_defined" : "override_defined"), numbers));
            }
	    }
	}
	
	static QuickFix generateQuickFix(final Operator op) {
        // The quick fix's apply runs ConnectionOverrideAction for the captured operator, passing a
        // null event.
        return new AbstractQuickFix(5, true, "override_dialog") {
            @Override
            public void apply() {
                (new ConnectionOverrideAction(op)).actionPerformed(null);
            }
        };
	}
	
	/**
	 * @return the HadoopConnection override object of the operator
	 */
	default ObsavoConnectionEntryOverrider getConnectionOverride() {
	    // Throws ClassCastException when the implementing object is not an Operator.
	    return getConnectionOverride((Operator)this);
    }
	
	static ObsavoConnectionEntryOverrider getConnectionOverride(Operator op) {
	    // The empty overrider is the fallback, so the result is not null when the operator lacks
	    // the interface or the parameter.
	    ObsavoConnectionEntryOverrider override = new ObsavoConnectionEntryOverrider();
	    if (op instanceof ConnectionOverrideProvider) {
        ParameterTypeConnectionOverride overrideParameter = (ParameterTypeConnectionOverride) op.getParameterType(PARAMETER_ADVANCED_OVERRIDE);
        if (overrideParameter != null) {
            override = overrideParameter.getConnectionEntryOverride();
        }
	    }
	    return override;
	}
	/**
	 * Checks if the override is empty
	 * @return true if there is no override
	 */
	default boolean isEmpty() {
		return isEmpty(this);
	}
		
	/**
	 * Shared by the default isEmpty and by getOverriddenHadoopContext, which has no instance to
	 * call the default on.
	 */
	private static boolean isEmpty(ConnectionOverrideProvider op) {
		return op.getConnectionOverride().isEmpty();
	}
	
	/**
	 * Returns the Hadoop context related to the current (overridden) connection of the operator.
	 * If no overrides set, returns the context from the provider. 
	 * @return Hadoop context with overrides
	 */
	static <T extends Operator & ConnectionOverrideProvider> HadoopContext getOverriddenHadoopContext(T op) {
		// With no overrides the operator's plain context is returned unchanged and no connection
		// provider is looked up.
		if (isEmpty(op)) {
			return ObsavoOperator.getHadoopContext(op);
		} else {
			// Overriding needs both a connection provider and a current connection; lacking
			// either, the result is null rather than an exception.
			ObsavoConnectionProvider cProvider = ObsavoOperator.findConnectionProvider(op);
			if (cProvider == null) {
			    return null;
		    }
			if (cProvider.getCurrentConnection() == null) {
			    return null;
			}
			// The overrides are applied to the provider's current connection, and the resulting
			// entry backs the new context.
			ObsavoConnectionEntry overriddenEntry = getConnectionOverride(op).override(cProvider.getCurrentConnection());
			try {
                return new HadoopContext(overriddenEntry, op);
            } catch (InvalidConnectionException e) {
                // An invalid overridden entry is logged at SEVERE and turned into null, so callers
                // must handle null here just as for a missing provider.
                LogService.getRoot().log(Level.SEVERE, "Error creating overridden HadoopContext", e);
                return null;
            }
		}
	}
	

}
