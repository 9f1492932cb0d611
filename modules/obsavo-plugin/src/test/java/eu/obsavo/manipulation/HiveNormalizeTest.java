package eu.obsavo.manipulation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/** The linear transformations the normalization model gets from an attribute's statistics. */
class HiveNormalizeTest {

	@Test
	void transformationsMapTheStatisticsOntoTheTarget() {
		// z: (x - 10) / 2
		assertArrayEquals(new double[]{0.5, -5}, HiveNormalize.getZTransformation(10, 2), 1e-12);
		// range [2, 6] onto [0, 1]: (x - 2) / 4
		assertArrayEquals(new double[]{0.25, -0.5}, HiveNormalize.getRangeTransformation(2, 6, 0, 1), 1e-12);
		// a constant attribute becomes 0, or the lower bound of the range
		assertArrayEquals(new double[]{0, 0}, HiveNormalize.getZTransformation(3, 0), 0);
		assertArrayEquals(new double[]{0, -1}, HiveNormalize.getRangeTransformation(4, 4, -1, 1), 0);
	}
}
