package com.valnetor.batterycheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.model.BatteryConfig;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends MonitorRun {

	/**
	 * The saved battery must be streaming before Continue, because the form is filled from configs
	 * read from the monitor.
	 */
	static BatteryCheck streamingTabs() throws Exception {
		BatteryCheck main = ReconnectTest.startWithSavedBattery();
		AppHost.await("the reconnect", 15000, () -> main.isStreaming());
		return main;
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Opens SET-UP, picks Continue and waits until the form is filled and listening. */
	static SetupScreen continueToForm(BatteryCheck main) throws Exception {
		SetupScreen setup = AppHost.tab(main, 1);
		// With a battery saved the menu has three items, and item 2 is Continue.
		shadowOf(latestDialog()).clickOnItem(2);
		// The form counts as ready only when the low-voltage field is filled and the alarm-type
		// spinner has its listener, so that later selections in a test reach the handlers that
		// open the tone picker.
		AppHost.await("the form", 15000, () -> setup.lbaWarningEdit.getText().length() > 0
				&& setup.socWarningTypeSpinner.getOnItemSelectedListener() != null);
		return setup;
	}

	@Test
	public void setupMenuOffersDeleteAndContinueOnlyWithASavedBattery() {
		BatteryCheck main = AppHost.startTabs();
		AppHost.tab(main, 1);
		// Without a saved battery the menu offers only two items, and Cancel, at index 1, returns
		// to HOME.
		assertEquals(Arrays.asList("New Connection", "Cancel"), items(latestDialog()));
		shadowOf(latestDialog()).clickOnItem(1);
		AppHost.idle();
		assertEquals("tabHOME", main.getLocalActivityManager().getCurrentId());

		AppHost.saveBattery(main);
		AppHost.tab(main, 1);
		assertEquals(Arrays.asList("New Connection", "Delete Connection", "Continue"), items(latestDialog()));
	}

	private static List<String> items(AlertDialog dialog) {
		// The menu items are read from the dialog's list adapter, so the test compares the labels
		// the list actually shows.
		String[] items = new String[dialog.getListView().getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = dialog.getListView().getAdapter().getItem(i).toString();
		}
		return Arrays.asList(items);
	}

	@Test
	public void continueReadsBothConfigsIntoTheForm() throws Exception {
		BatteryCheck main = streamingTabs();
		// The temperature unit comes from the preferences, not from the monitor, so setting it to
		// "1" before Continue makes the unit spinner show choice 1.
		new AppPreferences(main).putString(AppState.temperatureUnitKey, "1");
		SetupScreen setup = continueToForm(main);
		assertEquals("House", setup.batteryNameEdit.getText().toString());
		assertEquals(0, setup.batteryVoltageSpinner.getSelectedItemPosition());
		assertEquals("100", setup.ampHourEdit.getText().toString());
		assertEquals(2, setup.batteryAgeSpinner.getSelectedItemPosition());
		assertEquals(1, setup.tempUnitSpinner.getSelectedItemPosition());
		assertEquals("20", setup.socWarningEdit.getText().toString());
		assertEquals("10.5", setup.lbaWarningEdit.getText().toString());
		assertTrue(monitor.methods().containsAll(Arrays.asList("GetConfig", "GetAlarmConfig")));
	}

	@Test
	public void voltageAndAgeMapToTheirChoices() {
		BatteryCheck main = AppHost.startTabs();
		AppHost.saveBattery(main);
		SetupScreen setup = AppHost.tab(main, 1);
		BatteryConfig config = new BatteryConfig();
		config.setBatteryName("Van");
		// Each pair is an age and the spinner position it should select. 0 gives 0, 11 and 23 both
		// give 1, and 24 gives 2. 120 and 121 both give 10, so ages past the last choice stay on
		// it.
		int[][] ageToChoice = { { 0, 0 }, { 11, 1 }, { 23, 1 }, { 24, 2 }, { 119, 9 }, { 120, 10 }, { 121, 10 } };
		for (int[] pair : ageToChoice) {
			config.setBatteryAge(pair[0]);
			setup.populateFields(config);
			assertEquals("age " + pair[0], pair[1], setup.batteryAgeSpinner.getSelectedItemPosition());
		}
		// 26200 selects the second voltage choice and clears twelveVoltBattery, while 20000
		// selects the first choice and sets it.
		config.setFullChargeThresholdVolts(26200);
		setup.populateFields(config);
		assertEquals(1, setup.batteryVoltageSpinner.getSelectedItemPosition());
		assertFalse(AppState.twelveVoltBattery);
		config.setFullChargeThresholdVolts(20000);
		setup.populateFields(config);
		assertEquals(0, setup.batteryVoltageSpinner.getSelectedItemPosition());
		assertTrue(AppState.twelveVoltBattery);
	}

	@Test
	public void eachBadInputIsRefusedWithItsMessage() {
		BatteryCheck main = AppHost.startTabs();
		AppHost.saveBattery(main);
		SetupScreen setup = AppHost.tab(main, 1);
		// Each row holds name, amp hours, SOC warning, low-voltage warning and the expected toast.
		// Every row breaks only one field of the valid set Van/100/20/10.5, so each message is
		// checked on its own.
		String[][] cases = {
				{ "", "100", "20", "10.5", "Battery name cannot be blank..." },
				{ " Van", "100", "20", "10.5", "Battery name cannot start or end with a space..." },
				{ "Van!", "100", "20", "10.5", "Battery name cannot contain special characters other than space and ~..." },
				{ "Van", "10.5", "20", "10.5", "AMP HOUR cannot contain decimal point..." },
				{ "Van", "", "20", "10.5", "AMP HOUR cannot be blank..." },
				{ "Van", "6", "20", "10.5", "AMP HOUR is out of range...\n Range: 7 to 800" },
				{ "Van", "100", "2.5", "10.5", "SOC warning cannot contain decimal point..." },
				{ "Van", "100", "", "10.5", "SOC warning cannot be blank..." },
				{ "Van", "100", "101", "10.5", "SOC warning is out of range...\n Range: 1% to 99%" },
				{ "Van", "100", "20", "10.55", "Low valtage warning can contain only one decimal place." },
				{ "Van", "100", "20", "", "Low voltage warning cannot be blank." },
				{ "Van", "100", "20", "8.9", "Low voltage warning is out of range.\n Range: 9.0V to 12.0V" } };
		for (String[] c : cases) {
			// The voltage spinner stays on its first choice through this loop, so the low-voltage
			// range checked is 9.0 to 12.0.
			fill(setup, c[0], c[1], c[2], c[3]);
			assertFalse(c[4], setup.validateInputs());
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
		}
		// Switching to the second voltage choice moves the accepted low-voltage range to 18.0 to
		// 24.0.
		setup.batteryVoltageSpinner.setSelection(1);
		fill(setup, "Van", "100", "20", "24.1");
		assertFalse(setup.validateInputs());
		assertEquals("Low voltage warning is out of range.\n Range: 18.0V to 24.0V", ShadowToast.getTextOfLatestToast());
		// The upper limits 800 and 99, a name with a space and ~, and "18." are all accepted, and
		// validation rewrites "18." in the field as "18.0".
		fill(setup, "Van 2~", "800", "99", "18.");
		assertTrue(setup.validateInputs());
		assertEquals("18.0", setup.lbaWarningEdit.getText().toString());
	}

	static void fill(SetupScreen setup, String name, String ampHours, String soc, String lowVolts) {
		setup.batteryNameEdit.setText(name);
		setup.ampHourEdit.setText(ampHours);
		setup.socWarningEdit.setText(soc);
		setup.lbaWarningEdit.setText(lowVolts);
	}

	@Test
	public void saveSendsTheFormStoresTheAlarmsAndReturnsHome() throws Exception {
		BatteryCheck main = streamingTabs();
		SetupScreen setup = continueToForm(main);
		setup.batteryVoltageSpinner.setSelection(1);
		setup.batteryAgeSpinner.setSelection(3);
		setup.tempUnitSpinner.setSelection(1);
		setup.lbaWarningTypeSpinner.setSelection(2);
		AppHost.idle();
		fill(setup, "Van 2", "150", "30", "20.5");
		setup.relay1Check.setChecked(true);
		setup.relay2Check.setChecked(true);
		setup.onSaveButtonClick(null);
		AppHost.await("HOME", 15000, () -> "tabHOME".equals(main.getLocalActivityManager().getCurrentId()));
		assertEquals("Configuration saved successfully...", ShadowToast.getTextOfLatestToast());
		assertEquals("Van 2", monitor.config.get("BatteryName"));
		// The second voltage choice is sent as 26200, the same value populateFields maps back to
		// that choice.
		assertEquals(26200, monitor.config.get("FullChargeThresholdVolts"));
		// Age choice 3 is sent as 36.
		assertEquals(36, monitor.config.get("BatteryAge"));
		// Values are scaled before sending: 150 amp hours becomes 150000, 20.5 V becomes 20500 and
		// 30% becomes 300. Both relays checked give the bitmask 3.
		assertEquals(150000, monitor.config.get("BatteryRatedCapacity"));
		assertEquals(20500, monitor.alarmConfig.get("UndervoltThreshold"));
		assertEquals(300, monitor.alarmConfig.get("StateOfChargeLowThreshold"));
		assertEquals(3, monitor.alarmConfig.get("AlarmRelayEnableBitmask"));
		assertEquals("1", new AppPreferences(main).getString(AppState.temperatureUnitKey, "0"));
		List settings = new BatteryDatabase(main).getAlarmSettings();
		// The low-voltage alarm type is stored at index 3 and its voltage text at index 4 of the
		// saved alarm settings.
		assertEquals("2", settings.get(3));
		assertEquals("20.5", settings.get(4));
		List<String> methods = monitor.methods();
		// SetConfig and SetAlarmConfig are sent one right after the other.
		assertEquals(Arrays.asList("SetConfig", "SetAlarmConfig"),
				methods.subList(methods.indexOf("SetConfig"), methods.indexOf("SetConfig") + 2));
		// After a save both configs are read again, which shows up as a GetAlarmConfig later than
		// the SetAlarmConfig.
		AppHost.await("the configs read again", 15000,
				() -> monitor.methods().lastIndexOf("GetAlarmConfig") > monitor.methods().indexOf("SetAlarmConfig"));
	}

	@Test
	public void anErrorReplyToSaveShowsItAndClosesTheApp() throws Exception {
		BatteryCheck main = streamingTabs();
		SetupScreen setup = continueToForm(main);
		monitor.setLocked(true);
		fill(setup, "Van", "100", "20", "10.5");
		setup.onSaveButtonClick(null);
		AppHost.await("the app to close", 15000, () -> main.isFinishing());
		assertEquals("Error Code: -32001\nError Message: Configuration locked", ShadowToast.getTextOfLatestToast());
		assertEquals("House", monitor.config.get("BatteryName"));
	}

	@Test
	public void anAudibleAlarmTypeAsksForTheToneWhichSaveKeeps() throws Exception {
		BatteryCheck main = streamingTabs();
		SetupScreen setup = continueToForm(main);
		// Choosing audible alarm type 1 opens the ringtone picker, and that start is recorded on
		// the tab host rather than on the SET-UP screen.
		setup.socWarningTypeSpinner.setSelection(1);
		AppHost.idle();
		ShadowActivity.IntentForResult picker = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		AppHost.pause();
		// Cancelling the picker sets no tone and toasts that.
		AppHost.returnResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Ringtone not set...", ShadowToast.getTextOfLatestToast());

		// Type 3 also opens the picker.
		setup.socWarningTypeSpinner.setSelection(3);
		AppHost.idle();
		picker = shadowOf((Activity) main).getNextStartedActivityForResult();
		assertNotNull(picker);
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		AppHost.pause();
		AppHost.returnResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// Returning from the picker leaves streaming in place.
		assertTrue(main.isStreaming());
		fill(setup, "House", "100", "20", "10.5");
		setup.onSaveButtonClick(null);
		AppHost.await("HOME", 15000, () -> "tabHOME".equals(main.getLocalActivityManager().getCurrentId()));
		List settings = new BatteryDatabase(main).getAlarmSettings();
		// The SOC warning type is stored at index 0 of the saved alarm settings and the picked
		// tone's URI at index 2.
		assertEquals("3", settings.get(0));
		assertEquals(tone.toString(), settings.get(2));
	}

	@Test
	public void deleteConnectionConfirmedDropsTheLinkAndTheSavedBattery() throws Exception {
		BatteryCheck main = streamingTabs();
		AppHost.tab(main, 1);
		// Item 1 is Delete Connection, and the positive button below confirms it.
		shadowOf(latestDialog()).clickOnItem(1);
		AppHost.idle();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertFalse(main.isStreaming());
		// An active flag of -1 means no battery is saved.
		assertEquals(-1, new BatteryDatabase(main).getActiveFlag());
		assertEquals("tabHOME", main.getLocalActivityManager().getCurrentId());
		HomeScreen home = (HomeScreen) main.getLocalActivityManager().getCurrentActivity();
		// With no battery saved, HOME hides its battery logo.
		assertEquals(View.GONE, home.logoButton.getVisibility());
		AppHost.await("the link to drop", 15000, () -> !monitor.isLinked());
	}

	@Test
	public void newConnectionWithABatterySavedClearsItAndOpensTheSearch() {
		BatteryCheck main = AppHost.startTabs();
		AppHost.saveBattery(main);
		// Polling is stopped so the saved battery is not reconnected while the menu is in use.
		main.stopPolling();
		AppHost.tab(main, 1);
		// New Connection, at index 0, first asks to delete the saved battery, and confirming
		// clears it and opens the search for a result.
		shadowOf(latestDialog()).clickOnItem(0);
		AppHost.idle();
		assertEquals("Do you really want to delete the battery?", shadowOf(latestDialog()).getMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(-1, new BatteryDatabase(main).getActiveFlag());
		assertEquals(NewConnScreen.class.getName(),
				shadowOf((Activity) main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
