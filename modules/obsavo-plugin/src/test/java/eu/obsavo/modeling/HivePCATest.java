package eu.obsavo.modeling;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The principal components of a covariance matrix, by decreasing variance. */
class HivePCATest {

	@Test
	void componentsComeByDecreasingVariance() {
		// variance 1 along x, 4 along y: y's direction comes first
		double[][] components = HivePCA.getComponents(new double[][]{{1, 0}, {0, 4}}).vectors();
		assertEquals(1, Math.abs(components[0][1]), 1e-9);
		assertEquals(0, components[0][0], 1e-9);
		assertEquals(1, Math.abs(components[1][0]), 1e-9);
	}
}
