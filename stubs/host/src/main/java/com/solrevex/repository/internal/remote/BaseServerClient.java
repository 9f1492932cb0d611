// Stand-in for the host application: a client of a repository server, holding the server's JSON web token for the
// user; the token's claims are read from its payload.
package com.solrevex.repository.internal.remote;

import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseServerClient {

	private static final Pattern SUBJECT = Pattern.compile("\"sub\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final String jwtToken;

	public BaseServerClient(String jwtToken) {
		this.jwtToken = jwtToken;
	}

	public String getJwtToken() throws IOException, RepositoryException {
		return jwtToken;
	}

	public JwtClaim getJwtClaim() throws IOException, RepositoryException {
		String[] parts = jwtToken == null ? new String[0] : jwtToken.split("\\.");
		if (parts.length < 2) {
			throw new IOException("Not a JSON web token");
		}
		String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		Matcher subject = SUBJECT.matcher(payload);
		return new JwtClaim(subject.find() ? subject.group(1) : null);
	}

	/** The claims of a token the callers read. */
	public static class JwtClaim {

		private final String sub;

		public JwtClaim(String sub) {
			this.sub = sub;
		}

		/** The subject: the user the token was issued to. */
		public String getSub() {
			return sub;
		}
	}
}
