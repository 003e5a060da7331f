package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valnetor.batterycheck.database.BatteryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends MonitorRun {

	/** Taps HOME's battery and returns the search screen it opened. */
	static NewConnScreen openSearch(BatteryCheck main) {
		HomeScreen home = AppHost.tab(main, 0);
		home.onBatteryClick(home.batteryFrame);
		AppHost.cover();
		// Starting an activity for a result is only recorded here, not run, so the check confirms
		// HOME asked for NewConnScreen, and the screen is then built from that same intent to act
		// on it.
		ShadowActivity.IntentForResult started = shadowOf((android.app.Activity) main).getNextStartedActivityForResult();
		assertEquals(NewConnScreen.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(NewConnScreen.class, started.intent).setup().get();
	}

	/** Pairs with the monitor from HOME as a user does; returns once the tab streams. */
	static void pair(BatteryCheck main, BatteryMonitorStandIn monitor) throws Exception {
		NewConnScreen search = openSearch(main);
		monitor.appearInSearch(search);
		AppHost.idle();
		ListView list = (ListView) search.findViewById(R.id.batteryList);
		// Clicking the only row selects the device, which is what enables the connect button in
		// the test below.
		list.performItemClick(null, 0, 0);
		search.onConnectClick(search.connectButton);
		// Connecting and saving complete some time after the click, so closing is awaited rather
		// than checked at once.
		AppHost.await("the search screen to close", 15000, () -> search.isFinishing());
		// The result code the search screen finished with is handed back under a search-screen
		// intent, so the tabs react as they would to a real return.
		AppHost.uncover(new Intent(main, NewConnScreen.class), shadowOf(search).getResultCode());
		AppHost.await("streaming", 15000, () -> main.isStreaming());
	}

	@Test
	public void pairingFromHomeSavesTheMonitorAndStartsStreaming() throws Exception {
		BatteryCheck main = AppHost.startTabs();
		NewConnScreen search = openSearch(main);
		monitor.appearInSearch(search);
		AppHost.idle();
		assertEquals(1, search.adapter.getCount());
		assertEquals(BatteryMonitorStandIn.NAME, search.adapter.getDevice(0).getName());
		assertFalse(search.connectButton.isEnabled());

		ListView list = (ListView) search.findViewById(R.id.batteryList);
		list.performItemClick(null, 0, 0);
		assertTrue(search.adapter.getDevice(0).isEnabled());
		assertTrue(search.connectButton.isEnabled());

		search.onConnectClick(search.connectButton);
		AppHost.await("the search screen to close", 15000, () -> search.isFinishing());
		// A successful pairing finishes with result code 1, and the same code is fed back to the
		// tabs further down.
		assertEquals(1, shadowOf(search).getResultCode());
		BatteryDatabase db = new BatteryDatabase(main);
		assertEquals(BatteryMonitorStandIn.ADDRESS, db.getActiveMac());
		assertEquals(BatteryMonitorStandIn.NAME, db.getDeviceName(BatteryMonitorStandIn.ADDRESS));
		assertEquals(monitor.serialId, main.getSharedPreferences("com.valnetor.batterycheck", 0)
				.getString("serial_id", ""));

		AppHost.uncover(new Intent(main, NewConnScreen.class), 1);
		// Waiting for GetStatus means the opening requests have all been sent, so the first three
		// can be checked in order: system info twice, then the config.
		AppHost.await("the first status", 15000, () -> monitor.methods().contains("GetStatus"));
		assertTrue(main.isStreaming());
		assertEquals(Arrays.asList("GetSystemInfo", "GetSystemInfo", "GetConfig"),
				monitor.methods().subList(0, 3));
	}

	@Test
	public void withBluetoothOffYesTurnsItOnAndOpensTheSearchAndNoCloses() {
		BatteryCheck main = AppHost.startTabs();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is switched off before the tap, so HOME asks to turn it on instead of opening
		// the search.
		shadowOf(adapter).setEnabled(false);
		HomeScreen home = AppHost.tab(main, 0);

		home.onBatteryClick(home.batteryFrame);
		// The negative button only closes the dialog, leaving Bluetooth off and starting no
		// search.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(adapter.isEnabled());

		home.onBatteryClick(home.batteryFrame);
		// The positive button turns Bluetooth on and then opens the search screen for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(adapter.isEnabled());
		assertEquals(NewConnScreen.class.getName(),
				shadowOf((android.app.Activity) main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void searchListsOnlyMonitorsNamingUnnamedOnesByAddressAndSaysWhenNoneFound() {
		BatteryCheck main = AppHost.startTabs();
		NewConnScreen search = openSearch(main);
		// A discovery that ends with nothing listed makes the screen toast that no device was
		// found.
		search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AppHost.idle();
		assertEquals("No BatteryCheck device found. Please try again...", ShadowToast.getTextOfLatestToast());

		android.bluetooth.BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// Neither device has a name and both get the same class, so only their addresses separate
		// the one the list keeps from the one it drops.
		shadowOf(other).setBluetoothClass(new android.bluetooth.BluetoothClass(0x240704));
		android.bluetooth.BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:06:66:00:00:02");
		shadowOf(unnamed).setBluetoothClass(new android.bluetooth.BluetoothClass(0x240704));
		for (android.bluetooth.BluetoothDevice device : new android.bluetooth.BluetoothDevice[] { other, unnamed }) {
			search.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
					.putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
		}
		AppHost.idle();
		assertEquals(1, search.adapter.getCount());
		// A device without a name is listed under its address.
		assertEquals("00:06:66:00:00:02", search.adapter.getDevice(0).getName());

		// Rescanning empties the list and starts discovery again.
		search.onReScanClick(null);
		assertEquals(0, search.adapter.getCount());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}
}
