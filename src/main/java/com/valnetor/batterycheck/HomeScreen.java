/*
 * Shows the saved battery device in one of three looks and sends all Bluetooth work through the
 * parent BatteryCheck activity, which it calls to connect, disconnect, poll, track streaming and
 * write requests. A deviceDb.getActiveFlag() of -1 means no device is saved, and that check
 * chooses look 0 or 1 on create, resume and battery taps. onStatusChanged moves to look 2 and,
 * while the alarm state is 1, keeps one HomeRefreshThread running with AppState.blinkEnabled set.
 * Other alarm states, pause, resume and Bluetooth going off interrupt that thread and drop the
 * reference. initViews must run first, since the other methods use its views, parentActivity and
 * deviceDb without null checks.
 */
package com.valnetor.batterycheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnetor.batterycheck.bluetooth.BluetoothService;
import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.model.BatteryStatus;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.FileZipper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HomeScreen extends Activity {
	BluetoothService service = null;
	TextView titleText = null;
	LinearLayout batteryFrame = null;
	BatteryStatus batteryStatus = null;
	Button logoButton = null;
	ImageView connectionStatusIcon = null;
	HomeRefreshThread pollThread = null;
	/**
	 * Cast from getParent() in initViews; every request to the device and every connection change
	 * goes through it.
	 */
	BatteryCheck parentActivity = null;
	BatteryDatabase deviceDb = null;

	@SuppressLint("HandlerLeak")
	Handler statusHandler = new HomeHandler(this);

	/**
	 * Values 0, 1 and 2 pick the looks named in the case comments, and any other value leaves the
	 * views untouched. Only look 0 hides the connection bar, and it also clears
	 * AppState.connectionCancelled through hideConnectionStatus.
	 */
	public void updateStateView(int stateSelector) {
		switch (stateSelector) {
		// no device saved
		case 0:
			batteryFrame
					.setBackgroundDrawable(getApplicationContext()
							.getResources()
							.getDrawable(R.drawable.bottom_rounded_shape_white));
			logoButton.setText("");
			logoButton.setVisibility(View.GONE);
			titleText.setText("");
			hideConnectionStatus();
			break;
		// device saved, no status yet
		case 1:
			batteryFrame
					.setBackgroundDrawable(getApplicationContext()
							.getResources()
							.getDrawable(R.drawable.bottom_rounded_shape_grey));
			logoButton
					.setBackgroundDrawable(getApplicationContext()
							.getResources()
							.getDrawable(R.drawable.top_rounded_shape_grey));

			logoButton.setText("");
			logoButton.setVisibility(View.VISIBLE);
			titleText.setText("");
			break;

		// status received
		case 2:
			batteryFrame
					.setBackgroundDrawable(getApplicationContext()
							.getResources()
							.getDrawable(R.drawable.bottom_rounded_shape_green));

			logoButton
					.setBackgroundDrawable(getApplicationContext()
							.getResources()
							.getDrawable(R.drawable.top_rounded_shape));

			logoButton.setVisibility(View.VISIBLE);
			// A received status means the link is working, so any earlier cancel is forgotten.
			AppState.connectionCancelled = false;
			titleText.setText(AppState.emptyString);
			// Integer division by 10 drops the last digit, so a raw value of 857 shows as "85%".
			// If batteryStatus is null, the exception is caught and the button keeps its earlier
			// text.
			try {
				logoButton.setText(batteryStatus.getBatteryStateOfCharge() / 10
						+ "%");

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		default:
			break;

		}
	}

	/**
	 * The status is stored even when null, but a null status changes nothing on screen and leaves
	 * any running thread alone.
	 */
	public void onStatusChanged(BatteryStatus status) {
		batteryStatus = status;
		try {

			if (batteryStatus != null) {
				if (status.getAlarmState() == 1) {
					updateStateView(2);

					if (pollThread == null) {
						AppState.blinkEnabled = true;

						pollThread = new HomeRefreshThread(HomeScreen.this);
						pollThread.start();
					}

				} else {
					AppState.blinkEnabled = false;
					updateStateView(2);
					// Clearing the reference after the interrupt lets the next alarm status start
					// a fresh thread through the null check above.
					if (pollThread != null && pollThread.isAlive()) {
						pollThread.interrupt();
						pollThread = null;
					}

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void initViews() {

		connectionStatusIcon = (ImageView) findViewById(R.id.imgConnectionStatus);
		// Throws ClassCastException unless this activity is hosted inside a BatteryCheck parent.
		parentActivity = (BatteryCheck) getParent();
		titleText = (TextView) findViewById(R.id.battery_title);
		logoButton = (Button) findViewById(R.id.btnBatteryLogo);
		batteryFrame = (LinearLayout) findViewById(R.id.batteryframe);
		deviceDb = new BatteryDatabase(getApplicationContext());

		// Starts in look 1 when a device is saved and in look 0 otherwise; no charge is shown
		// until onStatusChanged runs.
		if (deviceDb.getActiveFlag() != -1) {
			updateStateView(1);
		} else {
			updateStateView(0);
		}

	}

	public void showBluetoothPermissionDialog() {
		// The dialog cannot be dismissed by back or an outside touch, so the user must pick Yes or
		// No.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				HomeScreen.this)
				.setCancelable(false)
				.setTitle("Bluetooth Permission Request")
				.setMessage("Application requests to turn on the Bluetooth. Continue?")
				.setPositiveButton("Yes", new HomeEnableBluetoothListener(this))
				.setNegativeButton("No", new DismissListener(this));
		alertDialogBuilder.create().show();
	}

	/**
	 * Shows the inactive icon and lets updateConnectionStatus hide the bar if the adapter is now
	 * disabled. It then stops any refresh thread and waits 100 ms on the calling thread before
	 * showing look 1.
	 */
	public void onBluetoothOff() {

		connectionStatusIcon.setBackgroundDrawable(getApplicationContext()
				.getResources().getDrawable(R.drawable.bluetooth_inactive));

		updateConnectionStatus();

		try {
			if (pollThread != null && pollThread.isAlive()) {
				pollThread.interrupt();
				pollThread = null;
			}

			Thread.sleep(100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		updateStateView(1);
	}

	public void requestConfig() {
		connectionStatusIcon.setBackgroundDrawable(getApplicationContext()
				.getResources().getDrawable(R.drawable.bluetooth_active));

		// The same random id goes into the JSON-RPC GetConfig request, which ends with a carriage
		// return, and into writeData alongside the value 2.
		final int msgId = AppState.randomNumber();
		parentActivity.writeData(
				("{\"jsonrpc\": \"2.0\", \"method\": \"GetConfig\", \"params\": {}, \"id\": "
						+ msgId + "}\r").getBytes(), 2, msgId);
		hideConnectionStatus();
	}

	/**
	 * The bar is shown only when Bluetooth is on and a device is saved. Its text follows
	 * AppState.connectionCancelled: false means a connection is under way, and true means the user
	 * cancelled it.
	 */
	public void updateConnectionStatus() {
		// A null default adapter means the phone has no Bluetooth; in that case, or when Bluetooth
		// is off, the bar is hidden and its flag reset.
		if (BluetoothAdapter.getDefaultAdapter() == null
				|| !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			hideConnectionStatus();
			return;
		}

		if (deviceDb.getActiveFlag() != -1) {
			LinearLayout statLayout = (LinearLayout) findViewById(R.id.bbarconnectionstat);
			statLayout.setVisibility(View.VISIBLE);

			TextView txtConnStatusView = (TextView) findViewById(R.id.txtconnectionstatus);

			TextView txtConnStatusBtnView = (TextView) findViewById(R.id.txtconnectionstatus_btn);

			if (AppState.connectionCancelled == false) {
				txtConnStatusView.setText("Device connection in progress");
				txtConnStatusBtnView.setText("Cancel");
			} else {

				txtConnStatusView.setText("Do you want to reconnect?");
				txtConnStatusBtnView.setText("Ok");

			}

		}

	}

	public void hideConnectionStatus() {
		// Resetting the flag here means the next updateConnectionStatus shows the in-progress text
		// with a Cancel button.
		AppState.connectionCancelled = false;
		LinearLayout statLayout = (LinearLayout) findViewById(R.id.bbarconnectionstat);
		TextView txtConnStatusView = (TextView) findViewById(R.id.txtconnectionstatus);

		TextView txtConnStatusBtnView = (TextView) findViewById(R.id.txtconnectionstatus_btn);

		txtConnStatusView.setText("Device connection in progress");
		txtConnStatusBtnView.setText("Cancel");
		statLayout.setVisibility(View.GONE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode, not requestCode. NewConnScreen.finishWithResult sets 1 when
		// its connection service reports state 3, so 1 triggers connect and a GetConfig request.
		// Any other code, including 0, clears AppState.previousDeviceAddress.
		switch (resultCode) {
		case 1:
			parentActivity.connect();
			final int msgId = AppState.randomNumber();
			parentActivity.writeData(
					("{\"jsonrpc\": \"2.0\", \"method\": \"GetConfig\", \"params\": {}, \"id\": "
							+ msgId + "}\r").getBytes(), 2, msgId);

			break;
		default:
			AppState.previousDeviceAddress = "";

		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * With no device saved, a tap opens NewConnScreen for a result if Bluetooth is on, asks to
	 * turn it on if it is off, and shows a toast if the phone has no adapter. With a device saved,
	 * it always switches the parent to tab 3, resetting to look 0 first only while streaming.
	 */
	public void onBatteryClick(View v) {

		if (deviceDb.getActiveFlag() == -1) {

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (bluetoothAdapter != null) {

				if (bluetoothAdapter.isEnabled()) {
					Intent conScreen = new Intent(this, NewConnScreen.class);
					startActivityForResult(conScreen, 0);
				} else {

					showBluetoothPermissionDialog();
				}

			} else {
				Toast.makeText(getApplicationContext(),
						"Bluetooth not supported...", Toast.LENGTH_SHORT)
						.show();
			}
		} else {

			if (parentActivity.isStreaming() == true) {
				updateStateView(0);
				parentActivity.selectTab(3);
			} else {

				Toast.makeText(getApplicationContext(),
						"BatteryCheck device is not connected...",
						Toast.LENGTH_SHORT).show();
				parentActivity.selectTab(3);

			}

		}

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);
		AppState.applyFont(HomeScreen.this, findViewById(android.R.id.content));
		initViews();

		ImageView btnBar = (ImageView) findViewById(R.id.cbs_bbar);

		btnBar.setOnLongClickListener(new HomeLongClickListener(HomeScreen.this));

	}

	/**
	 * Looks for today's log under the external storage folder BatteryCheck as Log_<yyyyMMdd>.txt
	 * and zips it there as Log_<serial>_<yyyyMMdd_HH:mm>.zip. Returns LOG_FILE_MISSING when there
	 * is no log for today and ZIP_ERROR when no zip file appears. Returns EMAIL_SENT once the mail
	 * chooser has been started, whether or not the user sends anything.
	 */
	public ReportStatus exportLogs() {
		// Zip today's log file and offer it for sending by e-mail.
		String currentTime = "XXXXXX";
		String currentDate = "XXXXXX";

		String logFilePath = Environment.getExternalStorageDirectory().getPath()
				+ "/BatteryCheck" + "/";
		File logFile = null;

		Date today = new Date();
		currentDate = new SimpleDateFormat("yyyyMMdd").format(today);

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HH:mm");
		currentTime = timeFormat.format(calendar.getTime());

		logFile = new File(logFilePath + "Log_" + currentDate + ".txt");
		if (!logFile.exists()) {

			return ReportStatus.LOG_FILE_MISSING;

		} else {
			SharedPreferences serialPref = BatteryCheckApplication.getContext()
					.getSharedPreferences("com.valnetor.batterycheck",
							Context.MODE_PRIVATE);
			// The serial goes into the zip name and the mail subject; the fallback string is used
			// when none is stored.
			String serialId = serialPref.getString("serial_id", "XXXXXXXXXX");

			// Zip a file
			FileZipper fileZipper = new FileZipper(new String[] { logFilePath
					+ "Log_" + currentDate + ".txt" }, logFilePath + "Log_"
					+ serialId + "_" + currentTime + ".zip");
			fileZipper.compress();
			File zipFile = new File(logFilePath + "Log_" + serialId + "_"
					+ currentTime + ".zip");
			// Success of compress() is judged only by whether the zip file now exists.
			if (!zipFile.exists()) {
				return ReportStatus.ZIP_ERROR;
			}

			// User log reporting
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text");

			// send recipient email address
			email.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "logs@support.example" });

			// send email subject
			email.putExtra(
					Intent.EXTRA_SUBJECT,
					"Log of BatteryCheck:" + serialId + "   TimeStamp:"
							+ currentTime);

			// send email body
			email.putExtra(Intent.EXTRA_TEXT,
					"Additional details of the problem/issue:");

			// email attachment
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));

			startActivity(Intent.createChooser(email, "Send Email"));

		}
		return ReportStatus.EMAIL_SENT;
	}

	/**
	 * Stops blinking and any refresh thread, waits 100 ms on the main thread, then shows look 1
	 * whether or not a device is saved; onResume picks the right look again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			AppState.blinkEnabled = false;
			if (pollThread != null && pollThread.isAlive()) {
				pollThread.interrupt();
				pollThread = null;
			}

			Thread.sleep(100);
			updateStateView(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.setReady(false);


		connectionStatusIcon.setBackgroundDrawable(getApplicationContext()
				.getResources().getDrawable(R.drawable.bluetooth_inactive));

		try {
			if (pollThread != null && pollThread.isAlive()) {
				pollThread.interrupt();
				pollThread = null;
			}

			Thread.sleep(100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		updateConnectionStatus();

		// While streaming, a GetStatus request with a fresh random id is sent, writeData gets 5 as
		// its second argument, and the connection bar is hidden.
		if (parentActivity.isStreaming() == true) {
			connectionStatusIcon.setBackgroundDrawable(getApplicationContext()
					.getResources().getDrawable(R.drawable.bluetooth_active));
			final int msgId = AppState.randomNumber();
			parentActivity.writeData(
					("{\"jsonrpc\": \"2.0\", \"method\": \"GetStatus\", \"params\": {}, \"id\": "
							+ msgId + "}\r").getBytes(), 5, msgId);
			hideConnectionStatus();
		}

		// This runs last, so a resume always ends in look 0 or 1; look 2 returns only when
		// onStatusChanged is next called.
		if (deviceDb.getActiveFlag() != -1) {

			updateStateView(1);
		} else {
			updateStateView(0);
		}

	}

	/**
	 * Going from not cancelled to AppState.connectionCancelled stops polling and disconnects, and
	 * going back resumes streaming. view must be a TextView.
	 */
	public void onStartStopConnectionClick(View view) {

		TextView txtConnStatusView = (TextView) findViewById(R.id.txtconnectionstatus);

		if (AppState.connectionCancelled == false) {

			try {
				AppState.connectionCancelled = true;
				txtConnStatusView.setText("Do you want to reconnect?");
				TextView btn = (TextView) view;
				btn.setText("Ok");
				// Cancelling stops polling, clears streaming and then disconnects, in that order;
				// resuming sets streaming and restarts polling but does not call connect.
				parentActivity.stopPolling();
				parentActivity.setStreaming(false);
				parentActivity.disconnect();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			try {
				AppState.connectionCancelled = false;
				txtConnStatusView.setText("Device connection in progress");
				TextView btn = (TextView) view;
				btn.setText("Cancel");
				parentActivity.setStreaming(true);
				parentActivity.startPolling();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

}
