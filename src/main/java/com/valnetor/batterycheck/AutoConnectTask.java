/*
 * Timer task that tries to reconnect to the last device used. It acts only while the adapter is
 * on, the set-up tab is not showing, updateDevice returns true and no stream is running. The
 * target address comes from AppState.previousDeviceAddress, which is loaded from the database's
 * active MAC when it is empty. With an address it opens a fresh BluetoothService to that device;
 * without one it stops polling.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.valnetor.batterycheck.bluetooth.BluetoothService;
import com.valnetor.batterycheck.util.AppState;

import java.util.TimerTask;

class AutoConnectTask extends TimerTask {
    final BatteryCheck activity;

    AutoConnectTask(BatteryCheck activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (activity.bluetoothAdapter.isEnabled()
                    && !activity.getLocalActivityManager().getCurrentId()
                    .equals("tabSET-UP") && activity.updateDevice()) {
                if (!activity.isStreaming()) {
                    // An empty address is filled from the database. A non-empty address is kept as
                    // it is, but the stored current-device preference is cleared.
                    if (AppState.previousDeviceAddress.equals("")) {
                        AppState.previousDeviceAddress = activity.database
                                .getActiveMac();
                    } else {
                        activity.prefs.putString(
                                AppState.currentDeviceAddressKey, "");
                    }
                    // The address is checked again because getActiveMac can also give an empty
                    // string. In that case there is no device to reconnect to, so polling stops.
                    if (!AppState.previousDeviceAddress.equals("")) {
                        BluetoothDevice device = activity.bluetoothAdapter
                                .getRemoteDevice(AppState.previousDeviceAddress);
                        try {
                            // The old connection is closed first, so only one BluetoothService
                            // is held.
                            if (activity.connection != null) {
                                activity.connection.close();
                                activity.connection = null;
                            }
                            activity.connection = new BluetoothService(activity,
                                    activity.handler);
                            activity.logger.log("BTSERVICE:callstart=<2>");
                            // The new service is started before connect is called on it.
                            activity.connection.start();
                            activity.connection.connect(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.stopPolling();
                    }
                }
            }
        } catch (Exception e) {
            // Every failure is caught and logged at verbose level. An exception that escaped a
            // TimerTask would end the Timer's thread.
            Log.v("HomeScree", "Auto-connect failed", e);
        }
    }
}
