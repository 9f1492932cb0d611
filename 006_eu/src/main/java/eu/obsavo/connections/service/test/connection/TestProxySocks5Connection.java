/*
 * Checks that the proxy named in the connection entry can reach the Obsavo proxy test endpoint,
 * but only when the entry uses the Obsavo proxy check server; otherwise the test passes at once.
 * The proxy settings are looked up by source and name and handed to ObsavoProxyConnectionTester. A
 * failed test is reported by throwing, not by returning an error status.
 */
package eu.obsavo.connections.service.test.connection;

import com.solrevex.tools.Tools;
import com.solrevex.tools.config.actions.ActionResult;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.ObsavoProxyConnectionTester;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.proxy.ProxyConnectionFields;
import eu.obsavo.proxy.ProxyConnectionSearchService;

public class TestProxySocks5Connection extends AbstractObsavoTest {

	private TestProxySocks5Connection(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.PROXY_SOCKS5_CONNECT, context);
	}

	/**
	 * Returns a {@link TestProxySocks5Connection} instance for the current context.
	 *
	 * @param context
	 * 		the test context
	 * @return the instance
	 * @throws ConnectionException
	 * 		if the connection was not a Obsavo connection
	 */
	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestProxySocks5Connection(context);
	}

	@Override
	public ObsavoTestStatus call() throws ConnectionException {
		try {
			ObsavoConnectionEntry entry = getTestContext().getHadoopContext().getConnectionEntry();
			if (entry.shouldUseObsavoProxyCheckServer()) {

				ProxyConnectionFields proxyConnectionField = ProxyConnectionSearchService.ProxySearchService.getProxyAsPOJO(entry.getProxySource(), entry.getProxyName());
				ActionResult result = new ObsavoProxyConnectionTester(proxyConnectionField).test();
				// Only a FAILURE result stops the test; any other result returned by test() counts
				// as a success.
				if (ActionResult.Result.FAILURE.equals(result.getResult())) {
					String message = "Proxy SOCKS5 connection test failed. "
							+ "Cannot connect to Obsavo Proxy test endpoint. "
							+ "Please check its configuration: "
							+ ProxyConnectionSearchService.getRepoLocationString(entry.getProxySource(), entry.getProxyName());
					// The exception text joins the tester's own message with the repository
					// location of the proxy, so the user can see both the cause and where to fix
					// it.
					throw new ConnectionException(getTestContext().getHadoopContext(),
							ConnectionException.ErrorType.PROXY_SOCKS5_CONNECT,
							result.getMessage() + " " + Tools.getLineSeparator() + message);
				}
			}
		} catch (Exception e) {
			// Every exception is logged once here and then rethrown unchanged, including the
			// ConnectionException thrown above. Because the try block throws no other checked
			// exception, Java's precise rethrow lets call() declare only ConnectionException.
			log(8, "Proxy SOCKS5 connection test failed: " + e);
			throw e;
		}
		return ObsavoTestStatus.SUCCESS;
	}

}
