/*
 * Writes the listed files into one zip archive at outputPath, each stored under its file name
 * alone, so folders are flattened. Any failure, including two inputs with the same file name,
 * deletes the partly written archive.
 */
package com.valnetor.batterycheck.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipper {

	private String[] filePaths;
	private String outputPath;

	public FileZipper(String[] filePaths, String outputPath) {
		this.filePaths = filePaths;
		this.outputPath = outputPath;
	}

	public void compress() {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(outputPath);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[2048];

			for (int i = 0; i < filePaths.length; i++) {
				Log.v("Compress", "Adding: " + filePaths[i]);
				FileInputStream fi = new FileInputStream(filePaths[i]);
				origin = new BufferedInputStream(fi, 2048);

				// For ".../logs/Log_a.txt" the entry is "Log_a.txt"; a path without a slash gives
				// -1 + 1 = 0 and keeps the whole string.
				ZipEntry entry = new ZipEntry(filePaths[i].substring(filePaths[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				// read returns up to 2048 bytes, or -1 at end of file, and only the count actually
				// read is written.
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();

			}

			// Closing writes the zip's central directory. On an error the unfinished zip is removed,
			// so the caller finds no file.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			new File(outputPath).delete();
		}

	}
}
