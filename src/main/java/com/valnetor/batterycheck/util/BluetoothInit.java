/*
 * Checks the Bluetooth-related runtime permissions for the running Android version and requests
 * only those not yet granted, with request code 1.
 */
package com.valnetor.batterycheck.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * The app's Bluetooth set-up, run before the adapter is used: asks for the runtime permissions
 * that discovery and connecting need and that are not granted yet.
 */
public class BluetoothInit {

	public void init(Activity activity) {
		String[] needed;
		if (Build.VERSION.SDK_INT >= 31) {
			needed = new String[] { Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT };
		} else if (Build.VERSION.SDK_INT >= 23) {
			needed = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		} else {
			// Before API 23 permissions are granted at install, so there is nothing to ask.
			return;
		}
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : needed) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			// The request is asynchronous: init returns before the user answers, and the answer
			// arrives in the activity's permission callback with code 1.
			activity.requestPermissions(missing.toArray(new String[0]), 1);
		}
	}
}
