// Stand-in for the host application: the host's network authenticator. It answers proxy requests with the
// proxy user and password of the host settings (solrevex.proxy.username / solrevex.proxy.password) and
// other requests with nothing. The request state lives in java.net.Authenticator's fields.
package com.solrevex.tools;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class GlobalAuthenticator extends Authenticator {

	private static final GlobalAuthenticator INSTANCE = new GlobalAuthenticator();

	private GlobalAuthenticator() {}

	public static GlobalAuthenticator getInstance() {
		return INSTANCE;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		String user = ParameterService.getParameterValue("solrevex.proxy.username");
		String password = ParameterService.getParameterValue("solrevex.proxy.password");
		return user == null || user.isEmpty() ? null : new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
	}
}
