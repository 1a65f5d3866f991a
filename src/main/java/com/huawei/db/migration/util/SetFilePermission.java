package com.huawei.db.migration.util;

import com.huawei.db.migration.exception.FileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the tool's files and folders with restricted permissions, and restricts the config and
 * log folders to their owner.
 */
public class SetFilePermission {

	private static final Logger logger = LogManager.getLogger(SetFilePermission.class);

	private static final Set<PosixFilePermission> OWNER_FOLDER = PosixFilePermissions.fromString("rwx------");
	private static final Set<PosixFilePermission> OWNER_FILE = PosixFilePermissions.fromString("rw-------");
	private static final Set<PosixFilePermission> OUTPUT_FOLDER = PosixFilePermissions.fromString("rwxr-x---");
	private static final Set<PosixFilePermission> OUTPUT_FILE = PosixFilePermissions.fromString("rw-r-----");

	/**
	 * Restricts a folder to its owner (700) and the files directly in it to read-write for the
	 * owner (600).
	 *
	 * @param folderPath the folder
	 * @return true when every permission was set; false when the folder is missing or a change failed
	 * @throws FileException when no folder is given
	 */
	public boolean changeFilePermissionInLinux(String folderPath) throws FileException {
		File folder = getExistingFile(folderPath);
		if (folder == null) {
			return false;
		}
		try {
			Files.setPosixFilePermissions(folder.toPath(), folder.isDirectory() ? OWNER_FOLDER : OWNER_FILE);
			File[] files = folder.listFiles(File::isFile);
			if (files != null) {
				for (File file : files) {
					Files.setPosixFilePermissions(file.toPath(), OWNER_FILE);
				}
			}
			return true;
		} catch (IOException | UnsupportedOperationException e) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Failed to change permission of " + folderPath);
			return false;
		}
	}

	/**
	 * Restricts a folder and the files directly in it to their owner, through the File setters.
	 *
	 * @param folderPath the folder
	 * @return true when every permission was set; false when the folder is missing or a change failed
	 * @throws FileException when no folder is given
	 */
	public boolean changeFilePermissionInWin(String folderPath) throws FileException {
		File folder = getExistingFile(folderPath);
		if (folder == null) {
			return false;
		}
		boolean isChanged = setOwnerOnlyInWin(folder, folder.isDirectory());
		File[] files = folder.listFiles(File::isFile);
		if (files != null) {
			for (File file : files) {
				isChanged = setOwnerOnlyInWin(file, false) && isChanged;
			}
		}
		return isChanged;
	}

	/**
	 * Creates an empty file readable by the owner's group and writable by the owner only (640).
	 *
	 * @param filePath the file to create
	 * @return true when the file was created; false when it already exists or cannot be created
	 */
	public boolean createFileWithPermissionInLinux(String filePath) {
		try {
			Path path = Files.createFile(Paths.get(filePath));
			Files.setPosixFilePermissions(path, OUTPUT_FILE);
			return true;
		} catch (FileAlreadyExistsException e) {
			return false;
		} catch (IOException | UnsupportedOperationException e) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Failed to create file " + filePath);
			return false;
		}
	}

	/**
	 * Creates an empty file writable by the owner only, through the File setters.
	 *
	 * @param filePath the file to create
	 * @return true when the file was created; false when it already exists or cannot be created
	 */
	public boolean createFileWithPermissionInWin(String filePath) {
		File file = new File(filePath);
		try {
			if (!file.createNewFile()) {
				return false;
			}
			setOwnerOnlyInWin(file, false);
			return true;
		} catch (IOException e) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Failed to create file " + filePath);
			return false;
		}
	}

	/**
	 * Creates a folder open to the owner and readable by the owner's group (750).
	 *
	 * @param folderPath the folder to create
	 * @param createParents true to create missing parent folders too; false needs the parent to exist
	 * @return true when the folder was created; false when it already exists or cannot be created
	 */
	public boolean createFolderWithPermissionInLinux(String folderPath, boolean createParents) {
		Path path = Paths.get(folderPath);
		if (Files.exists(path)) {
			return false;
		}
		try {
			if (createParents) {
				Files.createDirectories(path);
			} else {
				Files.createDirectory(path);
			}
			Files.setPosixFilePermissions(path, OUTPUT_FOLDER);
			return true;
		} catch (FileAlreadyExistsException e) {
			return false;
		} catch (IOException | UnsupportedOperationException e) {
			logger.error(ErrorLoggerUtility.getExceptionDetails(e) + " Failed to create folder " + folderPath);
			return false;
		}
	}

	/**
	 * Creates a folder open to its owner only, through the File setters.
	 *
	 * @param folderPath the folder to create
	 * @param createParents true to create missing parent folders too; false needs the parent to exist
	 * @return true when the folder was created; false when it already exists or cannot be created
	 */
	public boolean createFolderWithPermissionInWin(String folderPath, boolean createParents) {
		File folder = new File(folderPath);
		boolean isCreated = createParents ? folder.mkdirs() : folder.mkdir();
		if (isCreated) {
			setOwnerOnlyInWin(folder, true);
		}
		return isCreated;
	}

	private static File getExistingFile(String filePath) throws FileException {
		if (filePath == null || filePath.trim().isEmpty()) {
			throw new FileException("No folder given to change permissions on.");
		}
		File file = new File(filePath);
		return file.exists() ? file : null;
	}

	/**
	 * Takes every access from others where the file system allows it, then gives read and write
	 * (and execute for a folder) to the owner; true when the owner's rights were set.
	 */
	private static boolean setOwnerOnlyInWin(File file, boolean isFolder) {
		file.setReadable(false, false);
		file.setWritable(false, false);
		file.setExecutable(false, false);
		boolean isSet = file.setReadable(true, true) && file.setWritable(true, true);
		return isFolder ? file.setExecutable(true, true) && isSet : isSet;
	}
}
