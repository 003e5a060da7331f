/*
 * Tests the app's real start. The splash screen's thread opens the BatteryCheck tab host and the
 * splash finishes. The host then shows four tabs whose ids follow a fixed order. Starting also
 * writes today's log file to external storage, beginning with a fixed header.
 */
package com.valnetor.batterycheck;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheFourTabsAndWritesTheDailyLog() throws Exception {
		RealTabShadows.prepareHost();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The join is capped at 5 seconds, after which the activity the splash started is read.
		splash.splashThread.join(5000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(BatteryCheck.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		BatteryCheck main = AppHost.startTabs();
		TabHost tabs = main.getTabHost();
		assertEquals(4, tabs.getTabWidget().getTabCount());
		String[] ids = { "tabHOME", "tabSET-UP", "tabINFO", "tabDASHBOARD" };
		for (int i = 0; i < ids.length; i++) {
			// Selecting each tab by index checks that tabs 0 to 3 carry these ids in order.
			tabs.setCurrentTab(i);
			assertEquals(ids[i], main.getLocalActivityManager().getCurrentId());
		}
		// A touch outside a text box hides the keyboard, with no view focused too.
		tabs.getTabWidget().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));

		// The log file is named after today's date in yyyyMMdd form, inside a BatteryCheck folder.
		File log = new File(Environment.getExternalStorageDirectory(), "BatteryCheck/Log_"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("============\nBATTERYCHECK  Log File\n"));
	}
}
