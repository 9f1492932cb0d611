package eu.obsavo;

import com.solrevex.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Single enum constant, so the directory is created once per JVM, when the class is first
 * initialised. An IOException there becomes a RuntimeException, which fails that initialisation.
 */
public enum TempDir {

	INSTANCE;

	protected static final String DELETE_INSTRUCTION_FILE_SUFFIX = "DODELETE";
	protected static final String BASE_PREFIX = "obsavo_";
	private final String tempDirPrefix;
	private final Path tempDirPath;
	private final Optional<ScheduledExecutorService> scheduler;

	TempDir() {
		Random random = new Random();
		// nextInt(90000) + 10000 always gives five digits, so the prefix looks like
		// "obsavo_a12345_" ("b" on server). It starts with BASE_PREFIX so later leftover scans
		// match it.
		tempDirPrefix = BASE_PREFIX + (ObsavoTools.isRunningOnServer() ? "b" : "a") + (random.nextInt(90000) + 10000) + "_";

		try {
			// throws IOException
			this.tempDirPath = Files.createTempDirectory(tempDirPrefix);
			// deleteOnExit only removes an empty directory, so a non-empty one is handled by the
			// marker file written in the shutdown hook.
			this.tempDirPath.toFile().deleteOnExit();
			LogService.getRoot().info(String.format("Obsavo temp dir is %s", tempDirPath));
		} catch (IOException e) {
			LogService.getRoot().log(Level.FINE, String.format("Error setting up temp directory %s", tempDirPrefix), e);
			throw new RuntimeException("Error creating Obsavo temp directory", e);
		}
		// The updater runs only for a positive delay. Zero or less disables it.
		if (ObsavoSystemProperties.ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES > 0) {
			scheduler = Optional.of(setupUpdaterService());
		} else {
			scheduler = Optional.empty();

		}

		// The hook is registered before the cleanup scan. The fresh directory is never older than
		// a day, and it has no marker yet, so the scan leaves it alone.
		registerCreateDeleteInstructionHook();
		cleanUpLeftovers();
	}

	private void registerCreateDeleteInstructionHook() {
		Runtime.getRuntime().addShutdownHook(new Thread(tempDirPath.getFileName() + "-cleanup-hook") {
			@Override
			public void run() {
				createDeleteInstructionFile();
			}
		});
	}

	private void createDeleteInstructionFile() {
		Path fileName = tempDirPath.getFileName();
		Path parentPath = tempDirPath.getParent();
		// The marker is a sibling of the directory, named after it plus the suffix, e.g.
		// obsavo_a12345_678DODELETE next to obsavo_a12345_678.
		Path deleteInstructionFilePath = parentPath.resolve(fileName + DELETE_INSTRUCTION_FILE_SUFFIX);
		try {
			deleteInstructionFilePath.toFile().createNewFile();
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING,
					"Error while creating " + DELETE_INSTRUCTION_FILE_SUFFIX + " file for folder " + tempDirPath
							+ ". This can cause problems with the later cleanup of this folder.",
					e);
		}
	}

	/*
	 * Look for directories marked for deletion previously and delete them.
	 *
	 * 1. Find all the DODELETE files
	 * 2. Remove the "DODELETE" suffix, resulting in an absolute path for the folder to delete.
	 * 3. Try to delete the folder.
	 * 4. If the folder is gone (deleted now or missing already), remove the marker file.
	 */
	protected void deleteFilesMarkedForDeletionPreviously() throws IOException {
		List<Path> deleteInstructionFiles = findTempFilesByFilter(TempDir::isObsavoMarkForDeletionFile);

		for (Path instructionFile : deleteInstructionFiles) {
			// Removing the suffix gives the sibling directory's path back.
			Path directoryMarkedForDeletion = Paths.get(instructionFile.toString().replace(DELETE_INSTRUCTION_FILE_SUFFIX, ""));
			boolean directoryExists = Files.exists(directoryMarkedForDeletion);

			boolean managedToDeleteDirectory = true;
			if (directoryExists) {
				try {
					FileUtils.deleteDirectory(directoryMarkedForDeletion.toFile());
				} catch (IOException e) {
					// removing folder failed, yet the delete instruction file was found :(
					LogService.getRoot().log(Level.WARNING,
							"Found directory belonging to delete instruction " + instructionFile + " but could not delete folder. Not deleting delete instruction file.", e);
					managedToDeleteDirectory = false;
				}
			}

			// The marker is kept when deletion failed, so the next start retries. A directory that
			// is already gone still gets its marker removed.
			if (directoryExists && !managedToDeleteDirectory) {
				continue;
			}

			boolean success = instructionFile.toFile().delete();
			if (!success) {
				LogService.getRoot().log(Level.WARNING,
						"Error while deleting " + DELETE_INSTRUCTION_FILE_SUFFIX + " file for folder " + instructionFile
								+ ". This won't cause any problems directly, but might indicate some underlying problems.");
			}
		}
	}

	public Path getPath() {
		return tempDirPath;
	}

	/**
	 * Creates and returns a temporary file in the temporary directory
	 * with the given prefix and an empty postfix. A random part is added to the file name.
	 *
	 * @param prefix prefix of the file name, must not be null or empty
	 * @return the created file
	 * @throws IOException if the prefix is null or empty or the file cannot be created
	 */
	public File createTempFile(String prefix) throws IOException {
		return this.createTempFile(prefix, "");
	}

	public File createTempFile(String prefix, String postfix) throws IOException {
		ensureTempDirExists();

		// File.createTempFile also throws IllegalArgumentException for a prefix shorter than three
		// characters.
		if (prefix == null || prefix.isEmpty()) {
			// blocking temp files without prefix because could be problematic without sufficient entropy
			throw new IOException(String.format("Prefix of file to create cannot be null or empty -- '%s' was provided", prefix));
		}
		File tempFile = File.createTempFile(prefix, postfix, INSTANCE.tempDirPath.toFile());
		tempFile.deleteOnExit();
		return tempFile;
	}

	/**
	 * Generate a file name. Creates a prefix + UUID + postfix file name that
	 * doesn't even exist in filesystem. Be careful, this method has no sync/atomic guarantee.
	 *
	 * @param prefix prefix of the file name, null means empty
	 * @param postfix postfix of the file name, null means ".tmp"
	 * @return the absolute path of the file name in the temp directory
	 */
	public static String getUniqueFileName(String prefix, String postfix) {
		if (prefix == null) {
			prefix = "";
		}
		if (postfix == null) {
			postfix = ".tmp";
		}
		Path path;
		// This retries until the name is not on disk, but nothing reserves it. Another caller may
		// create the same path before it is used.
		do {
			UUID uuid = UUID.randomUUID();
			String filename = prefix + uuid + postfix;
			path = Paths.get(INSTANCE.tempDirPath.toString(), filename);
		} while (path.toFile().exists());
		return path.toString();
	}

	public static String getUniqueFileName(String prefix) {
		return getUniqueFileName(prefix, "");
	}

	private ScheduledExecutorService setupUpdaterService() {
		ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor((r) -> {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setName("AccessTimeUpdaterFor_" + tempDirPath);
			// Daemon thread, so the updater never keeps the JVM alive.
			t.setDaemon(true);
			return t;
		});
		// The first touch comes after one delay, then repeats at the same interval.
		executorService.scheduleAtFixedRate(() -> touchTempFiles(), ObsavoSystemProperties.ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES,
				ObsavoSystemProperties.ACCESS_TIME_UPDATE_DELAY_ON_TMP_FILES,
				ObsavoSystemProperties.ACCESS_TIME_UPDATE_DELAY_UNIT_ON_TMP_FILES);
		return executorService;
	}

	private void touchTempFiles() {
		touchTempFiles(FileTime.fromMillis(Instant.now().toEpochMilli()));
	}

	/*
	 * Helps keep temp files alive by updating access and modification times of files and folders.
	 */
	void touchTempFiles(FileTime updateToTime) {
		try {
			if (this.tempDirPath != null) {
				Files.walkFileTree(this.tempDirPath, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(
							Path file,
							BasicFileAttributes attrs) {
						safeTouch(file);
						return FileVisitResult.CONTINUE;
					}

					// post-visit directories
					@Override
					public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
						// Directories are touched after their contents. This includes the root
						// temp directory itself.
						safeTouch(dir);
						return FileVisitResult.CONTINUE;
					}

					private void safeTouch(Path file) {
						try {
							// setTimes takes (modified, access, create), and null leaves an
							// attribute unchanged. Two calls mean one failure does not skip the
							// other.
							Files.getFileAttributeView(file, BasicFileAttributeView.class)
									.setTimes(null, updateToTime, null);
						} catch (Exception ex) {
							LogService.getRoot().log(Level.FINE, String.format(
									"Error with updating access time for file %s to %s",
									file, updateToTime),
									ex);
						}
						try {
							Files.getFileAttributeView(file, BasicFileAttributeView.class)
									.setTimes(updateToTime, null, null);
						} catch (Exception ex) {
							LogService.getRoot().log(Level.FINE, String.format(
									"Error with updating modification time for file %s to %s",
									file, updateToTime),
									ex);
						}
					}
				});
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.FINE, String.format(
					"Error with updating access and modification times for basePath %s", tempDirPath), e);
		}
	}

	protected static boolean isObsavoMarkForDeletionFile(Path path) {
		return isObsavoRootTempFile(path) && path.toString().endsWith(DELETE_INSTRUCTION_FILE_SUFFIX);
	}

	public static boolean isObsavoTempDir(Path path) {
		return isObsavoRootTempFile(path) && Files.isDirectory(path);
	}

	protected static boolean isObsavoRootTempFile(Path path) {
		// A null path or one without a file name, such as a filesystem root, never counts.
		if (path != null) {
			Path fileName = path.getFileName();
			if (fileName != null) {
				return fileName.toString().startsWith(BASE_PREFIX);
			}
		}
		return false;
	}

	void ensureTempDirExists() throws IOException {
		// If the directory vanished after startup, it is recreated under the same name.
		if (this.tempDirPath != null && !Files.exists(this.tempDirPath)) {
			Files.createDirectory(this.tempDirPath);
			this.tempDirPath.toFile().deleteOnExit();
		}
	}

	public void close() {
		// Stop touching before deleting, so the updater does not walk a tree being removed.
		scheduler.ifPresent(ExecutorService::shutdownNow);
		// The shutdown hook stays registered. A marker is still written at exit, and the next
		// start just removes it since the directory is gone.
		recursiveSafeDelete(tempDirPath);
	}

	/*
	 * Remove leftover temp folders of previous instances.
	 */
	void cleanUpLeftovers() {
		try {
			deleteOldTempFoldersOnWindows();
			deleteFilesMarkedForDeletionPreviously();
		} catch (Throwable e) {
			LogService.getRoot().log(Level.FINE, "Error cleaning up/finding temp files", e);
		}
	}

	private void deleteOldTempFoldersOnWindows() throws IOException {
		if (ObsavoTools.isWindows()) {
			// Folders untouched for a day are removed, on Windows only.
			List<Path> filesToCleanup = findOldTempFolders(Instant.now().minus(1, ChronoUnit.DAYS).toEpochMilli());
			if (!filesToCleanup.isEmpty()) {
				LogService.getRoot().log(Level.FINE,
						() -> "Found temporal obsavo files from previous runs to clean up" + filesToCleanup.toString());
				recursiveSafeDelete(filesToCleanup.toArray(new Path[0]));
			}
		}
	}

	protected List<Path> findOldTempFolders(long olderThan) throws IOException {
		return findTempFilesByFilter((dir) -> isDeletableOldTempFolder(dir, olderThan));
	}

	private List<Path> findTempFilesByFilter(DirectoryStream.Filter<? super Path> filter) throws IOException {
		Path parentPath = tempDirPath.getParent();
		if (parentPath == null) {
			throw new IOException("Obsavo temp dir's parent directory not found!");
		}
		// Lists only the immediate entries of the parent directory, not recursively.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(parentPath, filter)) {
			List<Path> fileList = new ArrayList<>();
			directoryStream.forEach(fileList::add);
			return fileList;
		}
	}

	private boolean isDeletableOldTempFolder(Path path, long survivalLimitEpoch) throws IOException {
		return isObsavoTempDir(path) && isFileOlderThanLimit(path, survivalLimitEpoch);
	}

	private boolean isFileOlderThanLimit(Path path, long limitEpoch) throws IOException {
		BasicFileAttributes metaData = Files.getFileAttributeView(path, BasicFileAttributeView.class).readAttributes();
		long fileAccessTime = metaData.lastAccessTime().toMillis();
		long fileModificationTime = metaData.lastModifiedTime().toMillis();
		// if either of access time or modification time is over the threshold, the file is kept
		return Math.max(fileModificationTime, fileAccessTime) < limitEpoch;
	}

	static void recursiveSafeDelete(Path... filesToDelete) {
		for (Path file : filesToDelete) {
			try {
				FileUtils.deleteDirectory(file.toFile());
			} catch (IOException e) {
				LogService.getRoot()
						.fine(String.format("Error deleting temp file %s - %s (Will be removed at next application start).", file, e.getMessage()));
			}
		}
	}

}
