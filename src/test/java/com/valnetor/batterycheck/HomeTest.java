/*
 * Robolectric tests of the HOME and Info tabs against a saved monitor. They cover the connection
 * bar's cancel and resume, the bundled info page with its connection icon, and the long-press log
 * export as a zipped email attachment.
 */
package com.valnetor.batterycheck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends MonitorRun {

	@Test
	public void connectionBarCancelStopsReconnectingAndOkResumes() throws Exception {
		// Starts the tabs with a saved battery, so HOME shows its connection bar while it
		// connects.
		BatteryCheck main = ReconnectTest.startWithSavedBattery();
		HomeScreen home = (HomeScreen) main.getLocalActivityManager().getCurrentActivity();
		TextView status = (TextView) home.findViewById(R.id.txtconnectionstatus);
		TextView button = (TextView) home.findViewById(R.id.txtconnectionstatus_btn);
		assertEquals(View.VISIBLE, home.findViewById(R.id.bbarconnectionstat).getVisibility());
		assertEquals("Device connection in progress", status.getText().toString());
		assertEquals("Cancel", button.getText().toString());

		// Cancel switches the bar to a reconnect prompt; the 1.5 s pause, with no request reaching
		// the monitor, shows that reconnecting stopped.
		button.performClick();
		assertEquals("Do you want to reconnect?", status.getText().toString());
		assertEquals("Ok", button.getText().toString());
		Thread.sleep(1500);
		AppHost.idle();
		assertTrue(monitor.methods().isEmpty());

		// Ok resumes connecting, and the bar hides once streaming.
		button.performClick();
		assertEquals("Device connection in progress", status.getText().toString());
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
		AppHost.await("the bar to hide", 15000,
				() -> home.findViewById(R.id.bbarconnectionstat).getVisibility() == View.GONE);
	}

	@Test
	public void infoShowsTheBundledPageAndTheConnectionIcon() throws Exception {
		BatteryCheck main = ReconnectTest.startWithSavedBattery();
		// Polling is stopped first so the Info tab opens while the link is down and shows the
		// inactive icon.
		main.stopPolling();
		InfoScreen info = AppHost.tab(main, 2);
		WebView page = (WebView) info.findViewById(R.id.infowebview);
		assertEquals("file:///android_asset/index2.html", shadowOf(page).getLastLoadedUrl());
		InputStream asset = info.getAssets().open("index2.html");
		// Reads the asset itself to check that the page loaded is the one bundled with the app.
		assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("BatteryCheck"));
		assertEquals(R.drawable.bluetooth_inactive, LiveStatusTest.resId(info.connectionStatusIcon));

		main.startPolling();
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
		AppHost.await("the active icon", 15000,
				() -> LiveStatusTest.resId(info.connectionStatusIcon) == R.drawable.bluetooth_active);
	}

	@Test
	public void longPressSendsTodaysLogZippedUnderTheSerial() throws Exception {
		BatteryCheck main = ReconnectTest.startWithSavedBattery();
		HomeScreen home = AppHost.awaitHomeStatus(main);
		// A long press on the bottom bar asks before sending the log.
		home.findViewById(R.id.cbs_bbar).performLongClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_sendLog), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();

		// The chooser wraps the email intent, whose stream extra is the zip file.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri zip = email.getParcelableExtra(Intent.EXTRA_STREAM);
		String stamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The zip name is Log_, the monitor's serial, today's yyyyMMdd date and a further suffix;
		// inside is the day's Log_<date>.txt.
		assertTrue(zip.getLastPathSegment(), zip.getLastPathSegment().startsWith("Log_" + monitor.serialId + "_" + stamp + "_"));
		ZipFile archive = new ZipFile(zip.getPath());
		assertTrue(archive.getEntry("Log_" + stamp + ".txt") != null);
		archive.close();

		// Deleting today's log file makes exportLogs report LOG_FILE_MISSING instead of sending.
		new File(Environment.getExternalStorageDirectory(), "BatteryCheck/Log_" + stamp + ".txt").delete();
		assertEquals(ReportStatus.LOG_FILE_MISSING, home.exportLogs());
	}
}
