package eu.obsavo.connections.editor.model.types;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

import eu.obsavo.classloader.HadoopVersionProperties;
import eu.obsavo.classloader.HadoopVersions;

@SuppressWarnings("serial")
public class HasDefaultSparkPathCondition extends ParameterCondition {

	boolean trueIfHasDefaultDefined ;
	
	/**
	 * This constructor creates a new HasDefaultSparkPathCondition instance. The condition will make target
	 * parameter mandatory if it is true.
	 *
	 * @param parameterHandler the ParameterHandler which defines the target and controlling parameters
	 * @param conditionParameter the string describing a parameter of the given ParameterHandler, which will be controlling this condition
	 * @param becomeMandatory if true the target paramater will be mandatory when this condition is true
	 */
	public HasDefaultSparkPathCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory, boolean trueIfHasDefaultDefined) {
		super(parameterHandler, conditionParameter, becomeMandatory);
		this.trueIfHasDefaultDefined = trueIfHasDefaultDefined;
	}

	/**
	 * An undefined controlling parameter makes the condition false, whatever the flag says.
	 */
	@Override
	public boolean isConditionFullfilled() {
		final HadoopVersionProperties hadoopVersion;
		try {
			hadoopVersion = HadoopVersions.getFromName(parameterHandler.getParameterAsString(conditionParameter));
		} catch (UndefinedParameterError e) {
			return false;
		}
		String defaultSparkPath = hadoopVersion.getDefaultSparkAssemblyJarLocation();

		// An empty path counts as having no real default. So does a path equal to the one of the
		// default Hadoop version.
		boolean hasDummyDefault = defaultSparkPath.isEmpty() || HadoopVersions.getHadoopVersion(HadoopVersions.DEFAULT_HADOOP_VERSION).getDefaultSparkAssemblyJarLocation().equals(defaultSparkPath);
		
		// The flag inverts the result: true asks for a real default, false asks for its absence.
		if (trueIfHasDefaultDefined) {
			return !hasDummyDefault;
		}
		
		return hasDummyDefault;
	}

}
