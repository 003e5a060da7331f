/*
 * Main-thread message handler that turns Bluetooth, connection and device-data events into screen
 * updates and shared state. For each message it first reads the id of the current tab and casts
 * the current activity to that screen, so at most one screen reference is set and only that screen
 * is touched. Codes 0, 1, 3 and 4 come from BluetoothEventReceiver, 14 comes from
 * AlarmSnoozeListener and 1000 is posted by this handler itself. The alarm cleanup (dismiss the
 * dialog, stop the sound, cancel vibration) is repeated for Bluetooth off, device lost and
 * connection ended.
 */
package com.valnetor.batterycheck;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valnetor.batterycheck.bluetooth.BluetoothService;
import com.valnetor.batterycheck.model.AlarmConfig;
import com.valnetor.batterycheck.model.BatteryConfig;
import com.valnetor.batterycheck.model.BatteryStatus;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.TransientObjectStore;

class BatteryCheckHandler extends Handler {
    final BatteryCheck activity;

    BatteryCheckHandler(BatteryCheck activity) {
        this.activity = activity;
    }

    @SuppressLint({"HandlerLeak", "ShowToast"})
    @Override
    public void handleMessage(Message msg) {
        // All four references start null. Each case checks them before use, so work that belongs
        // to a screen that is not showing is skipped.
        HomeScreen homeLink = null;
        SetupScreen setupLink = null;
        DashboardScreen dashboardLink = null;
        InfoScreen infoLink = null;
        // An id other than the four below leaves every reference null. In that case only the parts
        // of each case that do not depend on a screen run.
        String currentTabId = activity.getLocalActivityManager().getCurrentId();
        if (currentTabId.equals("tabHOME")) {
            homeLink = (HomeScreen) activity.getLocalActivityManager()
                    .getCurrentActivity();
        } else if (currentTabId.equals("tabSET-UP")) {
            setupLink = (SetupScreen) activity.getLocalActivityManager()
                    .getCurrentActivity();
        } else if (currentTabId.equals("tabDASHBOARD")) {
            dashboardLink = (DashboardScreen) activity
                    .getLocalActivityManager().getCurrentActivity();
        } else if (currentTabId.equals("tabINFO")) {
            infoLink = (InfoScreen) activity.getLocalActivityManager()
                    .getCurrentActivity();
        }
        switch (msg.what) {
            // On the set-up tab neither the toast nor startPolling runs, but the home screen is
            // still refreshed when it is the one showing.
            case 0:
                // Bluetooth turned on
                if (setupLink == null) {
                    Toast.makeText(activity.getApplicationContext(),
                            "Bluetooth turned on...", Toast.LENGTH_SHORT).show();
                    activity.startPolling();
                }
                if (homeLink != null) {
                    homeLink.updateConnectionStatus();
                }
                break;
            // Outside set-up, discovery only produces a toast. On the set-up tab it is cancelled
            // as soon as it starts.
            case 1:
                // discovery started
                if (setupLink == null) {
                    Toast.makeText(activity.getApplicationContext(),
                            "Searching...", Toast.LENGTH_SHORT).show();
                } else {
                    activity.bluetoothAdapter.cancelDiscovery();
                }
                break;
            case 3:
                // Bluetooth turned off
                Toast.makeText(activity.getBaseContext(),
                        "Bluetooth turned off...", Toast.LENGTH_SHORT).show();
                // This try wraps only the alert cleanup, so an alarmSettings entry that is not a
                // number still lets the screens below be reset.
                try {
                    if (activity.alertDialog != null && activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                        if (activity.mediaPlayer != null) {
                            if (activity.mediaPlayer.isPlaying()) {
                                activity.mediaPlayer.stop();
                            }
                        }
                        // Entries 0 and 3 of alarmSettings are numeric strings. The vibrator is
                        // cancelled only when one of them parses to 2 or 3.
                        if (Integer
                                .valueOf(AppState.alarmSettings
                                                .get(0)) == 2
                                || Integer
                                .valueOf(AppState.alarmSettings
                                                .get(0)) == 3) {
                            activity.vibrator.cancel();
                        }
                        if (Integer
                                .valueOf(AppState.alarmSettings
                                                .get(3)) == 2
                                || Integer
                                .valueOf(AppState.alarmSettings
                                                .get(3)) == 3) {
                            activity.vibrator.cancel();
                        }
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
                if (homeLink != null) {
                    homeLink.onBluetoothOff();
                    homeLink.hideConnectionStatus();
                }
                if (setupLink != null) {
                    setupLink.resetBluetoothIcon();
                    // After the icon reset, the set-up and info screens both switch to tab 0. The
                    // home and dashboard screens stay where they are.
                    activity.selectTab(0);
                }
                if (infoLink != null) {
                    infoLink.setDisconnectedIcon();
                    activity.selectTab(0);
                }
                if (dashboardLink != null) {
                    dashboardLink.resetStatus();
                }
                break;
            case 4:
                // remote device found during discovery
                if (setupLink == null) {
                    // The address arrives under currentDeviceAddressKey, where
                    // BluetoothEventReceiver put it for ACTION_FOUND.
                    String deviceAddress = msg.getData().getString(
                            AppState.currentDeviceAddressKey);
                    BluetoothDevice device = activity.bluetoothAdapter
                            .getRemoteDevice(deviceAddress);
                    // Only a device whose name is non-null, non-empty and contains one of the two
                    // given substrings qualifies. All other devices are ignored without a message.
                    if (device.getName() != null && device.getName().length() > 0
                            && (device.getName().contains("BCheck")
                            | device.getName().contains("Acme PowerMeter"))) {
                        // Reconnects only to the address held in previousDeviceAddress, which is
                        // set in case 9.
                        if (device.getAddress()
                                .equals(AppState.previousDeviceAddress)) {
                            // Discovery is stopped before connecting, because an ongoing Bluetooth
                            // discovery slows connection attempts.
                            activity.bluetoothAdapter.cancelDiscovery();
                            try {
                                // Any previous connection is closed and dropped before a new one
                                // is made, so at most one BluetoothService is kept.
                                if (activity.connection != null) {
                                    activity.connection.close();
                                    activity.connection = null;
                                }
                                activity.connection = new BluetoothService(
                                        activity, activity.handler);
                                activity.logger
                                        .log("BTSERVICE:callstart=<MESSAGE_REMOTE_DEVICE_FOUND>");
                                activity.connection.start();
                                activity.connection.connect(device);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // A device found while the set-up tab is showing does not reconnect. Polling
                    // and streaming are stopped instead.
                    activity.stopPolling();
                    activity.setStreaming(false);
                }
                break;
            case 5:
                // device lost
                Toast.makeText(activity.getApplicationContext(),
                        "BatteryCheck device lost...", Toast.LENGTH_SHORT).show();
                // Unlike case 3, disconnect, startPolling and the alert cleanup share one try. An
                // exception in any of them skips the rest of this block, but the screen resets
                // below still run.
                try {
                    activity.disconnect();
                    activity.startPolling();
                    if (activity.alertDialog != null && activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                        if (activity.mediaPlayer != null) {
                            if (activity.mediaPlayer.isPlaying()) {
                                activity.mediaPlayer.stop();
                            }
                        }
                        if (Integer
                                .valueOf(AppState.alarmSettings
                                                .get(0)) == 2
                                || Integer
                                .valueOf(AppState.alarmSettings
                                                .get(0)) == 3) {
                            activity.vibrator.cancel();
                        }
                        if (Integer
                                .valueOf(AppState.alarmSettings
                                                .get(3)) == 2
                                || Integer
                                .valueOf(AppState.alarmSettings
                                                .get(3)) == 3) {
                            activity.vibrator.cancel();
                        }
                    }
                    activity.silenceAlert();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (homeLink != null) {
                    homeLink.updateConnectionStatus();
                    homeLink.onBluetoothOff();
                }
                if (dashboardLink != null) {
                    dashboardLink.resetStatus();
                }
                if (setupLink != null) {
                    setupLink.resetBluetoothIcon();
                }
                if (infoLink != null) {
                    infoLink.setDisconnectedIcon();
                }
                break;
            case 6:
                // Only logs the new state carried in arg1. No screen changes.
                Log.i("Handler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
                break;
            case 7:
                Toast.makeText(activity.getApplicationContext(),
                        msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT).show();
                break;
            case 8:
            // Codes 8 and 16 take the same path.
            case 16:
                // connection ended; show the reported reason
                activity.setStreaming(false);
                // The Bundle must carry a "toast" string. An empty string means the end is logged
                // but no toast is shown.
                String message = msg.getData().getString("toast");
                activity.logger.log("BATTERYCHECK:onHandleMessage<"
                        + message + ">");
                // The reason is shown only when the user has not cancelled the connection, and
                // only when the text is not empty.
                if (!AppState.connectionCancelled) {
                    if (!message.equals("")) {
                        Toast.makeText(activity.getApplicationContext(),
                                msg.getData().getString("toast"),
                                Toast.LENGTH_LONG).show();
                    }

                }

                // Same alert cleanup as case 3. This catch also covers a too-short alarmSettings
                // list.
                try {
                    if (activity.alertDialog != null && activity.alertDialog.isShowing()) {
                        activity.alertDialog.dismiss();
                        if (activity.mediaPlayer != null) {
                            if (activity.mediaPlayer.isPlaying()) {
                                activity.mediaPlayer.stop();
                            }
                        }
                        if (Integer
                                .valueOf(AppState.alarmSettings
                                                .get(0)) == 2
                                || Integer
                                .valueOf(AppState.alarmSettings
                                                .get(0)) == 3) {
                            activity.vibrator.cancel();
                        }
                        if (Integer
                                .valueOf(AppState.alarmSettings
                                                .get(3)) == 2
                                || Integer
                                .valueOf(AppState.alarmSettings
                                                .get(3)) == 3) {
                            activity.vibrator.cancel();
                        }
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                } catch (IllegalStateException | IndexOutOfBoundsException ise) {
                    ise.printStackTrace();
                }
                // silenceAlert and disconnect run whether or not the cleanup above threw. Only
                // disconnect has its own guard.
                activity.silenceAlert();
                try {
                    activity.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (homeLink != null) {
                    homeLink.onBluetoothOff();
                }
                if (dashboardLink != null) {
                    dashboardLink.resetStatus();
                }
                if (setupLink != null) {
                    setupLink.resetBluetoothIcon();
                }
                if (infoLink != null) {
                    infoLink.setDisconnectedIcon();
                }

                break;
            case 9:
                // device connected
                activity.stopPolling();
                if (homeLink != null) {
                    homeLink.hideConnectionStatus();
                    homeLink.requestConfig();
                }
                if (dashboardLink != null) {
                    dashboardLink.showBluetoothActive();
                }
                if (infoLink != null) {
                    infoLink.setConnectedIcon();
                }
                if (setupLink == null) {
                    // Builds a JSON-RPC GetConfig request ended by a carriage return. For id 42 it
                    // reads {"jsonrpc": "2.0", "method": "GetConfig", "params": {}, "id": 42}
                    // followed by \r. The id is also passed to writeData, next to the 2.
                    int requestId = AppState.randomNumber();
                    String configRequest = "{\"jsonrpc\": \"2.0\", \"method\": \"GetConfig\", \"params\": {}, \"id\": "
                            + requestId + "}\r";
                    activity.writeData(configRequest.getBytes(), 2, requestId);
                }
                // A new connection starts with no alert active and every alertStates entry at 0,
                // so a later status with an alarm can raise an alert again.
                activity.alertActive = false;
                for (int i = 0; i < activity.alertStates.length; i++) {
                    activity.alertStates[i] = 0;
                }
                String currentDeviceAddress = msg.getData().getString(
                        AppState.currentDeviceAddressKey);
                String connectedDeviceName = msg.getData().getString(
                        AppState.connectedDeviceNameKey);
                // The address and name are stored in prefs, and previousDeviceAddress is read back
                // from prefs. It is this address that case 4 and AutoConnectTask reconnect to
                // later.
                activity.prefs.putString(AppState.currentDeviceAddressKey,
                        currentDeviceAddress);
                activity.prefs.putString(AppState.connectedDeviceNameKey,
                        connectedDeviceName);

                AppState.previousDeviceAddress = activity.prefs.getString(
                        AppState.currentDeviceAddressKey, "");
                activity.saveDevice(currentDeviceAddress, connectedDeviceName);

                // Streaming is switched on only after the device state has been saved.
                activity.setStreaming(true);
                break;
            case 11:
                // configuration received
                BatteryConfig configLink = null;
                try {
                    // A failed take, or an object of the wrong type, leaves configLink null.
                    // populateFields below then receives null.
                    configLink = (BatteryConfig) TransientObjectStore
                            .take(AppState.getConfigResponseAction);
                    AppState.batteryName = configLink.getBatteryName();
                    // A threshold above 20000 means a 24 V battery: 20001 gives false, 20000 gives
                    // true.
                    if (configLink.getFullChargeThresholdVolts() > 20000) {
                        AppState.twelveVoltBattery = false;
                    } else {
                        AppState.twelveVoltBattery = true;
                    }
                    // updateDevice failures are ignored so the device list is still reloaded.
                    try {
                        activity.database.updateDevice(
                                AppState.previousDeviceAddress,
                                configLink.getBatteryName(), 0, 1);

                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Alarm settings are reloaded from the database on every configuration message,
                // even when take failed.
                AppState.alarmSettings = activity.database.getAlarmSettings();
                if (setupLink != null) {
                    setupLink.populateFields(configLink);
                }
                break;
            case 12:
                // alarm configuration received
                try {
                    // If take fails, activity.alarmConfig keeps its previous value, and that value
                    // is passed to the setup screen.
                    activity.alarmConfig = (AlarmConfig) TransientObjectStore
                            .take(AppState.getConfigResponseAction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (setupLink != null) {
                    setupLink.updateReading(activity.alarmConfig);
                }
                break;
            case 13:
                // result of saving the configuration
                Toast.makeText(activity.getApplicationContext(),
                        msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT).show();
                if (setupLink != null) {
                    // Success is recognised only by the toast text containing this exact phrase.
                    // Any other text calls saveAndQuery(false) and, 200 ms later, message 1000
                    // disconnects and finishes the activity.
                    if (msg.getData()
                            .getString("toast")
                            .contains(
                                    "Configuration saved successfully...")) {
                        setupLink.saveAndQuery(true);
                    } else {
                        setupLink.saveAndQuery(false);
                        Message message1 = activity.handler
                                .obtainMessage(1000);
                        activity.handler.sendMessageDelayed(message1, 200);
                    }
                }
                break;
            case 1000:
                // disconnect and close
                activity.disconnect();
                activity.finish();
                break;
            case 10:
                // status received
                BatteryStatus status = null;
                try {
                    status = (BatteryStatus) TransientObjectStore
                            .take(AppState.getStatusResponseAction);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null status, from a failed or mistyped take, skips this case entirely.
                if (status != null) {
                    // An alert is raised only outside set-up, only when none is active, and only
                    // for states 1 and 2. For example, state 2 with alertActive false calls
                    // triggerAlert(2), while state 3 does nothing. State 0 clears the flag and
                    // every alertStates entry.
                    if (status.getAlarmState() != 0) {
                        if (setupLink == null) {
                            if (!activity.alertActive) {
                                if (status.getAlarmState() == 1
                                        | status.getAlarmState() == 2) {
                                    activity.triggerAlert(status.getAlarmState());
                                }
                            }
                        }
                    } else {
                        activity.alertActive = false;
                        for (int i = 0; i < activity.alertStates.length; i++) {
                            activity.alertStates[i] = 0;
                        }
                    }
                    try {
                        // Every non-null status is saved as the last record for
                        // previousDeviceAddress, whichever tab is showing, before the screens are
                        // updated. A failed save is only printed.
                        activity.database.saveLastRecord(
                                AppState.previousDeviceAddress,
                                status.getBatteryVolts(),
                                status.getBatteryCurrent(),
                                status.getBatteryTemperature(),
                                status.getBatteryStateOfCharge(),
                                status.getDischargeTimeRemaining(),
                                status.getBatteryStateOfHealth(),
                                status.getAlarmState(),
                                status.getChargeDischargeStatus());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (homeLink != null) {
                        homeLink.onStatusChanged(status);
                    }
                    if (dashboardLink != null) {
                        dashboardLink.displayStatus(status);
                    }
                }
                break;
            case 14:
                // sent by the snooze button after its delay
                activity.dismissAlert(msg.getData().getInt("AlarmBitMask"));
                break;
            case 15:
                // Has an effect only while the set-up tab is showing.
                if (setupLink != null) {
                    setupLink.setSpinnerListeners();
                }
                break;
            default:
                break;
        }
    }
}
