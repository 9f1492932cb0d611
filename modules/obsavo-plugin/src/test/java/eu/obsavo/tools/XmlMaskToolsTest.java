/*
 * Drives XmlMaskTools.maskXML through a helper that compiles the patterns and reads the output
 * back as UTF-8 text. The first test masks a Hadoop-style configuration with several properties.
 * The second covers whole-name matching, the case with no patterns and a truncated document.
 */
package eu.obsavo.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Cluster configuration files are copied with the values of sensitive properties masked; a name
 * counts as sensitive only when a pattern matches it whole.
 */
class XmlMaskToolsTest {

	private static String mask(String xml, String... patterns) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compiled without flags, so matching is case-sensitive.
		List<Pattern> compiled = java.util.Arrays.stream(patterns).map(Pattern::compile).collect(java.util.stream.Collectors.toList());
		XmlMaskTools.maskXML(xml, out, compiled);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void sensitiveValuesOfAHadoopConfigurationAreMasked() throws Exception {
		// .*password also matches the bare name password, because .* may match nothing.
		String masked = mask("<configuration>"
				+ "<property><name>fs.s3a.secret.key</name><value>s3cr3t</value></property>"
				+ "<property><name>hive.server2.authentication.ldap.password</name><value>p\u00e4ss</value><value>other</value></property>"
				+ "<property><name>fs.defaultFS</name><value>hdfs://localhost:8020</value></property>"
				+ "<property><name>password</name><value/></property>"
				+ "</configuration>", ".*secret.*", ".*password");

		assertFalse(masked.contains("s3cr3t"));
		assertFalse(masked.contains("p\u00e4ss"));
		// Every value element of a matched property is masked, not only the first.
		assertFalse(masked.contains("other"));
		assertTrue(masked.contains("<value>*********</value>"));
		assertTrue(masked.contains("hdfs://localhost:8020"));
		// The property with an empty value element keeps its name; only values are replaced.
		assertTrue(masked.contains("<name>password</name>"));
	}

	@Test
	void patternMustMatchTheWholeNameAndMalformedInputFails() throws Exception {
		String xml = "<configuration><property><name>db.password</name><value>x1</value></property></configuration>";
		// password alone does not match db.password, because the whole name must match, not just a
		// part of it.
		assertTrue(mask(xml, "password").contains("x1"));
		assertFalse(mask(xml, "db\\.password").contains("x1"));
		// With no patterns, nothing is masked.
		assertTrue(mask(xml).contains("x1"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(XmlMaskTools.XMLMaskingFailedException.class,
				() -> XmlMaskTools.maskXML("<configuration><property>", out, List.of(Pattern.compile(".*"))));
		// Nothing reaches the stream on failure, so no partial document is written.
		assertEquals(0, out.size());
	}
}
