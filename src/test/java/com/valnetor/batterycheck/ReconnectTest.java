/*
 * Robolectric tests of how the tabs gain and lose the link to a saved monitor. Polling reconnects
 * when a battery is saved, and a search that finds the previous address reconnects too. When the
 * monitor stops sensing a battery or leaves range, HOME is reset and polling reconnects. Bluetooth
 * state broadcasts either start polling or return to HOME, and back disconnects.
 * startWithSavedBattery stores the battery before the tabs start, which the polling tests depend
 * on.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.valnetor.batterycheck.util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest extends MonitorRun {

	/**
	 * The battery is saved before the tabs start, so the polling that begins with them has a
	 * monitor to reconnect to; SetupTest reuses this start.
	 */
	static BatteryCheck startWithSavedBattery() {
		AppHost.saveBattery(org.robolectric.RuntimeEnvironment.getApplication());
		return AppHost.startTabs();
	}

	@Test
	public void pollingReconnectsToTheSavedMonitorAndStreams() throws Exception {
		BatteryCheck main = startWithSavedBattery();
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
		HomeScreen home = AppHost.awaitHomeStatus(main);
		assertEquals("GetSystemInfo", monitor.methods().get(0));
		// Reconnecting records the monitor's address as the previous device, which the search test
		// below relies on.
		assertEquals(BatteryMonitorStandIn.ADDRESS, AppState.previousDeviceAddress);
	}

	@Test
	public void pollingLeavesTheLinkAloneOnSetupAndWithoutASavedMonitor() throws Exception {
		BatteryCheck main = AppHost.startTabs();
		// Real time passes so a polling round can run; with no battery saved, nothing is sent to
		// the monitor.
		Thread.sleep(1500);
		AppHost.idle();
		assertTrue(monitor.methods().isEmpty());

		AppHost.saveBattery(main);
		// With SET-UP as the current tab, polling that is started again sends nothing, even with a
		// battery saved.
		AppHost.tab(main, 1);
		main.startPolling();
		Thread.sleep(1500);
		AppHost.idle();
		assertTrue(monitor.methods().isEmpty());
		assertFalse(main.isStreaming());
	}

	@Test
	public void aSearchThatFindsTheSavedMonitorReconnects() throws Exception {
		BatteryCheck main = startWithSavedBattery();
		main.stopPolling();
		// Polling is stopped, so only the search can reconnect, and it does so because the found
		// device matches this previous address.
		AppState.previousDeviceAddress = BatteryMonitorStandIn.ADDRESS;
		monitor.appearInSearch(main);
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
		assertEquals("Searching...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLostMonitorResetsTheScreensAndPollingReconnects() throws Exception {
		BatteryCheck main = startWithSavedBattery();
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
		HomeScreen home = AppHost.awaitHomeStatus(main);

		monitor.setBatterySensed(false);
		AppHost.await("the loss", 15000, () -> !main.isStreaming());
		assertEquals("BatteryCheck device lost...", ShadowToast.getTextOfLatestToast());
		assertEquals("", home.logoButton.getText().toString());
		assertEquals(R.drawable.bluetooth_inactive, LiveStatusTest.resId(home.connectionStatusIcon));

		monitor.setBatterySensed(true);
		// The request count is taken first, so the wait needs new requests, and the first new one
		// is checked to be GetSystemInfo, as at any fresh connection.
		int requestsBefore = monitor.methods().size();
		AppHost.await("the next reconnect", 15000, () -> main.isStreaming()
				&& monitor.methods().size() > requestsBefore);
		assertEquals("GetSystemInfo", monitor.methods().get(requestsBefore));
	}

	@Test
	public void aMonitorOutOfRangeLeavesARequestUnansweredIsLostAndReconnectsBackInRange() throws Exception {
		BatteryCheck main = startWithSavedBattery();
		HomeScreen home = AppHost.awaitHomeStatus(main);

		monitor.setInRange(false);
		AppHost.await("the loss", 15000,
				() -> "BatteryCheck device lost...".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(main.isStreaming());
		assertEquals("", home.logoButton.getText().toString());

		monitor.setInRange(true);
		AppHost.awaitHomeStatus(main);
	}

	@Test
	public void bluetoothOnStartsPollingAndOffReturnsToHome() throws Exception {
		BatteryCheck main = startWithSavedBattery();
		main.stopPolling();
		AppHost.tab(main, 2);
		// Bluetooth turning off while another tab is shown toasts and switches back to HOME.
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		AppHost.idle();
		assertEquals("Bluetooth turned off...", ShadowToast.getTextOfLatestToast());
		assertEquals("tabHOME", main.getLocalActivityManager().getCurrentId());

		// Polling was stopped above, so streaming again shows that Bluetooth turning on restarts
		// polling.
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		AppHost.idle();
		assertEquals("Bluetooth turned on...", ShadowToast.getTextOfLatestToast());
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
	}

	@Test
	public void backDisconnectsAndFinishes() throws Exception {
		BatteryCheck main = startWithSavedBattery();
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertNull(main.connection);
		AppHost.await("the link to drop", 15000, () -> !monitor.isLinked());
	}
}
