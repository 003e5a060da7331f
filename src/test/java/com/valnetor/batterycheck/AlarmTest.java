/*
 * Robolectric tests of the battery alarms raised by BatteryCheck: the dialog title, the tone on
 * its MediaPlayer, the vibrator, snooze, dismissal and silencing. The first test drives the alarm
 * from the monitor's AlarmState while streaming. The others set AppState.alarmSettings directly
 * and call triggerAlert, with 1 for state of charge and 2 for volts. The six settings are, in
 * order: SOC type, SOC threshold, SOC tone, volts type, volts threshold and volts tone.
 */
package com.valnetor.batterycheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.util.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends MonitorRun {
	/**
	 * A content URI the tests use as the tone for both alarms.
	 */
	static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

	@Before
	public void registerTone() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric's media player only prepares data sources it has info for; this gives the
		// tone a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, TONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static AlertDialog alarm() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static Vibrator vibrator(BatteryCheck main) {
		return (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/** Streams from the saved monitor with its SOC alarm set to the given type and the tone. */
	static BatteryCheck streamingWithAlarmTypes(int socType, int voltsType) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppHost.saveBattery(context);
		new BatteryDatabase(context).updateAlarmSettings(socType, "20", TONE.toString(), voltsType, "10.5", TONE.toString());
		BatteryCheck main = AppHost.startTabs();
		// Waits for streaming and for all six settings to be loaded into AppState from the
		// database.
		AppHost.await("the alarm settings", 15000, () -> main.isStreaming() && AppState.alarmSettings.size() == 6);
		return main;
	}

	@Test
	public void socAlarmSoundsAndVibratesAndSnoozeReArmsAfterTwoAndAHalfMinutes() throws Exception {
		BatteryCheck main = streamingWithAlarmTypes(3, 0);
		HomeScreen home = (HomeScreen) main.getLocalActivityManager().getCurrentActivity();
		// The monitor now reports an active alarm in its status replies, which the streaming
		// GetStatus requests pick up.
		monitor.setStatus("AlarmState", 1);
		AppHost.await("the alarm", 15000, () -> main.alertActive);
		assertEquals("State of Charge", shadowOf(alarm()).getTitle());
		assertTrue(main.mediaPlayer.isPlaying());
		assertTrue(shadowOf(vibrator(main)).isVibrating());
		AppHost.await("HOME to blink red", 15000, () -> LiveStatusTest.resId(home.batteryFrame) == R.drawable.bottom_rounded_shape_red);

		AlertDialog raised = alarm();
		// The positive button snoozes: sound and vibration stop at once, and alertActive clears
		// once the main looper has run again.
		raised.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(raised.isShowing());
		assertFalse(main.mediaPlayer.isPlaying());
		assertFalse(shadowOf(vibrator(main)).isVibrating());
		Thread.sleep(1500);
		AppHost.idle();
		assertFalse(main.alertActive);

		// Advances the main-looper clock by 150000 ms, two and a half minutes, which is when the
		// snooze re-arms the alarm with a new dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150000));
		AppHost.await("the alarm again", 15000, () -> main.alertActive);
		assertTrue(alarm() != raised && alarm().isShowing());

		// The negative button dismisses; with AlarmState back to 0, HOME ends its blink thread and
		// returns to the green frame.
		alarm().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		monitor.setStatus("AlarmState", 0);
		AppHost.await("HOME to stop blinking", 15000, () -> home.pollThread == null);
		AppHost.await("HOME green", 15000, () -> LiveStatusTest.resId(home.batteryFrame) == R.drawable.bottom_rounded_shape_green);
	}

	@Test
	public void alarmTypesDecideSoundVibrationAndWhetherAnAlarmIsRaised() throws Exception {
		BatteryCheck main = AppHost.startTabs();
		Vibrator vibrator = vibrator(main);
		// SOC type 0 raises nothing; volts type 2 vibrates without sound.
		AppState.alarmSettings = new java.util.ArrayList<String>(Arrays.asList("0", "20", TONE.toString(), "2", "10.5", TONE.toString()));
		main.triggerAlert(1);
		assertFalse(main.alertActive);

		main.triggerAlert(2);
		assertEquals("Battery Volts Warning", shadowOf(alarm()).getTitle());
		assertTrue(shadowOf(vibrator).isVibrating());
		assertFalse(main.mediaPlayer.isPlaying());
		AlertDialog volts = alarm();
		// A second trigger while the volts dialog is showing reuses that dialog instead of raising
		// another.
		main.triggerAlert(2);
		assertTrue(alarm() == volts);
		volts.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(shadowOf(vibrator).isVibrating());
		assertEquals(1, main.alertStates[1]);

		// SOC type 1 plays the tone without vibrating.
		AppState.alarmSettings = new java.util.ArrayList<String>(Arrays.asList("1", "20", TONE.toString(), "0", "10.5", ""));
		main.triggerAlert(1);
		assertEquals("State of Charge", shadowOf(alarm()).getTitle());
		assertTrue(main.mediaPlayer.isPlaying());
		assertFalse(shadowOf(vibrator).isVibrating());
		main.silenceAlert();
		assertFalse(main.mediaPlayer.isPlaying());
		assertFalse(alarm().isShowing());

		// With no settings at all the dialog still shows, without vibration, and silenceAlert
		// resets the SOC entry of alertStates to 0.
		AppState.alarmSettings = new java.util.ArrayList<String>();
		main.triggerAlert(1);
		assertEquals("State of Charge", shadowOf(alarm()).getTitle());
		assertTrue(alarm().isShowing());
		assertFalse(shadowOf(vibrator).isVibrating());
		main.silenceAlert();
		assertFalse(alarm().isShowing());
		assertEquals(0, main.alertStates[0]);
		main.triggerAlert(2);
		alarm().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(alarm().isShowing());
	}

	@Test
	public void bothAlarmsAreSilencedWholeAndAPauseLetsThemRiseAgain() throws Exception {
		BatteryCheck main = AppHost.startTabs();
		// SOC type 1 sounds, and volts type 3 both sounds and vibrates, replacing mediaPlayer; the
		// SOC player is kept so the test can check that silenceAlert stops it too.
		AppState.alarmSettings = new java.util.ArrayList<String>(Arrays.asList("1", "20", TONE.toString(), "3", "10.5", TONE.toString()));
		main.triggerAlert(1);
		MediaPlayer socSound = main.mediaPlayer;
		main.triggerAlert(2);
		assertTrue(shadowOf(vibrator(main)).isVibrating());
		main.silenceAlert();
		assertFalse(main.mediaPlayer.isPlaying());
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(socSound).getState());
		assertFalse(shadowOf(vibrator(main)).isVibrating());

		main.triggerAlert(1);
		// While the tabs are covered the dialog is hidden; after uncovering, a new trigger shows
		// it again.
		AppHost.cover();
		assertFalse(alarm().isShowing());
		AppHost.uncover();
		main.triggerAlert(1);
		assertTrue(alarm().isShowing());
	}
}
