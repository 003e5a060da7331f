/*
 * Lets the user pick, remove or keep a battery connection, then view and edit that battery's
 * configuration and alarm settings. It runs inside a BatteryCheck parent activity, which does all
 * Bluetooth I/O. showSetupIfNeeded opens a choice menu, and handleMenuChoice sends each choice to
 * the device picker, a delete or reconnect confirmation, or requestConfig. requestConfig sends
 * GetConfig and GetAlarmConfig JSON-RPC requests through batteryCheck.writeData. populateFields
 * and updateReading fill the form from the parsed replies. onSaveButtonClick validates the form
 * and sends SetConfig and SetAlarmConfig, and saveAndQuery stores local settings and rereads both
 * configs. initViews, called from onCreate, must run before any other method, because all of them
 * use the views and batteryCheck it sets.
 */
package com.valnetor.batterycheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valnetor.batterycheck.adapter.OptionAdapter;
import com.valnetor.batterycheck.bluetooth.BluetoothService;
import com.valnetor.batterycheck.model.AlarmConfig;
import com.valnetor.batterycheck.model.BatteryConfig;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.AppPreferences;

import java.util.ArrayList;

public class SetupScreen extends Activity implements
		AdapterView.OnItemSelectedListener {

	// Variable declarations
	BatteryCheck batteryCheck;

	/**
	 * Form fields: the battery name, the SOC warning in whole percent, the low-voltage (LBA)
	 * warning in volts with at most one decimal, and the rated capacity in whole amp hours.
	 */
	EditText batteryNameEdit, socWarningEdit, lbaWarningEdit, ampHourEdit;

	CheckBox relay1Check, relay2Check;

	CustomSpinner tempUnitSpinner, batteryVoltageSpinner, batteryAgeSpinner,
			lbaWarningTypeSpinner, socWarningTypeSpinner;

	BluetoothService connection = null;

	RingtoneManager ringtoneManager;

	ImageView connectionStatusImage;

	int type, pos = 0;

	ProgressDialog progressDialog = null;

	long[] vibratePattern = { 0, 100, 1000 };

	/**
	 * setupFlag turns true once a config request has been made through Continue, BACK or a new
	 * connection. onPause then keeps the current dialog open, and resetBluetoothIcon acts only
	 * while it is true.
	 */
	boolean selectedFlag = false, setupFlag = false, enabledFlag = false;

	AppPreferences preferences = null;

	/**
	 * Holds the most recently built AlertDialog, so that onBackPressed and onPause can dismiss
	 * whichever one is showing.
	 */
	AlertDialog dialog = null;

	Cursor cursor = null;

	/**
	 * Ringtone URIs returned by the picker for request codes 15 (SOC) and 16 (LBA). They stay null
	 * until a pick succeeds, and saveAndQuery reads them.
	 */
	Uri soc_ring_uri = null, lba_ring_uri = null;

	Vibrator vibrator = null;

	/**
	 * One option list is shared by both warning-type spinners. Positions 1 and 3 open the ringtone
	 * picker, and saveAndQuery uses a newly picked URI for positions 0 and 2.
	 */
	ArrayList warnings = new SoundModeList(this);

	ArrayList volt_ranges = new VoltageList(this);

	ArrayList battery_ages = new BatteryAgeList(this);

	ArrayList temp_unit = new TemperatureUnitList(this);

	/**
	 * Replaced on every showConnectionDialog call. handleMenuChoice checks its length to tell the
	 * two-item menu from the three-item one.
	 */
	String[] menuItem = { "New Connection", "Delete Connection", "Continue" };

	// Show the new connection dialog.
	private void showConnectionDialog() {

		// Cleared so that onPause dismisses this menu if the activity is paused before a choice is
		// made.
		setupFlag = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select");
		// updateDevice() returning false is the case handleMenuChoice reports as "No battery is
		// added", so only New Connection and Cancel are offered.
		if (!batteryCheck.updateDevice()) {
			menuItem = new String[] { "New Connection", "Cancel" };
		} else {
			menuItem = new String[] { "New Connection", "Delete Connection",
					"Continue" };
		}
		// Index 2 preselects Continue in the three-item menu. The listener receives this activity.
		builder.setSingleChoiceItems(menuItem, 2, new SetupChoiceListener(this));
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The key listener is attached after show(), on the dialog that was just created.
		dialog.setOnKeyListener(new SetupKeyListener(this));
	}

	// Initialize all the views.
	public void initViews() {
		preferences = new AppPreferences(getApplicationContext());
		// Assumes this activity is embedded under a BatteryCheck parent. Every later batteryCheck
		// call depends on this cast.
		batteryCheck = (BatteryCheck) this.getParent();
		ringtoneManager = new RingtoneManager(this);

		connectionStatusImage = (ImageView) findViewById(R.id.imgConnectionStatus);

		vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");

		progressDialog.setCanceledOnTouchOutside(false);

		batteryNameEdit = (EditText) findViewById(R.id.edit_batteryname);
		InputFilter[] filterArray = new InputFilter[1];
		// Caps the battery name at 32 characters as it is typed, so validateInputs never sees a
		// longer name.
		filterArray[0] = new InputFilter.LengthFilter(32);
		batteryNameEdit.setFilters(filterArray);

		ampHourEdit = (EditText) findViewById(R.id.edit_amphr);

		relay1Check = (CheckBox) findViewById(R.id.chk_batterycheck_relay_1);
		relay2Check = (CheckBox) findViewById(R.id.chk_batterycheck_relay_2);

		batteryVoltageSpinner = (CustomSpinner) findViewById(R.id.batteryvoltagespinner);
		batteryVoltageSpinner.setAdapter(new OptionAdapter(this, volt_ranges,
				false));

		socWarningEdit = (EditText) findViewById(R.id.edit_socwarning);
		socWarningTypeSpinner = (CustomSpinner) findViewById(R.id.socwarningtype);
		socWarningTypeSpinner.setAdapter(new OptionAdapter(this, warnings,
				false));

		lbaWarningEdit = (EditText) findViewById(R.id.edit_lbawarning);
		lbaWarningTypeSpinner = (CustomSpinner) findViewById(R.id.lbawarningtype);
		lbaWarningTypeSpinner.setAdapter(new OptionAdapter(this, warnings,
				false));

		tempUnitSpinner = (CustomSpinner) findViewById(R.id.tempunitspinner);
		tempUnitSpinner.setAdapter(new OptionAdapter(this, temp_unit, false));

		batteryAgeSpinner = (CustomSpinner) findViewById(R.id.batteryagespinner);
		batteryAgeSpinner
				.setAdapter(new OptionAdapter(this, battery_ages, false));

	}

	// Handle the dialog menu actions.
	public void handleMenuChoice(int i) {

		// With the two-item menu last built by showConnectionDialog, "Cancel" sits at index 1.
		// Shifting it to 2 makes it behave like "Continue" instead of "Delete Connection".
		if (menuItem.length == 2) {
			if (i == 1) {
				i = i + 1;
			}
		}
		switch (i) {

		// Jump to devices found screen.
		case 0:
			// Checks run in order: no adapter returns to tab 0, a disabled adapter asks to enable
			// Bluetooth, and an active stream asks before reconnecting. Otherwise a saved battery
			// is confirmed for deletion before the picker opens, and with no saved battery the
			// picker opens at once.
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				if (mBluetoothAdapter.isEnabled()) {
					if (!batteryCheck.isStreaming()) {
						if (!batteryCheck.updateDevice()) {
							openNewConnection();
						} else {
							confirmDelete(true);
						}
					} else {
						confirmConnect(true);
					}
				} else {
					askEnableBluetooth();
				}
			} else {
				batteryCheck.selectTab(0);
			}
			break;

		// Delete Connection to device
		case 1:
			// Delete needs a saved battery. Without one, a toast is shown and the menu is rebuilt
			// so the user can pick again.
			if (!batteryCheck.updateDevice()) {
				Toast.makeText(getApplicationContext(),
						"No battery is added...", Toast.LENGTH_SHORT).show();
				showConnectionDialog();
			} else {
				if (!batteryCheck.isStreaming()) {
					confirmDelete(false);
				} else {
					confirmConnect(false);
				}
			}
			break;

		// Request the configuration of the connected battery.
		case 2:
			// Continue rereads both configs from the connected battery and marks setup as in
			// progress.
			requestConfig();
			setupFlag = true;
			break;
		}
	}

	// Function to populate the alarm configuration read from the device.
	public void updateReading(AlarmConfig alarm_config) {
		if (alarm_config != null) {
			try {
				// The device keeps the SOC threshold in tenths of a percent, the scale
				// onSaveButtonClick multiplies by. For example, 200 becomes 20, and an undervolt
				// of 10500 mV shows as 10.5.
				socWarningEdit.setText(String.valueOf(alarm_config
						.getStateOfChargeLowThreshold() / 10));
				lbaWarningEdit.setText(String.valueOf(alarm_config
						.getUndervoltThreshold() / 1e3f));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The loading dialog is dismissed even when the config is null or the fields fail to
		// update.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	// Function to populate the battery configuration read from the device.
	public void populateFields(BatteryConfig battery_config) {
		if (battery_config != null) {

			// Listeners are removed so that the setSelection calls below do not open the ringtone
			// picker.
			socWarningTypeSpinner.setOnItemSelectedListener(null);
			lbaWarningTypeSpinner.setOnItemSelectedListener(null);
			selectedFlag = false;
			batteryNameEdit.setText(battery_config.getBatteryName().toString());

			// A threshold above 20000 mV is taken as the 24 V setting (index 1). Save writes 26200
			// for 24 V and 13100 for 12 V, and twelveVoltBattery is set only for 12 V, matching
			// onSaveButtonClick.
			if (battery_config.getFullChargeThresholdVolts() > 20000) {
				AppState.twelveVoltBattery = false;
				batteryVoltageSpinner.setSelection(1);
			} else {
				AppState.twelveVoltBattery = true;
				batteryVoltageSpinner.setSelection(0);
			}
			// Capacity is divided by 1000 for display, and saving appends "000". For example,
			// 100000 shows as 100 and is written back as 100000.
			ampHourEdit.setText(""
					+ (battery_config.getBatteryRatedCapacity() / 1000));
			// The temperature unit comes from local preferences, not from the device. The default
			// "0" selects the first unit.
			tempUnitSpinner.setSelection(Integer.valueOf(preferences.getString(
					AppState.temperatureUnitKey, "0")));
			// Months map to spinner index as follows: 0 gives 0, more than 120 gives 10, otherwise
			// age/12 (integer division) rounded up to at least 1. For example, 30 months gives
			// 30/12 = 2, so index 2, and saving writes index*12 = 24 months back.
			switch (battery_config.getBatteryAge()) {
			case 0:
				batteryAgeSpinner.setSelection(0);
				break;
			default:
				if (battery_config.getBatteryAge() > 120) {
					batteryAgeSpinner.setSelection(10);
				} else {
					if (battery_config.getBatteryAge() / 12 <= 1) {
						batteryAgeSpinner.setSelection(1);
					} else {
						if (battery_config.getBatteryAge() / 12 <= 2) {
							batteryAgeSpinner.setSelection(2);
						} else {
							if (battery_config.getBatteryAge() / 12 <= 3) {
								batteryAgeSpinner.setSelection(3);
							} else {
								if (battery_config.getBatteryAge() / 12 <= 4) {
									batteryAgeSpinner.setSelection(4);
								} else {
									if (battery_config.getBatteryAge() / 12 <= 5) {
										batteryAgeSpinner.setSelection(5);
									} else {
										if (battery_config.getBatteryAge() / 12 <= 6) {
											batteryAgeSpinner.setSelection(6);
										} else {
											if (battery_config.getBatteryAge() / 12 <= 7) {
												batteryAgeSpinner
														.setSelection(7);
											} else {
												if (battery_config
														.getBatteryAge() / 12 <= 8) {
													batteryAgeSpinner
															.setSelection(8);
												} else {
													if (battery_config
															.getBatteryAge() / 12 <= 9) {
														batteryAgeSpinner
																.setSelection(9);
													} else {
														if (battery_config
																.getBatteryAge() / 12 <= 10) {
															batteryAgeSpinner
																	.setSelection(10);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				break;
			}

			// Index 0 of alarmSettings holds the SOC warning type and index 3 the LBA type.
			// saveAndQuery reads ringtone strings from indexes 2 and 5.
			if (AppState.alarmSettings.size() != 0) {
				try {
					socWarningTypeSpinner.setSelection(Integer.valueOf(AppState.alarmSettings
							.get(0)));
					lbaWarningTypeSpinner.setSelection(Integer.valueOf(AppState.alarmSettings
							.get(3)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Unable to get the alarm information...",
						Toast.LENGTH_SHORT).show();
			}

			// Posts message code 15 to the parent's handler 1.5 seconds after the fields are
			// filled.
			Message msg = batteryCheck.handler.obtainMessage(15);
			batteryCheck.handler.sendMessageDelayed(msg, 1500);
		}
	}

	// Function to confirm the delete battery action.
	public void confirmDelete(final boolean connectNew) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you really want to delete the battery?")
				.setPositiveButton("Yes", new SetupConfirmDeleteListener(this, connectNew))
				.setNegativeButton("No", new SetupDismissListener(this));
		dialog = builder.create();
		dialog.show();
	}

	protected void showSetupIfNeeded() {

		// Runs only while AppState is not ready. It stops any Bluetooth discovery, shows the menu
		// and marks the app ready, so repeated resumes do not reopen the menu.
		if (!AppState.isReady()) {
			batteryCheck.cancelDiscovery();
			showConnectionDialog();
			AppState.setReady(true);
		}
	}

	// Function to pick the ringtone for SOC and LBA warnings.
	public void pickRingtone(int i) {

		Intent pickRingtoneintent = new Intent(
				RingtoneManager.ACTION_RINGTONE_PICKER);
		pickRingtoneintent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_RINGTONE);
		pickRingtoneintent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
				"Ringtone");
		pickRingtoneintent.getBooleanExtra(
				RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);

		String existingUri = null;
		if (existingUri != null) {
			pickRingtoneintent.putExtra(
					RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(existingUri));
		} else {
			pickRingtoneintent.putExtra(
					RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					(Uri) null);
		}
		// The request code (15 for SOC, 16 for LBA) tells onActivityResult which URI field to
		// fill.
		startActivityForResult(pickRingtoneintent, i);
	}

	/**
	 * Yes drops the link and the saved device; with connectNew the device picker then opens,
	 * without it the screen returns to tab 0.
	 */
	public void confirmConnect(final boolean connectNew) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				connectNew ? "You are already connected to a battery. Do you wish to connect to a different battery?"
						: "Confirm to delete battery connection?")
				.setPositiveButton("Yes", new SetupConfirmConnectListener(this, connectNew))
				.setNegativeButton("Cancel", new SetupCancelListener(this));
		dialog = builder.create();
		dialog.show();
	}

	// Function to ask permission from user to enable the bluetooth.
	public void askEnableBluetooth() {

		// setCancelable(false) means the dialog can be left only through Yes or No, not with BACK.
		dialog = new AlertDialog.Builder(this)
				.setTitle("Bluetooth Permission Request")
				.setMessage("Application requests to turn on the Bluetooth. Continue?")
				.setPositiveButton("Yes",
						new EnableBluetoothListener(SetupScreen.this))
				.setNegativeButton("No",
						new SetupBluetoothDismissListener(SetupScreen.this))
				.setCancelable(false).create();
		dialog.show();
	}

	/**
	 * Once saved, this stores the temperature unit locally, saves the alarm sounds, rereads both
	 * configs and returns to tab 0. The loading dialog is cleared in either case.
	 */
	protected void saveAndQuery(final boolean saved) {
		if (saved) {
			int id;
			// Stores the spinner position as a string, which populateFields reads back with
			// Integer.valueOf.
			preferences.putString(AppState.temperatureUnitKey,
					String.valueOf(tempUnitSpinner.getSelectedItemPosition()));

			String soc_ring_string = (soc_ring_uri != null) ? soc_ring_uri
					.toString() : "";
			String lba_ring_string = (lba_ring_uri != null) ? lba_ring_uri
					.toString() : "";

			// For types 0 and 2, or when a new tone was picked, the picked URI is stored, or "" if
			// none was picked. For types 1 and 3 with no new pick, the value stored at index 2 is
			// kept. For example, type 1 with no pick keeps the earlier tone.
			String new_soc_string = (socWarningTypeSpinner
					.getSelectedItemPosition() == 0 || socWarningTypeSpinner
					.getSelectedItemPosition() == 2) || (soc_ring_uri != null) ? soc_ring_string
					: AppState.alarmSettings.get(2);
			String new_lba_string = (lbaWarningTypeSpinner
					.getSelectedItemPosition() == 0 || lbaWarningTypeSpinner
					.getSelectedItemPosition() == 2) || (lba_ring_uri != null) ? lba_ring_string
					: AppState.alarmSettings.get(5);

			// A failure here is only printed, so the rereads below still run.
			try {
				batteryCheck.database
						.updateAlarmSettings(
								socWarningTypeSpinner.getSelectedItemPosition(),
								socWarningEdit.getText().toString(),
								new_soc_string,
								lbaWarningTypeSpinner.getSelectedItemPosition(),
								lbaWarningEdit.getText().toString(),
								new_lba_string);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Each request gets a random id, passed to writeData along with tag 2 or 4.
			// requestConfig and onActivityResult use the same pair.
			id = AppState.randomNumber();
			batteryCheck
					.writeData(
							("{\"jsonrpc\": \"2.0\", \"method\": \"GetConfig\", \"params\": {}, \"id\": "
									+ id + "}\r").getBytes(), 2, id);
			try {
				// The 100 ms pause on the UI thread spaces out the two writes.
				Thread.sleep(100);
			} catch (Exception e) {
			}
			int second_id = AppState.randomNumber();
			batteryCheck
					.writeData(
							("{\"jsonrpc\": \"2.0\", \"method\": \"GetAlarmConfig\", \"params\": {}, \"id\": "
									+ second_id + "}\r").getBytes(), 4,
							second_id);

			batteryCheck.selectTab(0);
		}
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	protected void openNewConnection() {
		// The current stream and link are dropped before the picker opens. Its result returns
		// under request code 0.
		batteryCheck.setStreaming(false);
		batteryCheck.disconnect();
		Intent intent = new Intent(this, NewConnScreen.class);
		startActivityForResult(intent, 0);
	}

	protected void resetBluetoothIcon() {
		// Acts only after a config request has been made from this screen.
		if (setupFlag) {
			connectionStatusImage
					.setBackgroundDrawable(getApplicationContext()
							.getResources().getDrawable(
									R.drawable.bluetooth_inactive));
			batteryCheck.selectTab(0);
		}
	}

	protected void requestConfig() {

		// progressDialog is shown here and dismissed in updateReading. When there is no stream,
		// the screen returns to tab 0 instead.
		if (batteryCheck.isStreaming() == true) {
			progressDialog.show();
			int id;
			id = AppState.randomNumber();
			batteryCheck
					.writeData(
							("{\"jsonrpc\": \"2.0\", \"method\": \"GetConfig\", \"params\": {}, \"id\": "
									+ id + "}\r").getBytes(), 2, id);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			int second_id = AppState.randomNumber();
			batteryCheck
					.writeData(
							(("{\"jsonrpc\": \"2.0\", \"method\": \"GetAlarmConfig\", \"params\": {}, \"id\": "
									+ second_id + "}\r")).getBytes(), 4,
							second_id);
		} else {
			batteryCheck.selectTab(0);
		}
	}

	// Validate the inputs entered by user
	protected boolean validateInputs() {
		// Checks run in a fixed order, and the first failure shows a toast and returns false. The
		// name must be non-blank, must not start or end with a space, and may contain only
		// letters, digits, spaces and ~. This keeps quotes out of the JSON that onSaveButtonClick
		// builds by string concatenation.
		if (batteryNameEdit.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(),
					"Battery name cannot be blank...", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else {
			if (batteryNameEdit.getText().toString().startsWith(" ")
					|| batteryNameEdit.getText().toString().endsWith(" ")) {
				Toast.makeText(getApplicationContext(),
						"Battery name cannot start or end with a space...",
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				if (!batteryNameEdit.getText().toString()
						.matches("^[a-zA-Z0-9 ~]*")) {
					Toast.makeText(
							getApplicationContext(),
							"Battery name cannot contain special characters "
									+ "other than space and ~...",
							Toast.LENGTH_SHORT).show();
					return false;
				} else {
					// Amp hours must be a whole number from 7 to 800. Blank is rejected.
					if (ampHourEdit.getText().toString().contains(".")) {
						Toast.makeText(getApplicationContext(),
								"AMP HOUR cannot contain decimal point...",
								Toast.LENGTH_SHORT).show();
						return false;
					} else {
						if (!ampHourEdit.getText().toString().equals("")) {
							double amphr = Double.valueOf(ampHourEdit
									.getText().toString());
							if (amphr < 7 || amphr > 800) {
								Toast.makeText(getApplicationContext(),
										"AMP HOUR is out of range...\n Range: 7 to 800",
										Toast.LENGTH_SHORT).show();
								return false;
							} else {
								// The SOC warning must be a whole number from 1 to 100. Blank is
								// rejected.
								if (socWarningEdit.getText().toString()
										.contains(".")) {
									Toast.makeText(
											getApplicationContext(),
											"SOC warning cannot contain decimal point...",
											Toast.LENGTH_SHORT).show();
									return false;
								} else {
									if (!socWarningEdit.getText().toString()
											.equals("")) {
										double socWarning = Double
												.valueOf(socWarningEdit
														.getText().toString());
										if (socWarning < 1 || socWarning > 100) {
											Toast.makeText(
													getApplicationContext(),
													"SOC warning is out of range...\n Range: 1% to 99%",
													Toast.LENGTH_SHORT).show();
											return false;
										} else {
											// A trailing point gets a "0" appended, so "10."
											// becomes "10.0". More than one decimal is rejected:
											// for "10.55", length1 is 5 and length2 is 3, and the
											// difference of 2 fails.
											if (lbaWarningEdit.getText()
													.toString().contains(".")) {
												int length1 = lbaWarningEdit
														.getText().toString()
														.length();
												int length2 = lbaWarningEdit
														.getText().toString()
														.indexOf(".") + 1;
												if (length1 == length2) {
													String newString = lbaWarningEdit
															.getText()
															.toString();
													lbaWarningEdit
															.setText(newString
																	+ "0");
												}

												if ((length1 - length2) > 1) {
													Toast.makeText(
															getApplicationContext(),
															"Low valtage warning can contain only one decimal place.",
															Toast.LENGTH_SHORT)
															.show();
													return false;
												}
											}
											if (!lbaWarningEdit.getText()
													.toString().equals("")) {
												double lbaWarning = Double
														.valueOf(lbaWarningEdit
																.getText()
																.toString());
												// The range depends on the voltage spinner: 9.0 to
												// 12.0 V for index 0 (12 V) and 18.0 to 24.0 V
												// otherwise. The non-short-circuit | gives the same
												// result as ||.
												if (batteryVoltageSpinner
														.getSelectedItemPosition() == 0) {
													if (lbaWarning < 9.0
															| lbaWarning > 12.0) {
														Toast.makeText(
																getApplicationContext(),
																"Low voltage warning is out of range.\n "
																		+ "Range: 9.0V to 12.0V",
																Toast.LENGTH_SHORT)
																.show();
														return false;
													}
												} else {
													if (lbaWarning < 18.0
															| lbaWarning > 24.0) {
														Toast.makeText(
																getApplicationContext(),
																"Low voltage warning is out of range.\n "
																		+ "Range: 18.0V to 24.0V",
																Toast.LENGTH_SHORT)
																.show();
														return false;
													}
												}
											} else {
												Toast.makeText(
														getApplicationContext(),
														"Low voltage warning cannot be blank.",
														Toast.LENGTH_SHORT)
														.show();
												return false;
											}
										}
									} else {
										Toast.makeText(getApplicationContext(),
												"SOC warning cannot be blank...",
												Toast.LENGTH_SHORT).show();
										return false;
									}
								}
							}
						} else {
							Toast.makeText(getApplicationContext(),
									"AMP HOUR cannot be blank...",
									Toast.LENGTH_SHORT).show();
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	protected void setSpinnerListeners() {
		// The voltage spinner listener resets the LBA field to its default whenever a selection is
		// delivered.
		socWarningTypeSpinner.setOnItemSelectedListener(this);
		lbaWarningTypeSpinner.setOnItemSelectedListener(this);
		batteryVoltageSpinner.setOnItemSelectedListener(this);
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
		switch (requestcode) {
		// Request code 15 is the SOC ringtone pick. A cancelled pick leaves soc_ring_uri unchanged
		// and shows a toast.
		case 15:
			// Get the soc ring tone URI
			if (resultcode == RESULT_OK) {

				soc_ring_uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				try {
					// Any exception from setting the default ringtone is ignored, and the picked
					// URI is still kept.
					RingtoneManager.setActualDefaultRingtoneUri(this,
							resultcode, soc_ring_uri);
				} catch (Exception e) {
				}
			} else {
				// Warn the user that ringtone is not set
				Toast.makeText(getApplicationContext(), "Ringtone not set...",
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Request code 16 is the LBA ringtone pick, handled the same way as SOC.
		case 16:
			// Get the lba ring tone URI
			if (resultcode == RESULT_OK) {
				lba_ring_uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				try {
					RingtoneManager.setActualDefaultRingtoneUri(this,
							resultcode, lba_ring_uri);
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(getApplicationContext(), "Ringtone not set...",
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Request code 0 is the result from NewConnScreen. On result code 1, the parent switches
		// to tab 1 if HomeScreen is current, connects, and requests both configs as requestConfig
		// does. Any other result returns to tab 0.
		case 0:
			if (resultcode == 1) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
				if (batteryCheck.getCurrentActivity().getLocalClassName()
						.equals("HomeScreen")) {
					batteryCheck.selectTab(1);
				}
				batteryCheck.connect();
				int id;
				id = AppState.randomNumber();
				batteryCheck
						.writeData(
								("{\"jsonrpc\": \"2.0\", \"method\": \"GetConfig\", \"params\": {}, \"id\": "
										+ id + "}\r").getBytes(), 2, id);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				int second_id = AppState.randomNumber();
				batteryCheck
						.writeData(
								("{\"jsonrpc\": \"2.0\", \"method\": \"GetAlarmConfig\", \"params\": {}, \"id\": "
										+ second_id + "}\r").getBytes(), 4,
								second_id);
				// Set so that onPause leaves any open dialog showing while the replies arrive.
				setupFlag = true;
			} else {
				batteryCheck.selectTab(0);
			}
			break;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Switches the window to a 32-bit RGBA pixel format once it is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onBackPressed() {
		// BACK with a dialog open acts like Continue. With no dialog showing, or none made yet, it
		// does nothing, because super is not called.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			requestConfig();
			setupFlag = true;
		}
	}

	public void onCancelButtonClick(View view) {
		batteryCheck.selectTab(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_screen);
		AppState.applyFont(this, findViewById(android.R.id.content));
		initViews();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, final View view,
			final int position, long id) {
		switch (parent.getId()) {
		case R.id.socwarningtype:
			// Types 1 and 3 open the ringtone picker for the spinner that changed.
			if (position == 1 || position == 3) {
				pickRingtone(15);
			}
			break;
		case R.id.lbawarningtype:
			if (position == 1 || position == 3) {
				pickRingtone(16);
			}
			break;
		case R.id.batteryvoltagespinner:
			// Index 1 (24 V) sets the LBA default to 20.0 V. Any other index forces index 0 and
			// 10.0 V. Both defaults fall inside the ranges validateInputs accepts.
			if ((parent.getSelectedItemPosition() == 1)) {
				lbaWarningEdit.setText("20.0");
			} else {
				batteryVoltageSpinner.setSelection(0);
				lbaWarningEdit.setText("10.0");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Reopens the ringtone picker when the current position is 1 or 3, matching
		// onItemSelected.
		switch (parent.getId()) {
		case R.id.socwarningtype:
			if (parent.getSelectedItemPosition() == 1
					|| parent.getSelectedItemPosition() == 3) {
				pickRingtone(15);
			}
			break;
		case R.id.lbawarningtype:
			if (parent.getSelectedItemPosition() == 1
					|| parent.getSelectedItemPosition() == 3) {
				pickRingtone(16);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The dialog is dismissed only when no setup request is in progress.
		if ((!setupFlag) && (dialog != null) && (dialog.isShowing())) {
			dialog.dismiss();
		}

		// Any exception from the spinner calls or the sleep is printed, not rethrown.
		try {

			batteryVoltageSpinner.onDetachedFromWindow();
			tempUnitSpinner.onDetachedFromWindow();
			batteryAgeSpinner.onDetachedFromWindow();
			lbaWarningTypeSpinner.onDetachedFromWindow();
			socWarningTypeSpinner.onDetachedFromWindow();

			Thread.sleep(100);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {

		// Once the app is ready, a lost stream sends the screen back to tab 0.
		if (AppState.isReady() && !batteryCheck.isStreaming()) {
			batteryCheck.selectTab(0);
		}

		// The status icon follows the stream state, and a stopped stream also disconnects the
		// link.
		if (batteryCheck.isStreaming() == false) {
			connectionStatusImage
					.setBackgroundDrawable(getApplicationContext()
							.getResources().getDrawable(
									R.drawable.bluetooth_inactive));
			batteryCheck.disconnect();
		} else {
			connectionStatusImage
					.setBackgroundDrawable(getApplicationContext()
							.getResources().getDrawable(
									R.drawable.bluetooth_active));
		}
		super.onResume();

	}

	// Save button handler on setup screen.
	public void onSaveButtonClick(View view) {
		// Nothing is sent unless every check in validateInputs passes.
		boolean validInput = validateInputs();
		if (validInput == true) {

			if (!progressDialog.isShowing())
				progressDialog.show();

			String setFullChargeThreshVolts = "13100";

			// 12 V (index 0) writes 13100 mV and sets twelveVoltBattery, while 24 V writes 26200 mV.
			// populateFields splits the two at 20000.
			if (batteryVoltageSpinner.getSelectedItemPosition() == 0) {
				AppState.twelveVoltBattery = true;
				setFullChargeThreshVolts = "13100";
			} else {
				setFullChargeThreshVolts = "26200";
				AppState.twelveVoltBattery = false;
			}

			// Volts become millivolts: "10.5" gives 10500. validateInputs has already rejected
			// blank values and extra decimals.
			int undervoltage = (int) (Float.valueOf(lbaWarningEdit.getText()
					.toString()) * 1000);
			// Whole percent, sent ×10 below: 20 becomes 200.
			int alarmStateOfCharge = Integer.valueOf(socWarningEdit.getText()
					.toString());

			String params = "";
			params += ("\"BatteryName\":\"" + batteryNameEdit.getText()
					.toString() + "\"");

			params += (",\"FullChargeThresholdVolts\":" + setFullChargeThreshVolts);
			// Age is sent as index × 12 months: index 3 gives 36.
			params += (",\"BatteryAge\":" + batteryAgeSpinner
					.getSelectedItemPosition() * 12);
			// Appending "000" scales amp hours by 1000: "100" becomes 100000.
			params += (",\"BatteryRatedCapacity\":"
					+ ampHourEdit.getText().toString() + "000");

			int id = AppState.randomNumber();
			String btParamString = "{\"jsonrpc\": \"2.0\", \"method\": "
					+ "\"SetConfig\", \"params\": {" + params + "}, \"id\": "
					+ id + "}\r";

			Log.i("Params", btParamString);

			// SetConfig is sent whether or not the stream is active, tagged 6 with its own id.
			batteryCheck.writeData(btParamString.getBytes(), 6, id);

			params = "";
			params += "\"UndervoltThreshold\":" + undervoltage;
			params += ",\"StateOfChargeLowThreshold\":"
					+ (alarmStateOfCharge * 10);

			int second_id = AppState.randomNumber();

			CheckBox chk_relay_1 = (CheckBox) findViewById(R.id.chk_batterycheck_relay_1);
			CheckBox chk_relay_2 = (CheckBox) findViewById(R.id.chk_batterycheck_relay_2);

			// Relay 1 adds bit 1 and relay 2 adds bit 2, so both give 3. With neither checked, the
			// key is left out of the request.
			int relay_values = 0;
			if (chk_relay_1.isChecked()) {
				relay_values = 1;
			}

			if (chk_relay_2.isChecked()) {
				relay_values += 2;
			}

			if (relay_values != 0) {
				params += ", \"AlarmRelayEnableBitmask\":" + relay_values;
			}

			String btAlarmParamString = "{\"jsonrpc\": \"2.0\", \"method\": "
					+ "\"SetAlarmConfig\", \"params\": {" + params
					+ "}, \"id\": " + second_id + "}\r";

			Log.i("Params", btAlarmParamString);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			// SetAlarmConfig is written, tagged 7, only while streaming. Otherwise the screen
			// returns to tab 0.
			if (batteryCheck.isStreaming()) {
				batteryCheck.writeData(btAlarmParamString.getBytes(), 7,
						second_id);
			} else {
				batteryCheck.selectTab(0);
			}
		}
	}
}
