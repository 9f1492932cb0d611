// Stand-in for the third-party SOCKS5 library (not the real one): written from the program's calls only.
package sockslib.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;

import sockslib.client.SocksProxy;
import sockslib.server.manager.MemoryBasedUserManager;

/** A SOCKS5 server (CONNECT only) that relays each client's connection to its target, through a proxy if set. */
public class SocksProxyServer {

	/** Each client's request at level FINE ("CONNECT host:port"). */
	private static final Logger LOGGER = Logger.getLogger(SocksProxyServer.class.getName());

	private final ExecutorService executor;
	private final InetAddress bindAddress;
	private final int bindPort;
	private final SocksProxy proxy;
	// null: no authentication
	private final MemoryBasedUserManager userManager;
	private ServerSocket serverSocket;

	SocksProxyServer(ExecutorService executor, InetAddress bindAddress, int bindPort, SocksProxy proxy,
			MemoryBasedUserManager userManager) {
		this.executor = executor;
		this.bindAddress = bindAddress;
		this.bindPort = bindPort;
		this.proxy = proxy;
		this.userManager = userManager;
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(bindPort, 50, bindAddress);
		final ServerSocket listening = serverSocket;
		executor.execute(() -> {
			while (!listening.isClosed()) {
				try {
					Socket client = listening.accept();
					executor.execute(() -> serve(client));
				} catch (IOException e) {
					// closed by shutdown
				}
			}
		});
	}

	public synchronized void shutdown() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		executor.shutdownNow();
	}

	public int getBindPort() {
		return serverSocket == null ? bindPort : serverSocket.getLocalPort();
	}

	public InetAddress getBindAddress() {
		return serverSocket == null ? bindAddress : serverSocket.getInetAddress();
	}

	public SocksProxy getProxy() {
		return proxy;
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			if (in.readUnsignedByte() != 5) {
				return;
			}
			byte[] offered = new byte[in.readUnsignedByte()];
			in.readFully(offered);
			int method = userManager == null ? 0x00 : 0x02;
			boolean offers = false;
			for (byte b : offered) {
				offers |= b == method;
			}
			out.write(new byte[] {5, (byte) (offers ? method : 0xff)});
			out.flush();
			if (!offers) {
				return;
			}
			if (userManager != null) {
				in.readUnsignedByte();
				String user = readString(in, in.readUnsignedByte());
				String password = readString(in, in.readUnsignedByte());
				boolean ok = userManager.check(user, password);
				out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
				out.flush();
				if (!ok) {
					return;
				}
			}
			in.readUnsignedByte();
			int command = in.readUnsignedByte();
			in.readUnsignedByte();
			int addressType = in.readUnsignedByte();
			String host;
			if (addressType == 3) {
				host = readString(in, in.readUnsignedByte());
			} else {
				byte[] address = new byte[addressType == 4 ? 16 : 4];
				in.readFully(address);
				host = InetAddress.getByAddress(address).getHostAddress();
			}
			int port = in.readUnsignedShort();
			LOGGER.fine(() -> "CONNECT " + host + ":" + port);
			// Any command other than CONNECT gets reply 7 (command not supported) and the
			// connection ends in this stub, unlike sockslib, whose server also handles BIND and
			// UDP ASSOCIATE requests.
			if (command != 1) {
				reply(out, 7);
				return;
			}
			Socket target;
			try {
				InetSocketAddress targetAddress = InetSocketAddress.createUnresolved(host, port);
				if (proxy != null) {
					target = proxy.connect(targetAddress);
				} else {
					target = new Socket();
					target.connect(new InetSocketAddress(host, port));
				}
			} catch (IOException e) {
				reply(out, 5);
				return;
			}
			try (Socket t = target) {
				reply(out, 0);
				executor.execute(() -> relay(in, t));
				relay(t.getInputStream(), c);
			}
		} catch (IOException e) {
			// the client or the target went away
		}
	}

	private static String readString(DataInputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void reply(OutputStream out, int code) throws IOException {
		out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
		out.flush();
	}

	/** Copies until the input ends, then ends the output side of the socket. */
	private static void relay(InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}
}
