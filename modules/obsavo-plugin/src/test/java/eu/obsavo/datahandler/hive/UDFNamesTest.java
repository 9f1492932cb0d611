package eu.obsavo.datahandler.hive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.obsavo.datahandler.hive.udf.ObsavoUDF;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;

import org.junit.jupiter.api.Test;

/**
 * The functions the UDF handler creates carry the names the Hive handler's scripts call.
 */
class UDFNamesTest {

	/**
	 * As the Hive handler builds them: the UDF database, ".r3_", and the SolreVex version with "_".
	 */
	private static final String PREFIX = "analytics.r3_";
	private static final String RM_VERSION = "10_5_0";

	@Test
	void scriptTemplatesCallTheFunctionsTheHandlerCreates() {
		for (Class<? extends ObsavoUDF> udf : UDFHandler.ObsavoUdfType.RM_LIB_INDEPENDENT.getUDFSet().getObsavoUDFs()) {
			String name = ObsavoUDFRepository.getUDFName(udf, PREFIX, UDFHandler.OBSAVO_UDF_POSTFIX, RM_VERSION);
			// Hive lists functions in lower case, and the handler compares the listing with the name
			assertTrue(name.matches("analytics\\.r3_[a-z0-9_]+"), name);
			String call = ObsavoUDFRepository.replaceTemplateString(ObsavoUDFRepository.getTemplateString(udf, "a", "b"),
					PREFIX, UDFHandler.OBSAVO_UDF_POSTFIX, RM_VERSION);
			assertEquals(name + "(a,b)", call);
		}
	}

	@Test
	void createFunctionStatementNamesFunctionClassAndEveryJar() {
		assertEquals("CREATE FUNCTION ? AS '?'", UDFHandler.getCreateFunctionScript(0));
		assertEquals("CREATE FUNCTION ? AS '?' USING JAR '?', JAR '?'", UDFHandler.getCreateFunctionScript(2));
	}
}
