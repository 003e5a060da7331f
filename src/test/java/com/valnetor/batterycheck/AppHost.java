package com.valnetor.batterycheck;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.TransientObjectStore;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the app's tab activity on the host and waits on its threads. */
final class AppHost {
	private AppHost() {
	}

	/** Bluetooth on, AppState as a fresh process has it, then BatteryCheck created and resumed. */
	static BatteryCheck startTabs() {
		RealTabShadows.prepareHost();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AppState.previousDeviceAddressKey = "";
		AppState.deviceList = new java.util.ArrayList<String>();
		AppState.loggingEnabled = false;
		AppState.setReady(false);
		TransientObjectStore.take(AppState.btServiceAction);
		return Robolectric.buildActivity(BatteryCheck.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(BatteryCheck main, int index) {
		main.selectTab(index);
		idle();
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, failing after the timeout. */
	static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
