/*
 * Drives the BatteryCheck tab activity through one static ActivityController shared by the
 * helpers, and runs the main looper so the app's handlers and posted work run under the test's
 * control.
 */
package com.valnetor.batterycheck;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valnetor.batterycheck.database.BatteryDatabase;

import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.TransientObjectStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
		// AppState is static and outlives each test in the same process, so it is reset before
		// every start.
		AppState.previousDeviceAddress = "";
		AppState.alarmSettings = new java.util.ArrayList<String>();
		AppState.connectionCancelled = false;
		AppState.setReady(false);
		// Takes any service object left in the store by an earlier test, so the new activity
		// starts without one.
		TransientObjectStore.take(AppState.btServiceAction);
		// setup() takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(BatteryCheck.class).setup();
		return controller.get();
	}

	private static ActivityController<BatteryCheck> controller;

	/** Stops the tab activity (its polling and link) and takes the monitor out of the run. */
	static void shutDown() {
		if (controller != null) {
			// Polling and the link are stopped before the lifecycle calls so their threads do not
			// outlive the test.
			controller.get().stopPolling();
			controller.get().disconnect();
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished by the test
			}
			controller = null;
		}
		BatteryMonitorStandIn.uninstall();
	}

	/** Waits until HOME shows the stand-in monitor's state of charge, 87%, and returns HOME. */
	static HomeScreen awaitHomeStatus(BatteryCheck main) throws Exception {
		HomeScreen home = (HomeScreen) main.getLocalActivityManager().getCurrentActivity();
		await("HOME's state of charge", 15000, () -> "87%".equals(home.logoButton.getText().toString()));
		return home;
	}

	/** A full screen the tabs started covers them: they pause and stop, as on a device. */
	static void cover() {
		controller.pause().stop();
	}

	/** The covering screen finished: the tabs restart, get its result and resume, as on a device. */
	static void uncover(Intent request, int resultCode) {
		// Only restart here; returnResult delivers the result first and then resumes, the order a
		// device uses.
		controller.restart();
		returnResult(request, resultCode, null);
	}

	/** The covering screen finished with no result for the tabs: they restart and resume. */
	static void uncover() {
		controller.restart().resume();
		idle();
	}

	/** A dialog-like screen (the ringtone picker) only pauses the tabs. */
	static void pause() {
		controller.pause();
	}

	/** Delivers the started screen's result to the tab that asked, then resumes the tabs. */
	static void returnResult(Intent request, int resultCode, Intent data) {
		RealTabShadows.deliverResult(controller.get(), request, resultCode, data);
		controller.resume();
		idle();
	}

	/** A battery saved as the active one, as pairing leaves it. */
	static void saveBattery(Context context) {
		new BatteryDatabase(context).insertDevice(BatteryMonitorStandIn.ADDRESS, 0,
				BatteryMonitorStandIn.NAME, 0, 1);
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(BatteryCheck main, int index) {
		// Idling after the switch lets the tab activity be created before it is read.
		main.selectTab(index);
		idle();
		return (T) main.getLocalActivityManager().getCurrentActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds or the timeout. */
	static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		// Bounded in wall-clock time rather than looper time, because the app's Bluetooth threads
		// run on real time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass advances the looper clock 20 ms and then sleeps 20 ms of real time, so
			// both clocks move together; a 15000 ms timeout allows a few hundred passes.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here on timeout.
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
