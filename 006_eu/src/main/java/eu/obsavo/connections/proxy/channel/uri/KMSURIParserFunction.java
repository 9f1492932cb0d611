package eu.obsavo.connections.proxy.channel.uri;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class KMSURIParserFunction implements URIParserFunction {

	@Override
	public Set<SocketAddress> apply(Parameter param) {
		String uriPrefix = "kms://";
		if (!param.uriString.startsWith(uriPrefix)) {
			throw new IllegalArgumentException(String.format("KMS URI string (%s) does not start with prefix %s", param.uriString, uriPrefix));
		}

		String uriWithoutScheme = param.uriString.substring(uriPrefix.length());
		// The authority must be followed by a '/', because everything from the first slash on is
		// cut off here.
		String uriWithoutPath = uriWithoutScheme.substring(0, uriWithoutScheme.indexOf("/"));
		String hostsAndPort = uriWithoutPath.substring(uriWithoutPath.indexOf("@") + 1);
		String hosts;
		int port;
		if (hostsAndPort.contains(":")) {
			String[] parts = hostsAndPort.split(":", -1);
			hosts = parts[0];
			port = getPort(parts[1], param.defaultPort);
		} else {
			hosts = hostsAndPort;
			port = param.defaultPort;
		}

		return Arrays.stream(hosts.split(";"))
				.map(host -> new InetSocketAddress(host, port))
				.collect(Collectors.toSet());
	}
}
