// Stand-in for the host application: a closed interval of numbers.
package com.solrevex.tools.math.container;

import java.io.Serializable;

public class Range implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double lower;
	private final double upper;

	public Range(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public double getLower() {
		return lower;
	}

	public double getUpper() {
		return upper;
	}

	public boolean contains(double value) {
		return value >= lower && value <= upper;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Range && Double.compare(lower, ((Range) o).lower) == 0 && Double.compare(upper, ((Range) o).upper) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(lower) * 31 + Double.hashCode(upper);
	}

	@Override
	public String toString() {
		return "[" + lower + " - " + upper + "]";
	}
}
