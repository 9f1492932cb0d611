/*
 * Tests IOTools with a temporary folder and in-memory streams. Each call gets a callback that
 * answers whether the process has been stopped.
 */
package eu.obsavo.spark;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The downloads of HdfsReadOperator: a whole file lands on disk, a stopped process cuts the copy short. */
class IOToolsTest {

	@TempDir
	Path dir;

	@Test
	void writesTheWholeStreamIntoANewFolderReplacingTheFile() throws Exception {
		// Only the last byte is non-zero, so a copy that drops the tail fails the comparison.
		byte[] content = new byte[200_000];
		content[199_999] = 7;
		Path folder = dir.resolve("downloads");
		Path file = folder.resolve("a.csv_1_downloading");
		Files.createDirectories(folder);
		// The existing file is longer than the new content. The exact comparison below shows it is
		// replaced, with no stale bytes left past 200,000.
		Files.write(file, new byte[300_000]);

		// The stop check always answers false, so the copy runs to the end.
		IOTools.forceWriteFile(new ByteArrayInputStream(content), folder, file, () -> false);

		assertArrayEquals(content, Files.readAllBytes(file));
	}

	@Test
	void stopsCopyingOnceTheProcessIsStopped() {
		AtomicInteger asked = new AtomicInteger();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		assertThrows(InterruptedIOException.class,
				() -> IOTools.copyStreamSynchronously(new ByteArrayInputStream(new byte[1_000_000]), out, () -> asked.incrementAndGet() > 2));
		// Part of the data may already be written; the message reports how much.
		assertTrue(out.size() < 1_000_000, out.size() + " bytes copied");
	}
}
