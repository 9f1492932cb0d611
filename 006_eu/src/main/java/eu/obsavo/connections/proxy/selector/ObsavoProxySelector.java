package eu.obsavo.connections.proxy.selector;

import com.solrevex.tools.LogService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Proxy selector that routes connections to registered target addresses through SOCKS proxy channels and falls
 * back to the previous default selector otherwise.
 *
 * @see ProxySelectorHolder
 */
class ObsavoProxySelector extends ProxySelector {

	private static final int HTTP_DEFAULT_PORT = 80;
	private static final int HTTPS_DEFAULT_PORT = 443;

	private final ProxySelector defaultProxySelector;
	/**
	 * Keyed by target address. The list holds SOCKS proxies in registration order, which is the
	 * order select returns them in.
	 */
	private final Map<SocketAddress, List<Proxy>> proxies;

	ObsavoProxySelector(ProxySelector proxySelector) {
		defaultProxySelector = proxySelector;
		proxies = new ConcurrentHashMap<>();
	}

	/**
	 * Finds the available SOCKS proxy for the given URI. If multiple proxies exist, then these are tried in order.
	 * <p>
	 * Only <i>http</i>, <i>https</i>, and <i>socket</i> URIs are considered.
	 * </p>
	 * @param uri the URI of interest
	 * @return the proxy settings for this URI
	 */
	@Override
	public List<Proxy> select(final URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI can't be null.");
		}

		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "socket".equalsIgnoreCase(scheme)) {
			String host = uri.getHost();
			int port = uri.getPort();

			// A URI without a port reports -1. Only http and https get a default port (80 and
			// 443); socket URIs keep the given value.
			if (port < 0) {
				if ("http".equalsIgnoreCase(scheme)) {
					port = HTTP_DEFAULT_PORT;
				} else if ("https".equalsIgnoreCase(scheme)) {
					port = HTTPS_DEFAULT_PORT;
				}
			}

			SocketAddress sa = new InetSocketAddress(host, port);
			// A registered but empty list falls through to the default selector instead of being
			// returned.
			synchronized (proxies) {
				if (proxies.containsKey(sa)) {
					if (!proxies.get(sa).isEmpty()) {
						LogService.getRoot().log(Level.FINE,
								String.format("Using obsavoProxyChannel entries: [%s] for uri %s",
										proxies.get(sa).stream().map(p -> p.address().toString()).collect(Collectors.joining(",")), uri));
						return new ArrayList<>(proxies.get(sa));
					}
				}
			}
		}

		// Null only if no default existed at construction. NO_PROXY means a direct connection.
		if (defaultProxySelector != null) {
			LogService.getRoot().log(Level.FINER, String.format("Falling back to default proxy selector for uri: %s", uri));
			return defaultProxySelector.select(uri);
		} else {
			LogService.getRoot().log(Level.FINER, String.format("Falling back to NO_PROXY for uri: %s", uri));
			return Collections.singletonList(Proxy.NO_PROXY);
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		// ProxySelector requires IllegalArgumentException on null arguments.
		if (uri == null || sa == null || ioe == null) {
			throw new IllegalArgumentException("Arguments can't be null.");
		}

		LogService.getRoot().log(Level.SEVERE, String.format("Proxy connection failed to uri: %s; socketAddress: %s", uri.toString(), sa.toString()), ioe);
	}


	void reset() {
		proxies.clear();
	}

	/**
	 * Remove a SOCKS proxy based on a suggested proxy socket address and the target address it is used. These are
	 * used as keys to remove the object from the proxy registry.
	 *
	 * @param obsavoProxyChannelAddress Obsavo proxy channel address received as hint
	 * @param targetAddress target address to connect to
	 */
	void remove(SocketAddress obsavoProxyChannelAddress, SocketAddress targetAddress) {
		// An emptied entry is dropped so select falls back for that target and logSettings omits
		// it.
		synchronized (proxies) {
			List<Proxy> list = proxies.get(targetAddress);
			if (list == null) {
				return;
			}
			list.removeIf(p -> p.address().equals(obsavoProxyChannelAddress));
			if (list.isEmpty()) {
				proxies.remove(targetAddress);
			}
		}
	}

	/**
	 * Registers a SOCKS proxy with the suggested proxy channel address for the given target address. The target
	 * address is used as key in the proxy registry.
	 *
	 * @param obsavoProxyChannelAddress Obsavo proxy channel address received as hint
	 * @param targetAddress target address to connect to
	 */
	void update(SocketAddress obsavoProxyChannelAddress, SocketAddress targetAddress) {
		// Null addresses are ignored without notice.
		if (obsavoProxyChannelAddress == null || targetAddress == null) return;

		// Duplicates are appended. Registering the same channel twice lists it twice, and one
		// remove deletes all matching copies.
		synchronized (proxies) {
			proxies.computeIfAbsent(targetAddress, k -> new ArrayList<>())
					.add(new Proxy(Proxy.Type.SOCKS, obsavoProxyChannelAddress));
		}
	}

	void logSettings() {
		String proxySettings;
		synchronized (proxies) {
			proxySettings = proxies.entrySet().stream()
					.map(entry -> String.format("[%s -> [%s]]", entry.getKey(),
							entry.getValue().stream().map(p -> p.address().toString()).collect(Collectors.joining(", "))))
					.collect(Collectors.joining(", "));
		}
		LogService.getRoot().log(Level.FINE, String.format(
				"ObsavoProxyChannel is configured with the following entries: %s",
				proxySettings.isEmpty() ? "no entries at all" : proxySettings));
	}

}
