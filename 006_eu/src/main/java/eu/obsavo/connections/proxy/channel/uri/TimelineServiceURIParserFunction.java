/*
 * Reads a bare "host" or a "host:port" string into one socket address.
 */
package eu.obsavo.connections.proxy.channel.uri;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.Set;

public class TimelineServiceURIParserFunction implements URIParserFunction {

	@Override
	public Set<SocketAddress> apply(Parameter param) {
		String host;
		int port;
		if (param.uriString.contains(":")) {
			// A missing or non-numeric port becomes the default, so "ts:8188" gives ts:8188 and
			// "ts:" gives ts with the default port.
			String[] parts = param.uriString.split(":", -1);
			host = parts[0];
			port = getPort(parts[1], param.defaultPort);
		} else {
			host = param.uriString;
			port = param.defaultPort;
		}

		return Collections.singleton(new InetSocketAddress(host, port));
	}
}
