/*
 * Scans for nearby Bluetooth devices, lists them, connects a BluetoothService to the chosen one
 * and finishes with a result for its caller. Discovery broadcasts go to NewConnReceiver, which is
 * registered for eight actions in onResume and unregistered in onPause, onDestroy and
 * finishWithResult; connection events from BluetoothService go to NewConnHandler. finishWithResult
 * returns 1 when the service's state is 3 and 0 otherwise, and HomeScreen connects and requests
 * config only on 1. onConnectClick does nothing until selectedDevice is set.
 */
package com.valnetor.batterycheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.valnetor.batterycheck.adapter.DeviceListAdapter;
import com.valnetor.batterycheck.bluetooth.BluetoothService;
import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.model.DeviceRecord;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.AppPreferences;
import com.valnetor.batterycheck.util.FileLogger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class NewConnScreen extends Activity {
	DeviceListAdapter adapter = null;
	Button connectButton   = null;
	AppPreferences preferences = null;
    FileLogger  logger = new FileLogger();
	List devices    = null;
	BluetoothService connectionService  = null;
	BluetoothAdapter bluetoothAdapter = null;
	int selectedIndex = 0;
	DeviceRecord selectedDevice = null;
	BatteryDatabase deviceDb = null;
	ProgressDialog progressDialog = null;
	/**
	 * Clears the list, stops any running service, shows the Searching dialog unless it is already
	 * up, disables Connect and starts discovery. initViews calls this before the list adapter
	 * exists, hence the null check, and progressDialog and bluetoothAdapter must already be set.
	 */
	final void startDiscovery() {
		try {
		if (adapter != null)
			adapter.clear();
		}catch(Exception ex){ex.printStackTrace();}
		
		try {
		if (connectionService != null)
		{
			connectionService.stop();
			connectionService =null;
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			connectionService = null;
		}
					
		if (!progressDialog.isShowing())
		{
			progressDialog.setMessage("Searching...");
			progressDialog.show();		
		}
				
		connectButton.setEnabled(false);
		bluetoothAdapter.startDiscovery();
	}
	
	private final BroadcastReceiver discoveryReceiver = new NewConnReceiver(this);
	
	Handler discoveryHandler = new NewConnHandler(this);
	
	public void initViews() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Searching...");
		progressDialog.setCanceledOnTouchOutside(false);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		preferences =  new AppPreferences(this);
		connectButton = (Button) findViewById(R.id.btnnewconnconnect);
		deviceDb = new BatteryDatabase(getApplicationContext());
		startDiscovery();
		
		ListView lstDevices = (ListView) findViewById(R.id.batteryList);
		devices =  new ArrayList();
		adapter   =  new DeviceListAdapter(getApplicationContext(), devices);
		lstDevices.setAdapter(adapter);
		lstDevices.setItemsCanFocus(false);
		lstDevices.setOnItemClickListener(new DeviceClickListener(this));
	}

	/**
	 * Any previous service is stopped and dropped. After a 100 ms pause, a new one is built with
	 * discoveryHandler, started, and told to connect to the device with this address;
	 * getRemoteDevice throws IllegalArgumentException for a malformed address.
	 */
	protected void connectToDevice(String address) {
		if (connectionService != null)
		{
			connectionService.stop();
			connectionService = null;
		}
		// Short pause after stopping the previous connection service
		try{
		Thread.sleep(100);
		}catch(InterruptedException e){e.printStackTrace();}
		
		if(connectionService==null)
		{
			connectionService = new BluetoothService(this, discoveryHandler);
			
			logger.log("BTSERVICE:callstart=<3>");
			connectionService.start();
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			connectionService.connect(device);
		}
	}
	
	/**
	 * Failures from insertDevice are printed and swallowed, so callers cannot tell whether the
	 * device was saved.
	 */
	protected void saveDevice(String address, String name) {
		try {
			deviceDb.insertDevice(address, 0, name, 0, 1);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * unregisterReceiver throws when the receiver is already unregistered, as after onPause, so
	 * that call is wrapped. A null connectionService makes getState() throw, which also yields
	 * result 0.
	 */
	protected void finishWithResult() {
		try {
		unregisterReceiver(discoveryReceiver);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		adapter.clear();
		try {
		if (connectionService.getState() == 3) {
			setResult(1);
		} else {
			setResult(0);
		}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			setResult(0);
		}
		
		if(progressDialog.isShowing())
			progressDialog.dismiss();
		finish();
	}
		
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}


	/**
	 * Does nothing until a device is selected; the Connecting dialog stays up until something
	 * dismisses it, such as finishWithResult.
	 */
	public void onConnectClick(View view) {
		if (selectedDevice != null) {
			progressDialog.setMessage("Connecting...");
			progressDialog.show();		
			connectToDevice(selectedDevice.getAddress());
			connectButton.setEnabled(false);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_conn_screen);
		AppState.applyFont(NewConnScreen.this, findViewById(android.R.id.content));
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if(progressDialog!=null && progressDialog.isShowing() )
				progressDialog.dismiss();
		// Unregistering may throw if onPause or finishWithResult already did it; the catch keeps
		// onDestroy from failing.
		unregisterReceiver(discoveryReceiver);
		}catch(Exception ex)
		{
		ex.printStackTrace();	
		}
		
	}
	@Override
	protected void onPause() {
	
	super.onPause();
	try {	
		unregisterReceiver(discoveryReceiver);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onReScanClick(View view) {
		startDiscovery();
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onResume() {
		// The same receiver is registered once per action, eight times in all, which adds each
		// filter to it; onPause undoes this, so each resume registers afresh.
		super.onResume();

		IntentFilter filter1 = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(discoveryReceiver, filter1);

		IntentFilter filter2 = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED);

		registerReceiver(discoveryReceiver, filter2);

		IntentFilter filter3 = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		registerReceiver(discoveryReceiver, filter3);

		IntentFilter filter4 = new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(discoveryReceiver, filter4);

		IntentFilter filter5 = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(discoveryReceiver, filter5);

		IntentFilter filter6 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);

		registerReceiver(discoveryReceiver, filter6);

		filter6 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);

		registerReceiver(discoveryReceiver, filter6);

		filter6 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);

		registerReceiver(discoveryReceiver, filter6);

	}

}
