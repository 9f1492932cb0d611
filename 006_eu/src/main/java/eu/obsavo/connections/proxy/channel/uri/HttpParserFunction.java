/*
 * Turns an http or https URL into a single socket address, using the URL's explicit port or, when
 * it has none, the caller's default port. isValid can also be called on its own to check a string
 * before parsing.
 */
package eu.obsavo.connections.proxy.channel.uri;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class HttpParserFunction implements URIParserFunction {

	private static final List<String> ACCEPTED_PROTOCOLS = List.of("http", "https");

	public static boolean isValid(String uriString) {
		try {
			URL url = new URL(uriString);
			// Rejects any protocol other than http and https, and URLs whose host is empty or
			// blank.
			if(!ACCEPTED_PROTOCOLS.contains(url.getProtocol())
					|| !StringUtils.isNotBlank(url.getHost())) {
				return false;
			}
		} catch (MalformedURLException e) {
			return false;
		}

		return true;
	}

	@Override
	public Set<SocketAddress> apply(URIParserFunction.Parameter parameter) {
		if (!isValid(parameter.uriString)) {
			throw new IllegalStateException("Invalid url found: '" + parameter.uriString + "'");
		}
		try {
			URL url = new URL(parameter.uriString);
			int port = (url.getPort() == -1) ? parameter.defaultPort : url.getPort();
			return Collections.singleton(new InetSocketAddress(url.getHost(), port));
		} catch (MalformedURLException e) {
			throw new IllegalStateException("Malformed url found: '" + parameter.uriString + "'", e);
		}
	}
}
