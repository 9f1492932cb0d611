// Stand-in for the host application: checks that classes come from intact code sources. For each class, the
// jar or directory it was loaded from must exist; a signed jar must verify (every entry is read with
// signature checking on).
package com.solrevex.license.verification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class JarVerifier {

	private JarVerifier() {}

	public static void verify(Class<?>... classes) throws GeneralSecurityException {
		for (Class<?> c : classes) {
			CodeSource source = c.getProtectionDomain().getCodeSource();
			if (source == null || source.getLocation() == null) {
				throw new GeneralSecurityException("No code source for " + c.getName());
			}
			File location;
			try {
				location = new File(source.getLocation().toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				throw new GeneralSecurityException("Code source of " + c.getName() + " is not a file: " + source.getLocation(), e);
			}
			if (location.isFile()) {
				verifyJar(location);
			} else if (!location.isDirectory()) {
				throw new GeneralSecurityException("Code source of " + c.getName() + " does not exist: " + location);
			}
		}
	}

	private static void verifyJar(File jar) throws GeneralSecurityException {
		byte[] buffer = new byte[8192];
		try (JarFile jarFile = new JarFile(jar, true)) {
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				try (InputStream in = jarFile.getInputStream(entry)) {
					while (in.read(buffer) >= 0) {
						// reading checks the entry against its signature, if the jar is signed
					}
				}
			}
		} catch (SecurityException e) {
			throw new GeneralSecurityException("Jar " + jar + " fails verification: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new GeneralSecurityException("Cannot read jar " + jar + ": " + e.getMessage(), e);
		}
	}
}
