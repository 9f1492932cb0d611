package eu.obsavo.spark;

import java.util.EnumSet;
import java.util.Set;

/**
 * This enum indicates what kind of value generating function is to be used.
 */
public enum GenerateDataFunction {
	TOTAL,

	AVERAGE,

	POLYNOMIAL,

	NONLINEAR,

	COMPLICATED,

	COMPLICATED2,

	SINUS,

	SINUS2,

	SUPERPOS,

	SINUSFREQ,

	SINUSWITHTREND,

	BINOMCLASS,

	BINOMCLASSWITHNOISE;

    // functions taking three and two arguments
    public static Set<GenerateDataFunction> func3Args = EnumSet.of(POLYNOMIAL, NONLINEAR, COMPLICATED, COMPLICATED2);
    public static Set<GenerateDataFunction> func2Args = EnumSet.of(SINUS, SINUSFREQ);

	@Override
	public String toString() {
		// Lowercase name, e.g. SINUSWITHTREND prints as "sinuswithtrend", so valueOf cannot parse
		// this output back.
		return name().toLowerCase();
	}
}
