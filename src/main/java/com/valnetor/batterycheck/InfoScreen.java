/*
 * Shows a page bundled in the app assets in a WebView, with a Bluetooth icon that reflects the
 * parent BatteryCheck activity's streaming state.
 */
package com.valnetor.batterycheck;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.util.AppState;

import org.json.JSONArray;

public class InfoScreen extends Activity {

	JSONArray jsonArray = null;
	ImageView connectionStatusIcon;
	BatteryCheck parentActivity = null;
	BatteryDatabase deviceDb = null;
	
	/**
	 * getParent() is cast to BatteryCheck, so this activity must be hosted inside one; onResume
	 * uses parentActivity without a null check.
	 */
	public void setupViews() {
		WebView webView = null;
		
		parentActivity = (BatteryCheck) getParent();
		connectionStatusIcon = (ImageView) findViewById(R.id.imgConnectionStatus);
		webView = (WebView) findViewById(R.id.infowebview);
		webView.loadUrl("file:///android_asset/index2.html");
	}

	public void setDisconnectedIcon()
	{
		connectionStatusIcon.setBackgroundDrawable(getApplicationContext()
				.getResources().getDrawable(R.drawable.bluetooth_inactive));
	}
	
	public void setConnectedIcon()
	{
		connectionStatusIcon.setBackgroundDrawable(getApplicationContext()
				.getResources().getDrawable(R.drawable.bluetooth_active));
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_screen);
		deviceDb = new BatteryDatabase(getApplicationContext());
		setupViews();
	}
	
	/**
	 * Each resume resets the icon to inactive and switches it to active only when a device is
	 * saved and the parent reports streaming. AppState.setReady(false) is called first, as in
	 * HomeScreen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppState.setReady(false);
		setDisconnectedIcon();
		
		if(deviceDb.getActiveFlag() != -1)
		{
			if(parentActivity.isStreaming() == true)
				setConnectedIcon();
		}
	}

}
