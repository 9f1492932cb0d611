package eu.obsavo.io.importers;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.List;

/**
 * Reads the result of a HiveQL query as an example set: a view of the query on the connection's
 * Hive server, whose columns become the attributes.
 */
public class HiveDatabaseDataReader extends ObsavoOperator {

	public static final String PARAMETER_QUERY = "query";

	private final OutputPort exampleSetOutput = getOutputPorts().createPort("output");

	public HiveDatabaseDataReader(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(exampleSetOutput, HadoopExampleSet.class));
	}

	@Override
	public void doWork() throws OperatorException {
		String query = getParameterAsString(PARAMETER_QUERY).trim();
		if (query.endsWith(";")) {
			query = query.substring(0, query.length() - 1);
		}
		String newTableName = getTempTableName();
		// The query goes in as a parameter, so a '?' in it stays as written.
		getHiveHandler().runFastScript(null, false, "CREATE VIEW ? AS ?", newTableName, query);
		createExampleSet(exampleSetOutput, newTableName, null, false, null, null, null, null, null);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeText(PARAMETER_QUERY, "The HiveQL query whose result is read.", TextType.SQL, false));
		return types;
	}

	@Override
	public int getCost() {
		return 0;
	}
}
