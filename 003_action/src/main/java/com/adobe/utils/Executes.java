package com.adobe.utils;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Runs a command line through the platform's shell: cmd /c on Windows, sh -c elsewhere.
 */
public class Executes {

	/**
	 * Waiting, returns what the command printed (output and errors together), or the error
	 * message when it could not be run. Not waiting, starts the command with its output discarded
	 * and returns empty text at once.
	 */
	public static String exec(String command, boolean waitFor, InstallerProxy proxy) {
		boolean windows = File.separatorChar == '\\';
		ProcessBuilder pb = windows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
		pb.redirectErrorStream(true);
		try {
			if (!waitFor) {
				pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
				pb.start();
				return "";
			}
			Process process = pb.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(out);
			}
			process.waitFor();
			return out.toString();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			return "Error: " + e.getMessage();
		}
	}
}
