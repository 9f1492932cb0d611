// Stand-in for the third-party SOCKS5 library (not the real one): written from the program's calls only.
package sockslib.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/** A SOCKS5 proxy server to go through: its address and, where it asks for them, user name and password. */
public class SocksProxy {

	private final InetSocketAddress address;
	private final String user;
	private final String password;
	private Socket proxySocket;

	/** user null: no authentication. */
	public SocksProxy(InetSocketAddress address, String user, String password) {
		this.address = address;
		this.user = user;
		this.password = password;
	}

	public InetAddress getInetAddress() {
		return address.getAddress();
	}

	public int getPort() {
		return address.getPort();
	}

	/** The socket to the proxy of the last connection opened through it, null before. */
	public Socket getProxySocket() {
		return proxySocket;
	}

	/** Opens a socket to the proxy and asks it to connect to the target (RFC 1928, RFC 1929). */
	public Socket connect(InetSocketAddress target) throws IOException {
		// a socket with a channel, which its users may read and write instead (the HDFS client reads blocks so)
		Socket socket = SocketChannel.open().socket();
		socket.connect(address);
		try {
			OutputStream out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int method = user == null ? 0x00 : 0x02;
			out.write(new byte[] {5, 1, (byte) method});
			out.flush();
			if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != method) {
				throw new IOException("The SOCKS5 proxy " + address + " refuses the authentication method");
			}
			if (user != null) {
				byte[] name = user.getBytes(StandardCharsets.UTF_8);
				byte[] secret = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
				out.write(1);
				out.write(name.length);
				out.write(name);
				out.write(secret.length);
				out.write(secret);
				out.flush();
				in.readUnsignedByte();
				if (in.readUnsignedByte() != 0) {
					throw new IOException("The SOCKS5 proxy " + address + " refuses the user " + user);
				}
			}
			byte[] host = (target.isUnresolved() ? target.getHostString() : target.getAddress().getHostAddress())
					.getBytes(StandardCharsets.US_ASCII);
			out.write(new byte[] {5, 1, 0, 3, (byte) host.length});
			out.write(host);
			out.write(target.getPort() >> 8);
			out.write(target.getPort() & 0xff);
			out.flush();
			in.readUnsignedByte();
			int reply = in.readUnsignedByte();
			in.readUnsignedByte();
			int addressType = in.readUnsignedByte();
			int length = addressType == 1 ? 4 : addressType == 4 ? 16 : in.readUnsignedByte();
			in.readFully(new byte[length + 2]);
			if (reply != 0) {
				throw new IOException("The SOCKS5 proxy " + address + " cannot connect to " + target + " (reply " + reply + ")");
			}
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		proxySocket = socket;
		return socket;
	}
}
