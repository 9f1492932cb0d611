/*
 * Holds the settings needed to reach a proxy: host, port, credentials, a secured flag, keystore
 * details and a token flag. The static create asks a ProxyConnectionSearchService for a string
 * array by repository and proxy name. It then parses that array by position, using the INDEX_
 * constants. When the lookup returns null, create returns null instead of an object.
 */
package eu.obsavo.proxy;

public class ProxyConnectionFields {

	public static final int INDEX_HOST = 0;
	public static final int INDEX_PORT = 1;
	public static final int INDEX_USER = 2;
	public static final int INDEX_PASSWORD = 3;
	public static final int INDEX_SECURED = 4;
	public static final int INDEX_KEYSTORE = 5;
	public static final int INDEX_KEYSTORE_PASS = 6;
	public static final int INDEX_USE_TOKEN = 7;

	private String proxyHost;
	private int proxyPort;
	private String user;
	private String password;
	private boolean secured;
	private String keystorePath;
	private String keystorePassword;
	private boolean useToken;

	public ProxyConnectionFields(String proxyHost, int proxyPort, String user, String password, boolean secured,
			String keystorePath, String keystorePassword, boolean useToken) {
		super();
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.user = user;
		this.password = password;
		this.secured = secured;
		this.keystorePath = keystorePath;
		this.keystorePassword = keystorePassword;
		this.useToken = useToken;
	}

	// Reads the fields from an array laid out as given by the INDEX_ constants.
	private ProxyConnectionFields(String[] fieldsArray) {
		// The array needs at least eight entries, or indexing throws. A non-numeric port makes
		// Integer.parseInt throw NumberFormatException. Boolean.parseBoolean yields true only for
		// "true" in any case, so null or "yes" gives false.
		this(fieldsArray[INDEX_HOST], Integer.parseInt(fieldsArray[INDEX_PORT]), fieldsArray[INDEX_USER], fieldsArray[INDEX_PASSWORD], Boolean.parseBoolean(fieldsArray[INDEX_SECURED]), fieldsArray[INDEX_KEYSTORE], fieldsArray[INDEX_KEYSTORE_PASS], Boolean.parseBoolean(fieldsArray[INDEX_USE_TOKEN]));
	}

	public String getProxyHost(){
		return proxyHost;
	}
	
	public int getProxyPort(){
		return proxyPort;
	}
	
	public String getUser() {
		// With token use on and no user, "tokenuser" is returned. With token use off, a null user
		// stays null.
		if(isUseToken() && user == null){
			return "tokenuser";
		} else {
			return user;
		}
	}

	public String getPassword() {
		// With token use on, a null password becomes "" here.
		if(isUseToken() && password == null){
			return "";
		} else {
			return password;
		}
	}

	public boolean isSecured() {
		return secured;
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public boolean isUseToken() {
		return useToken;
	}

	public static ProxyConnectionFields create(ProxyConnectionSearchService pcss, String repoName, String proxyName){
		String[] fields = pcss.getProxy(repoName, proxyName);
		// Callers of create must handle a null result.
		if(fields == null){
			return null;
		}
		return new ProxyConnectionFields(fields);
	}
}
