/*
 * Appends timestamped lines to a per-day text log in a BatteryCheck folder on external storage.
 * The constructor picks today's file from the date, creates the folder and file, writes a device
 * and version header into a new file, and deletes the other .txt and .zip files in that folder.
 * log prefixes each message with the local time and opens, appends and closes the file on every
 * call. The file name is fixed at construction, so one instance keeps writing to the same day's
 * file after midnight.
 */
package com.valnetor.batterycheck.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.valnetor.batterycheck.BatteryCheckApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileLogger {
	private static final String TAG = FileLogger.class.getName();
	File logFile;

	public FileLogger() {

		String filename;
		String log_folder;

		Date currentDate = new Date(); // Find today's date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// yyyyMMdd gives eight digits, year first, so each day gets its own file name and the
		// names sort by date.
		String dateToStr = sdf.format(currentDate); // Date converted to String

		log_folder = Environment.getExternalStorageDirectory().getPath() + "/BatteryCheck";
		filename = log_folder + "/Log_" + dateToStr + ".txt";

		try {

			File f = new File(log_folder);
			// If the folder cannot be made, createNewFile below throws and the catch only logs,
			// leaving logFile pointing at a file that does not exist.
			f.mkdirs(); // Creates the folder if it doesn't exist

			logFile = new File(filename);
			// The header goes only into a new file, so building another logger on the same day
			// doesn't repeat it.
			if (!logFile.exists()) {
				logFile.createNewFile(); // Create file if doesn't exist
				writeHeader();
			}

			// Delete .txt and .zip files other than today's log
			f = new File(log_folder + "/");
			// The name test ignores case, so today's log is kept whatever its case; files with
			// other extensions are never touched.
			for (File lf : f.listFiles()) {
				// Skip today's log file
				if (!(lf.getName().compareToIgnoreCase("Log_" + dateToStr + ".txt") == 0)) {
					// Only .txt and .zip files are deleted
					if (lf.getName().endsWith(".txt"))
						lf.delete();
					else if (lf.getName().endsWith(".zip"))
						lf.delete();
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "Error while creating file" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only if every write and close succeeds; if the package lookup fails, the
	 * version name is written as an empty string.
	 */
	private boolean writeHeader() {

		boolean result = false;

		// Build the details
		Context context = BatteryCheckApplication.getContext();
		String versionName = "";
		
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionString = android.os.Build.VERSION.RELEASE;

		try {
			// true opens in append mode, so the header is added after anything already in the
			// file.
			FileOutputStream fos = new FileOutputStream(logFile, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.append("============\n");
			osw.append("BATTERYCHECK " + " Log File\n");
			osw.append("App Version: " + versionName + "\n");
			osw.append("OS Version : " + versionString + "\n\n");

			osw.append("Manufacturer: " + Build.MANUFACTURER + "\n");
			osw.append("Product     : " + Build.PRODUCT + "\n");
			osw.append("Model       : " + Build.MODEL + "\n");
			osw.append("Serial      : " + Build.SERIAL + "\n");

			osw.append("============\n\n");
			osw.close();
			fos.close();
			result = true;

		} catch (IOException e) {
			Log.d(TAG, "Error while writing to file" + e.getMessage());
			e.printStackTrace();
		}

		return result;

	}

	public boolean log(String message) {

		boolean result = false;

		Calendar c1 = Calendar.getInstance(); // today
		int yy = c1.get(Calendar.YEAR);
		int mm = c1.get(Calendar.MONTH);
		int dd = c1.get(Calendar.DAY_OF_MONTH);
		int hh = c1.get(Calendar.HOUR_OF_DAY);
		int mn = c1.get(Calendar.MINUTE);
		int ss = c1.get(Calendar.SECOND);
		int ms = c1.get(Calendar.MILLISECOND);
		// Calendar.MONTH counts January as 0, hence mm + 1. At 9:05:03 and 7 ms the time part
		// reads "09:05:03.007", and the trailing space separates it from the message.
		String ds = String.format("%d-%02d-%02d %02d:%02d:%02d.%03d ", yy, mm + 1, dd, hh, mn, ss, ms);

		// Append output stream
		try {
			// Recreates the file with its header if it vanished after construction, for example
			// when a FileLogger built on a later day deleted it as an old log.
			if (!logFile.exists()) {
				logFile.createNewFile();
				writeHeader();
			}

			FileOutputStream fos = new FileOutputStream(logFile, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			String line = ds + message;

			osw.append(line + "\n");

			osw.close();
			fos.close();
			result = true;

			// Mirrored to logcat only after the line has been written and the file closed.
			Log.d(TAG, "TRACE:" + message);
			Log.d(TAG, "Done writing SD");

		} catch (IOException e) {
			Log.d(TAG, "Error while writing to file" + e.getMessage());
			e.printStackTrace();
		}

		return result;

	}

}
