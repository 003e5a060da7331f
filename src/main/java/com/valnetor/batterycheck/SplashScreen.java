/*
 * Shows the splash layout with the app font and, in onCreate, starts a SplashThread that is given
 * this activity. BACK is ignored while the splash is showing. splashDelayMs starts at 2000 ms.
 */
package com.valnetor.batterycheck;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.valnetor.batterycheck.util.AppState;

public class SplashScreen extends Activity {

	Thread splashThread;

	protected int splashDelayMs = 2000;

	/**
	 * Start splash screen.
	 */
	public void startSplash() {
		splashThread = new SplashThread(this);
		splashThread.start();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Uses a 32-bit RGBA window format, as SetupScreen does.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onBackPressed() {
		// Do nothing.
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		AppState.applyFont(this, findViewById(android.R.id.content));
		startSplash();
	}
}
