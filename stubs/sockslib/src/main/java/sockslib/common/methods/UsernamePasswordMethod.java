// Stand-in for the third-party SOCKS5 library (not the real one): written from the program's calls only.
package sockslib.common.methods;

/** The SOCKS5 user name and password authentication (RFC 1929), checked against the server's user manager. */
public class UsernamePasswordMethod {
}
