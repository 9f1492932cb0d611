// Stand-in for the third-party SOCKS5 library (not the real one): written from the program's calls only.
package sockslib.server;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sockslib.client.SocksProxy;
import sockslib.common.methods.UsernamePasswordMethod;
import sockslib.server.manager.MemoryBasedUserManager;

/** Sets up a SOCKS5 server: where it listens, its threads, its users and the proxy it goes through, if any. */
public class SocksServerBuilder {

	private ExecutorService executorService;
	private int bindPort = 1080;
	private InetAddress bindAddress;
	private SocksProxy proxy;
	private boolean passwordRequired;
	private MemoryBasedUserManager userManager = new MemoryBasedUserManager();

	private SocksServerBuilder() {
	}

	public static SocksServerBuilder newSocks5ServerBuilder() {
		return new SocksServerBuilder();
	}

	public SocksServerBuilder setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
		return this;
	}

	/** 0: a free port, known after start. */
	public SocksServerBuilder setBindPort(int bindPort) {
		this.bindPort = bindPort;
		return this;
	}

	public SocksServerBuilder setBindAddress(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
		return this;
	}

	/** The proxy that the server's connections go through; none: they go straight to their targets. */
	public SocksServerBuilder setProxy(SocksProxy proxy) {
		this.proxy = proxy;
		return this;
	}

	/** With the user name and password method, clients must log in as a user of the user manager. */
	public SocksServerBuilder setSocksMethods(UsernamePasswordMethod... methods) {
		this.passwordRequired = methods.length > 0;
		return this;
	}

	public SocksServerBuilder setUserManager(MemoryBasedUserManager userManager) {
		this.userManager = userManager;
		return this;
	}

	public SocksProxyServer build() {
		return new SocksProxyServer(executorService == null ? Executors.newCachedThreadPool() : executorService, bindAddress,
				bindPort, proxy, passwordRequired ? userManager : null);
	}
}
