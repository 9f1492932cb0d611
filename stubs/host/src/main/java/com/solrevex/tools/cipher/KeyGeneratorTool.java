// Stand-in for the host application: AES keys. The user's key is kept in the file "cipher.key" (Base64) in
// the host config dir (ParameterService.getUserConfigDir()) and created there on first use.
package com.solrevex.tools.cipher;

import com.solrevex.tools.ParameterService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public final class KeyGeneratorTool {

	private static final String ALGORITHM = "AES";

	private KeyGeneratorTool() {}

	/** A new random 128-bit AES key. */
	public static Key createSecretKey() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
			generator.init(128);
			return generator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("AES not available", e);
		}
	}

	public static Key makeKey(byte[] rawKey) {
		return new SecretKeySpec(rawKey, ALGORITHM);
	}

	/** The user's key from the host config dir; created and stored there (readable by the user only) when missing. */
	public static synchronized Key getUserKey() throws IOException {
		File file = new File(ParameterService.getUserConfigDir(), "cipher.key");
		if (file.isFile()) {
			return makeKey(Base64.getMimeDecoder().decode(Files.readAllBytes(file.toPath())));
		}
		Key key = createSecretKey();
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), Base64.getEncoder().encodeToString(key.getEncoded()).getBytes(StandardCharsets.US_ASCII));
		try {
			Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		} catch (UnsupportedOperationException e) {
			// not a POSIX file system
		}
		return key;
	}
}
