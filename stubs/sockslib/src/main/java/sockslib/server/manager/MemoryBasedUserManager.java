// Stand-in for the third-party SOCKS5 library (not the real one): written from the program's calls only.
package sockslib.server.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The users a SOCKS5 server accepts, kept in memory. */
public class MemoryBasedUserManager {

	private final Map<String, String> users = new ConcurrentHashMap<>();

	public void addUser(String user, String password) {
		users.put(user, password);
	}

	public boolean check(String user, String password) {
		return password != null && password.equals(users.get(user));
	}
}
