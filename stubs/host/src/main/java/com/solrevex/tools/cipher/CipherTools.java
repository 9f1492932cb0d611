// Stand-in for the host application: encrypts texts with AES (GCM, random IV); the result is Base64 of IV + cipher text.
// A null text is encrypted as the empty text.
package com.solrevex.tools.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public final class CipherTools {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private CipherTools() {}

	public static String encrypt(String text, Key key) throws CipherException {
		if (key == null) {
			throw new CipherException("No key to encrypt with");
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new CipherException("Cannot encrypt: " + e.getMessage(), e);
		}
	}

	public static String decrypt(String encrypted, Key key) throws CipherException {
		if (key == null) {
			throw new CipherException("No key to decrypt with");
		}
		try {
			byte[] data = Base64.getDecoder().decode(encrypted);
			if (data.length <= IV_LENGTH) {
				throw new CipherException("Not an encrypted text");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new CipherException("Cannot decrypt: " + e.getMessage(), e);
		}
	}
}
