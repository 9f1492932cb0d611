package eu.obsavo.connections.proxy.selector;

import java.net.ProxySelector;
import java.net.SocketAddress;
import java.util.Set;

/**
 * Contains the map for the SOCKS proxies - specifically used for reverse tunneling.
 *
 * @see ObsavoProxySelector
 */
public enum ProxySelectorHolder {

	/**
	 * The wrapped selector captures the JVM default before the constructor replaces it, so
	 * unmatched URIs fall back to whatever was default when INSTANCE was first touched.
	 */
	INSTANCE(new ObsavoProxySelector(ProxySelector.getDefault()));

	private final ObsavoProxySelector obsavoProxySelector;

	ProxySelectorHolder(ObsavoProxySelector obsavoProxySelector) {
		this.obsavoProxySelector = obsavoProxySelector;
		// The JVM-wide default changes as a side effect of first accessing INSTANCE, not when
		// callers are loaded.
		ProxySelector.setDefault(obsavoProxySelector);
	}

	/**
	 * Removes all registered SOCKS proxies.
	 */
	public void reset() {
		obsavoProxySelector.reset();
	}

	// This is a wrapper method for the ProxySelector. This way the mechanism to remove and update a SOCKS proxy is
	// abstracted away.

	/**
	 * Remove the socks proxy
	 * @param obsavoProxyChannelAddress Obsavo proxy channel address received as hint
	 * @param targetAddress target address to connect to
	 */
	public void remove(SocketAddress obsavoProxyChannelAddress, SocketAddress targetAddress) {
		obsavoProxySelector.remove(obsavoProxyChannelAddress, targetAddress);
	}

	/**
	 * Remove the given SOCKS proxy channel for the given set of target addresses.
	 *
	 * @param obsavoProxyChannelAddress Obsavo proxy channel address received as hint
	 * @param targetAddresses set of target addresses to remove
	 */
	public void remove(SocketAddress obsavoProxyChannelAddress, Set<SocketAddress> targetAddresses) {
		// Targets are removed one by one with the same channel address.
		targetAddresses.forEach(target -> remove(obsavoProxyChannelAddress, target));
	}

	/**
	 * Updates for a given SOCKS proxy target address the proxy channel address
	 * @param obsavoProxyChannelAddress Obsavo proxy channel address received as hint
	 * @param targetAddress target address to connect to
	 */
	private void update(SocketAddress obsavoProxyChannelAddress, SocketAddress targetAddress) {
		obsavoProxySelector.update(obsavoProxyChannelAddress, targetAddress);
	}

	/**
	 * Updates the proxy registry with the given SOCKS proxy channel address for the given set of target addresses.
	 *
	 * @param obsavoProxyChannelAddress Obsavo proxy channel address received as hint
	 * @param targetAddresses set of target addresses to update
	 */
	public void update(SocketAddress obsavoProxyChannelAddress, Set<SocketAddress> targetAddresses) {
		targetAddresses.forEach(target -> update(obsavoProxyChannelAddress, target));
		// Logged once per batch after all targets are registered; removals are not logged.
		obsavoProxySelector.logSettings();
	}

}
