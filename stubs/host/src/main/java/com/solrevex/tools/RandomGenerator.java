// Stand-in for the host application: random numbers for operators. An operator with the parameter
// use_local_random_seed set gets a generator seeded with its local_random_seed; all others share the
// global generator, seeded once with the setting solrevex.general.randomseed (default 2001).
package com.solrevex.tools;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_USE_LOCAL_RANDOM_SEED = "use_local_random_seed";
	public static final String PARAMETER_LOCAL_RANDOM_SEED = "local_random_seed";
	public static final int DEFAULT_SEED = 2001;

	private static RandomGenerator globalGenerator;

	public RandomGenerator(long seed) {
		super(seed);
	}

	/** The global generator, created on first use. */
	public static synchronized RandomGenerator getGlobalRandomGenerator() {
		if (globalGenerator == null) {
			String seed = ParameterService.getParameterValue("solrevex.general.randomseed");
			globalGenerator = new RandomGenerator(seed == null || seed.trim().isEmpty() ? DEFAULT_SEED : Long.parseLong(seed.trim()));
		}
		return globalGenerator;
	}

	/** A generator with the seed when useLocalSeed is set, else the global one. */
	public static RandomGenerator getRandomGenerator(boolean useLocalSeed, int seed) {
		return useLocalSeed ? new RandomGenerator(seed) : getGlobalRandomGenerator();
	}

	/** The generator for the operator, by its parameters of {@link #getRandomGeneratorParameters}. */
	public static RandomGenerator getRandomGenerator(Operator operator) throws UndefinedParameterError {
		if (operator.getParameters().getParameterType(PARAMETER_USE_LOCAL_RANDOM_SEED) != null
				&& operator.getParameterAsBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED)) {
			return new RandomGenerator(operator.getParameterAsInt(PARAMETER_LOCAL_RANDOM_SEED));
		}
		return getGlobalRandomGenerator();
	}

	/** The parameters choosing the operator's generator: use_local_random_seed and (shown with it) local_random_seed. */
	public static List<ParameterType> getRandomGeneratorParameters(ParameterHandler handler) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED, "Indicates if a local random seed should be used.", false));
		ParameterType seed = new ParameterTypeInt(PARAMETER_LOCAL_RANDOM_SEED, "Specifies the local random seed", 1, Integer.MAX_VALUE, 1992);
		seed.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_USE_LOCAL_RANDOM_SEED, true, true));
		types.add(seed);
		return types;
	}
}
