package eu.obsavo.spark;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

/**
 * Stream copies for downloads that a stopped process or an interrupted thread must be able to cut
 * short.
 */
public final class IOTools {

	private static final int BUFFER_SIZE = 64 * 1024;

	private IOTools() {
	}

	/**
	 * Copies the whole stream in the calling thread. Before every block it asks whether the copy is
	 * to stop, or the thread was interrupted, and then ends with an InterruptedIOException.
	 */
	public static void copyStreamSynchronously(InputStream in, OutputStream out, BooleanSupplier stopped) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while (true) {
			if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException("Copying was stopped.");
			}
			read = in.read(buffer);
			if (read < 0) {
				break;
			}
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	/**
	 * Writes the stream into the file in the folder (creating the folder, replacing the file) and
	 * forces the content to the disk before returning.
	 */
	public static void forceWriteFile(InputStream in, Path folder, Path file, BooleanSupplier stopped) throws IOException {
		Files.createDirectories(folder);
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				StandardOpenOption.TRUNCATE_EXISTING)) {
			copyStreamSynchronously(in, Channels.newOutputStream(channel), stopped);
			channel.force(true);
		}
	}
}
