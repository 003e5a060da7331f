package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, not app code: Robolectric launches SplashScreen, its thread opens
 * BatteryCheck, and this prints what the tabs and HOME show and writes a screenshot of the window
 * to target/start-screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		RealTabShadows.prepareHost();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		System.out.println("SplashScreen shown; waiting for its thread...");
		splash.splashThread.join();
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash opened " + next.getComponent().getShortClassName()
				+ ", splash finishing: " + splash.isFinishing());

		BatteryCheck main = Robolectric.buildActivity(BatteryCheck.class, next).setup().get();
		TabHost tabs = main.getTabHost();
		for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
			View indicator = tabs.getTabWidget().getChildTabViewAt(i);
			TextView title = (TextView) indicator.findViewById(R.id.tab_title);
			System.out.println("Tab " + i + ": " + title.getText());
		}
		System.out.println("Current tab: " + tabs.getCurrentTabTag());

		HomeScreen home = (HomeScreen) main.getLocalActivityManager().getCurrentActivity();
		System.out.println("HOME battery logo: " + visibility(home.logoButton) + " \""
				+ home.logoButton.getText() + "\"");
		System.out.println("HOME battery frame: " + visibility(home.batteryFrame)
				+ (home.deviceDb.getActiveFlag() == -1 ? " (no battery saved: tap it to pair)" : ""));
		View bar = home.findViewById(R.id.bbarconnectionstat);
		System.out.println("HOME connection bar: " + visibility(bar) + " \""
				+ ((TextView) home.findViewById(R.id.txtconnectionstatus)).getText() + "\"");

		View window = main.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File file = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getPath());
	}

	private static String visibility(View view) {
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
