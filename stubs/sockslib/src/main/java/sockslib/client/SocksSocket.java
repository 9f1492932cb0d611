// Stand-in for the third-party SOCKS5 library (not the real one): written from the program's calls only.
package sockslib.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/** A socket to a target through a SOCKS5 proxy: connected when it is made with its target, else by connect. */
public class SocksSocket extends Socket {

	private final SocksProxy proxy;
	private Socket tunnel;
	private InetSocketAddress target;
	private int timeout;

	public SocksSocket(SocksProxy proxy) {
		this.proxy = proxy;
	}

	public SocksSocket(SocksProxy proxy, InetSocketAddress target) throws IOException {
		this(proxy);
		connect(target);
	}

	@Override
	public void connect(SocketAddress endpoint, int connectTimeout) throws IOException {
		tunnel = proxy.connect((InetSocketAddress) endpoint);
		tunnel.setSoTimeout(timeout);
		target = (InetSocketAddress) endpoint;
	}

	/** The target's address (the peer as its callers, e.g. the HDFS client's peers, see it); null before connect. */
	@Override
	public InetAddress getInetAddress() {
		return target == null ? null : target.getAddress();
	}

	@Override
	public int getPort() {
		return target == null ? 0 : target.getPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return target;
	}

	/** The tunnel's channel, once connected. */
	@Override
	public SocketChannel getChannel() {
		return tunnel == null ? null : tunnel.getChannel();
	}

	/** This end of the tunnel to the proxy. */
	@Override
	public InetAddress getLocalAddress() {
		return tunnel == null ? super.getLocalAddress() : tunnel.getLocalAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return tunnel == null ? null : tunnel.getLocalSocketAddress();
	}

	private Socket tunnel() throws SocketException {
		if (tunnel == null) {
			throw new SocketException("Socket is not connected");
		}
		return tunnel;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return tunnel().getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return tunnel().getOutputStream();
	}

	@Override
	public boolean isConnected() {
		return tunnel != null && tunnel.isConnected();
	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		this.timeout = timeout;
		if (tunnel != null) {
			tunnel.setSoTimeout(timeout);
		}
	}

	@Override
	public synchronized int getSoTimeout() {
		return timeout;
	}

	@Override
	public synchronized void close() throws IOException {
		if (tunnel != null) {
			tunnel.close();
		}
		super.close();
	}
}
