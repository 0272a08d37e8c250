/*
 * Stand-in for the hosting server's API, which is not available here: only the members this
 * project calls or overrides.
 */
package com.sap.core.jpaas.security.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the users and groups files.
 */
public class FileUtils {

	/**
	 * @return the whole file as UTF-8 text
	 */
	public static String readFile(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Replaces the contents of the file with the given text in UTF-8.
	 */
	public static void writeFile(File file, String contents) {
		try {
			Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Creates the missing parent folders and an empty file, if there is none.
	 *
	 * @return the file at the given path
	 */
	public static File getOrCreateJsonFile(String path) throws IOException {
		File file = new File(path);
		Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
		file.createNewFile();
		return file;
	}
}
