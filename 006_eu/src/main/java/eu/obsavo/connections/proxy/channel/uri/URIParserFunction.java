/*
 * Common contract for parsers that map a trimmed URI string plus a default port to a set of socket
 * addresses, with a shared port helper.
 */
package eu.obsavo.connections.proxy.channel.uri;

import com.solrevex.tools.LogService;

import java.net.SocketAddress;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;

public interface URIParserFunction extends Function<URIParserFunction.Parameter, Set<SocketAddress>> {

	/**
	 * Falls back to the default instead of failing when the port text is not an integer, logging a
	 * warning with the rejected text.
	 */
	default int getPort(String portString, int defaultPort) {
		try {
			return Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			LogService.getRoot().log(Level.WARNING, String.format("Could not parse port as an integer from URI part: %s. Will use default port as: %d", portString, defaultPort), e);
			return defaultPort;
		}
	}

	class Parameter {

		public String uriString;
		public int defaultPort;

		public Parameter(String uriString, int defaultPort) {
			// Trimming here means every parser sees the string without surrounding whitespace.
			this.uriString = uriString.trim();
			this.defaultPort = defaultPort;
		}
	}
}
