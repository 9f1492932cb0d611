package eu.obsavo.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Building jars from the classes of other jars. */
public final class JarUtils {

	private JarUtils() {
	}

	/** The zip (jar) file as a file system to write into; created if missing. */
	public static FileSystem getZipFileSystem(File zipFile) throws IOException {
		URI uri = URI.create("jar:" + zipFile.toURI());
		return FileSystems.newFileSystem(uri, Collections.singletonMap("create", "true"));
	}

	/** Copies the class files of a jar into the zip file system, at the same paths. */
	public static void putClassesFromJarToZip(FileSystem zipFileSystem, File jar) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
					continue;
				}
				Path target = zipFileSystem.getPath("/" + entry.getName());
				if (target.getParent() != null) {
					Files.createDirectories(target.getParent());
				}
				try (InputStream in = jarFile.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
