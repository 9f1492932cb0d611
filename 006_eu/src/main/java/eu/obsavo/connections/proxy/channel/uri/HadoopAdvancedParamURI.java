/*
 * Pairs a configuration key with a URI parser and a default port: parse wraps the string in a
 * Parameter, which trims it, and lets the parser turn it into socket addresses.
 */
package eu.obsavo.connections.proxy.channel.uri;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.Set;

/**
 * Utility class to parse a URI parameter
 */
public class HadoopAdvancedParamURI {

	private final String key;
	private final URIParserFunction parser;
	private final int defaultPort;

	public HadoopAdvancedParamURI(String key, URIParserFunction parser, int defaultPort) {
		this.key = key;
		this.parser = parser;
		this.defaultPort = defaultPort;
	}

	public Set<SocketAddress> parse(String uriString) {
		// Null input yields an empty set without calling the parser at all.
		if (uriString == null) {
			return Collections.emptySet();
		}

		return parser.apply(new URIParserFunction.Parameter(uriString, defaultPort));
	}

	public String getKey() {
		return key;
	}
}
