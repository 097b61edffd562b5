package com.adobe.utils;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CopyUtils {

	/**
	 * Copies one file, replacing the target and keeping the file's attributes.
	 */
	public static void copyFile(String from, String to, InstallerProxy proxy) {
		try {
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		} catch (IOException e) {
			System.err.println("Error: " + e.getMessage());
		}
	}
}
