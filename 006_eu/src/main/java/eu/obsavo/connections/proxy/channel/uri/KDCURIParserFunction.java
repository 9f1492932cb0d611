package eu.obsavo.connections.proxy.channel.uri;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Parses the KDC list of a realm as the Kerberos configuration gives it: host names, each with an
 * optional port, separated by white space.
 */
public class KDCURIParserFunction implements URIParserFunction {

	@Override
	public Set<SocketAddress> apply(Parameter param) {
		return Arrays.stream(param.uriString.split("\\s+"))
				.filter(hostAndPort -> !hostAndPort.isEmpty())
				.map(hostAndPort -> {
					int colon = hostAndPort.lastIndexOf(':');
					if (colon < 0) {
						return new InetSocketAddress(hostAndPort, param.defaultPort);
					}
					return new InetSocketAddress(hostAndPort.substring(0, colon),
							getPort(hostAndPort.substring(colon + 1), param.defaultPort));
				})
				.collect(Collectors.toSet());
	}
}
