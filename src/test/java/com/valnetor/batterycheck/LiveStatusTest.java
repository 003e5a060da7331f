/*
 * Robolectric tests of how live and stored status reach the screens: HOME and the dashboard after
 * pairing, the dashboard's bar colours, units and gauges, its offline view from the last stored
 * record, and the first-status walk through the monitor's firmware log. Values the monitor reports
 * in tenths, such as state of charge 450, show as whole percent, 45.
 */
package com.valnetor.batterycheck;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.valnetor.batterycheck.controls.BCVoltageGauge;
import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.model.BatteryStatus;
import com.valnetor.batterycheck.util.AppPreferences;
import com.valnetor.batterycheck.util.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest extends MonitorRun {

	static int resId(View view) {
		// Reads the resource id the view's background drawable was inflated from, so tests can
		// compare it with R.drawable values.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void statusRepliesUpdateHomeAndDashboardAndAreStored() throws Exception {
		BatteryCheck main = AppHost.startTabs();
		PairingTest.pair(main, monitor);
		HomeScreen home = AppHost.awaitHomeStatus(main);
		assertEquals(View.VISIBLE, home.logoButton.getVisibility());
		assertEquals(R.drawable.bottom_rounded_shape_green, resId(home.batteryFrame));

		// Set while HOME is shown; the dashboard picks up the new value from later status replies.
		monitor.setStatus("BatteryStateOfCharge", 450);
		DashboardScreen dashboard = AppHost.tab(main, 3);
		AppHost.await("the dashboard", 15000, () -> dashboard.chargeBar.getProgress() == 45);
		assertEquals("House", dashboard.batteryTitle.getText().toString());
		assertEquals(12.6f, dashboard.voltageGauge.getValue(), 0.01f);
		assertEquals(-2.5f, dashboard.currentGauge.getValue(), 0.01f);
		assertEquals(95, dashboard.healthBar.getProgress());
		assertEquals("1h 3m", dashboard.timeRemaining.getText().toString());
		assertEquals("25 \u2103", dashboard.temperature.getText().toString());
		assertEquals("Discharging", dashboard.batteryStatus.getText().toString());
		assertEquals(R.drawable.bluetooth_active, resId(dashboard.connectionStatus));

		BatteryStatus stored = new BatteryDatabase(main).getLastRecord(BatteryMonitorStandIn.ADDRESS);
		// The stored record keeps the raw value, 450, not the 45 shown.
		assertEquals(450, stored.getBatteryStateOfCharge());
	}

	@Test
	public void dashboardColoursBarsByThresholdAndShowsTheSetTemperatureUnit() {
		BatteryCheck main = AppHost.startTabs();
		AppHost.saveBattery(main);
		DashboardScreen dashboard = AppHost.tab(main, 3);
		BatteryStatus status = new BatteryStatus();
		status.setChargeDischargeStatus("Charging");
		status.setBatteryTemperature(250);
		// Each case is SOC, health, expected charge-bar drawable and expected health-bar drawable.
		// They pin the boundaries: SOC 200 is red and 210 yellow, 500 yellow and 510 green; health
		// 250 is red and 260 yellow.
		int[][] cases = { { 200, 250, R.drawable.custom_progress_red_drawable, R.drawable.custom_progress_red_drawable },
				{ 210, 260, R.drawable.custom_progress_yellow_drawable, R.drawable.custom_progress_yellow_drawable },
				{ 510, 510, R.drawable.custom_progress_green_drawable, R.drawable.custom_progress_green_drawable },
				{ 500, 500, R.drawable.custom_progress_yellow_drawable, R.drawable.custom_progress_yellow_drawable } };
		for (int[] c : cases) {
			status.setBatteryStateOfCharge(c[0]);
			status.setBatteryStateOfHealth(c[1]);
			dashboard.displayStatus(status);
			assertEquals(c[2], shadowOf(dashboard.chargeBar.getProgressDrawable()).getCreatedFromResId());
			assertEquals(c[3], shadowOf(dashboard.healthBar.getProgressDrawable()).getCreatedFromResId());
		}
		// Time remaining stays empty while the status has no discharge time.
		assertEquals("", dashboard.timeRemaining.getText().toString());
		status.setDischargeTimeRemaining(100000);
		// Unit 1 is Fahrenheit: temperature 250 is 25.0 °C, and 25 × 9/5 + 32 = 77 °F.
		new AppPreferences(main).putString(AppState.temperatureUnitKey, "1");
		// Under the German locale the readouts must still be as asserted.
		Locale.setDefault(Locale.GERMANY);
		dashboard.displayStatus(status);
		assertEquals("77 \u2109", dashboard.temperature.getText().toString());
		assertEquals("100h", dashboard.timeRemaining.getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gaugesDrawTheTopBandAndRedrawTheReadout() {
		BatteryCheck main = AppHost.startTabs();
		DashboardScreen dashboard = AppHost.tab(main, 3);
		// On the band ring, +75 (top band) and -75 (bottom band) mirror each other.
		Bitmap current = draw(dashboard.currentGauge);
		// The bitmap is 250 pixels wide, so x mirrors to 249 − x on the same row: 249 − 36 = 213.
		assertEquals(current.getPixel(36, 140), current.getPixel(213, 140));

		BCVoltageGauge volts = new BCVoltageGauge(main);
		Bitmap before = draw(volts);
		volts.setValue(13.5f);
		// A new value must give a different bitmap.
		assertFalse(before.sameAs(draw(volts)));
	}

	static Bitmap draw(View gauge) {
		// Without a layout the view has zero size and draws nothing.
		gauge.layout(0, 0, 250, 250);
		Bitmap bitmap = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		gauge.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void offlineDashboardSaysOutOfRangeAndShowsTheLastRecord() {
		monitor.setInRange(false);
		BatteryCheck main = AppHost.startTabs();
		AppHost.saveBattery(main);
		// Stored state of charge 640 shows as 64 on the charge bar, with the status Idle.
		new BatteryDatabase(main).saveLastRecord(BatteryMonitorStandIn.ADDRESS, 12100, -1500, 200, 640, 0,
				900, 0, "Idle");
		// Points the app at this battery's address, whose last record the dashboard shows.
		AppState.previousDeviceAddress = BatteryMonitorStandIn.ADDRESS;
		DashboardScreen dashboard = AppHost.tab(main, 3);
		assertEquals("BatteryCheck is out of range...", ShadowToast.getTextOfLatestToast());
		assertEquals("Idle", dashboard.batteryStatus.getText().toString());
		assertEquals(64, dashboard.chargeBar.getProgress());
		assertEquals(R.drawable.bluetooth_inactive, resId(dashboard.connectionStatus));

		// With enableResult 0 Bluetooth counts as off, so re-entering the dashboard through tab 0
		// gives the Bluetooth-off toast.
		main.enableResult = 0;
		AppHost.tab(main, 0);
		AppHost.tab(main, 3);
		assertEquals("Bluetooth is OFF.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstStatusWalksTheFirmwareLogUntilItemCountIsZero() throws Exception {
		// Three firmware log entries, read back with GetLogRecord indexes 0 to 2.
		monitor.log.add("2026-12-01 12.4V");
		monitor.log.add("2026-12-02 12.2V");
		monitor.log.add("2026-12-03 11.9V");
		BatteryCheck main = AppHost.startTabs();
		PairingTest.pair(main, monitor);
		AppHost.await("three log records", 15000, () -> recordIndexes().size() == 3);
		// The 1.5 s wait checks that no fourth record is asked for once ItemCount reaches 0.
		Thread.sleep(1500);
		assertEquals(3, recordIndexes().size());
		for (int i = 0; i < 3; i++) {
			assertEquals(i, (int) recordIndexes().get(i));
		}
		// GetLogBaseAddress is asked exactly once, straight after a GetStatus.
		int base = monitor.methods().indexOf("GetLogBaseAddress");
		assertEquals("GetStatus", monitor.methods().get(base - 1));
		assertEquals(1, monitor.methods().lastIndexOf("GetLogBaseAddress") - base + 1);

		File log = new File(Environment.getExternalStorageDirectory(), "BatteryCheck/Log_"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The last record, number 2, carries ItemCount 0, the value that ends the walk.
		assertTrue(text.contains("\"RecordNumber\":2,\"ItemCount\":0,\"Entry\":\"2026-12-03 11.9V\""));
		assertFalse(text.contains("ERROR ON PARSING"));
	}

	private List<Integer> recordIndexes() {
		List<Integer> indexes = new ArrayList<Integer>();
		// Locked while copying, so requests added during the iteration cannot disturb it.
		synchronized (monitor.requests) {
			for (JSONObject request : monitor.requests) {
				if (request.optString("method").equals("GetLogRecord")) {
					indexes.add(request.optJSONObject("params").optInt("RecordIndex"));
				}
			}
		}
		return indexes;
	}
}
