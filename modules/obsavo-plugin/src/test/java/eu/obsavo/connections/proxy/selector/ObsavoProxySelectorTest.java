/*
 * Checks ObsavoProxySelector, which maps registered cluster targets to SOCKS proxy channels and
 * hands every other URI to the selector it wraps. Tests register channel–target pairs with update,
 * drop them with remove or reset, and read the outcome through select. Proxies come back as SOCKS
 * entries in registration order. An unknown target, or an unsupported scheme, gets the wrapped
 * selector's answer.
 */
package eu.obsavo.connections.proxy.selector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Connections to cluster addresses registered for a proxy channel go through its SOCKS proxies, in
 * registration order; everything else goes to the selector that was there before.
 */
class ObsavoProxySelectorTest {

	private static final InetSocketAddress CHANNEL_1 = new InetSocketAddress("127.0.0.1", 1081);
	private static final InetSocketAddress CHANNEL_2 = new InetSocketAddress("127.0.0.1", 1082);
	private static final Proxy FALLBACK = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128));

	/**
	 * Wrapped selector; it answers every URI with the HTTP proxy FALLBACK, so a result equal to
	 * List.of(FALLBACK) shows the call was delegated.
	 */
	private static final ProxySelector PREVIOUS = new ProxySelector() {
		@Override
		public List<Proxy> select(URI uri) {
			return List.of(FALLBACK);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		}
	};

	/**
	 * Reduces proxies to their addresses so results compare against the channel addresses in
	 * order.
	 */
	private static List<SocketAddress> addresses(List<Proxy> proxies) {
		return proxies.stream().map(Proxy::address).collect(java.util.stream.Collectors.toList());
	}

	@Test
	void registeredTargetsGoThroughTheirChannels() {
		ObsavoProxySelector selector = new ObsavoProxySelector(PREVIOUS);
		selector.update(CHANNEL_1, new InetSocketAddress("localhost", 80));
		selector.update(CHANNEL_2, new InetSocketAddress("localhost", 80));
		// CHANNEL_1 is registered for two targets: localhost:80 then gets both channels,
		// localhost:10000 only CHANNEL_1.
		selector.update(CHANNEL_1, new InetSocketAddress("localhost", 10000));

		// The URI has no port, so http's default 80 is used and it matches the two localhost:80
		// registrations, CHANNEL_1 first.
		List<Proxy> web = selector.select(URI.create("http://localhost/cluster"));
		assertEquals(List.of(CHANNEL_1, CHANNEL_2), addresses(web));
		assertEquals(Proxy.Type.SOCKS, web.get(0).type());
		assertEquals(List.of(CHANNEL_1), addresses(selector.select(URI.create("socket://localhost:10000"))));
		// https implies port 443, which is not registered here; ftp falls back even on the
		// registered port 80, so the scheme decides as well as host and port.
		assertEquals(List.of(FALLBACK), selector.select(URI.create("https://localhost/cluster")));
		assertEquals(List.of(FALLBACK), selector.select(URI.create("ftp://localhost:80/")));
	}

	@Test
	void removedChannelsAndUnknownTargetsFallBack() {
		ObsavoProxySelector selector = new ObsavoProxySelector(PREVIOUS);
		InetSocketAddress hiveServer = new InetSocketAddress("localhost", 443);
		selector.update(CHANNEL_1, hiveServer);
		// A repeated registration and a null channel; after one remove of CHANNEL_1 only CHANNEL_2
		// is left, so the repeat did not add a second entry and null added none.
		selector.update(CHANNEL_1, hiveServer);
		selector.update(CHANNEL_2, hiveServer);
		selector.update(null, hiveServer);

		selector.remove(CHANNEL_1, hiveServer);
		assertEquals(List.of(CHANNEL_2), addresses(selector.select(URI.create("https://localhost"))));
		selector.remove(CHANNEL_2, hiveServer);
		assertEquals(List.of(FALLBACK), selector.select(URI.create("https://localhost")));

		selector.update(CHANNEL_1, hiveServer);
		// reset drops every registration, so the target registered just before falls back again.
		selector.reset();
		assertEquals(List.of(FALLBACK), selector.select(URI.create("https://localhost")));

		// Without a wrapped selector, unmatched URIs get NO_PROXY.
		assertEquals(List.of(Proxy.NO_PROXY), new ObsavoProxySelector(null).select(URI.create("http://localhost:8088")));
		// A null URI, and a null address in connectFailed, are refused with
		// IllegalArgumentException, as the ProxySelector contract requires.
		assertThrows(IllegalArgumentException.class, () -> selector.select(null));
		assertThrows(IllegalArgumentException.class, () -> selector.connectFailed(URI.create("http://localhost"), null, new IOException()));
	}
}
