package eu.obsavo.manipulation;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

import eu.obsavo.ObsavoOperator;

import java.util.List;

/**
 * Runs the HiveQL statements it is given, separated by ';', one after the other on the
 * connection's Hive server.
 */
public class HiveScript extends ObsavoOperator {

	public static final String PARAMETER_QUERY = "query";

	public HiveScript(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		for (String statement : getParameterAsString(PARAMETER_QUERY).split(";")) {
			if (!statement.trim().isEmpty()) {
				// The statement goes in as the parameter of a bare placeholder, so a '?' in it stays as written.
				getHiveHandler().runScriptKillable(getRequiredUdfs(), null, this, "?", statement.trim());
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeText(PARAMETER_QUERY, "The HiveQL statements to run, separated by ';'.", TextType.SQL, false));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
