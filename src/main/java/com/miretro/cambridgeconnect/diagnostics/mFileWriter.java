/*
 * Does all of its work in the constructor. It writes each map entry as a key line, a value line
 * and an empty line, in UTF-8, to queueFolder.txt in the Desktop folder under user.home, following
 * the map's iteration order. If an IOException is thrown, it prints the entries to standard output
 * instead.
 */
package com.miretro.cambridgeconnect.diagnostics;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

public class mFileWriter {

	private static final String DESKTOP_PATH = System.getProperty("user.home") + "/Desktop/";

	public mFileWriter(Map<String, String> queueInformation) {

		BufferedWriter writer = null;
		try {
			// FileOutputStream replaces any existing file of that name.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(DESKTOP_PATH + "queueFolder.txt"), "utf-8"));
			for (Map.Entry<String, String> entry : queueInformation.entrySet()) {
				writer.write(entry.getKey());
				writer.newLine();
				writer.write(entry.getValue());
				writer.newLine();
				writer.newLine();
			}
		} catch (IOException ex) {
			System.out.println(ex);
			for (Map.Entry<String, String> entry : queueInformation.entrySet()) {
				System.out.println(entry.getKey());
				System.out.println("");
				System.out.println(entry.getValue());
				System.out.println("");
				System.out.println("");
			}
		} finally {
			try {
				// writer is still null when the file could not be opened, and the broad catch
				// absorbs that as well as any failure to close.
				writer.close();
			} catch (Exception ex) {
			}
		}
	}
}
