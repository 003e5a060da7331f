/*
 * Broadcast receiver that logs every Bluetooth intent action and turns the relevant ones into
 * messages on the activity's handler. A found device becomes message 4 with its address and name,
 * discovery start becomes 1, and adapter off and on become 3 and 0. A bond that falls from bonding
 * back to none shows a PIN toast. The turning-off state tears down polling, streaming and the
 * connection directly, and the platform reports turning off before off.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.valnetor.batterycheck.util.AppState;

class BluetoothEventReceiver extends BroadcastReceiver {
    final BatteryCheck activity;

    BluetoothEventReceiver(BatteryCheck activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        activity.logger.log("BATTERYCHECK:onreceive<" + action + ">");
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Address and name are stored under the same keys that cases 4 and 9 of
            // BatteryCheckHandler read.
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Message msg = activity.handler
                    .obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString(AppState.currentDeviceAddressKey,
                    device.getAddress());
            bundle.putString(AppState.connectedDeviceNameKey, device.getName());
            msg.setData(bundle);
            activity.handler.sendMessage(msg);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            int previousBondState = intent.getExtras().getInt(
                    BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
            int currentBondState = intent.getExtras().getInt(
                    BluetoothDevice.EXTRA_BOND_STATE);
            String message = "CHECK Bond State => : currentState="
                    + currentBondState + ": previousState=" + previousBondState;
            activity.logger.log(message);
            // Only a fall from bonding to none is treated as a failed PIN. Every other bond change
            // is just logged.
            if (previousBondState == BluetoothDevice.BOND_BONDING
                    && currentBondState == BluetoothDevice.BOND_NONE) {
                Toast.makeText(activity.getApplicationContext(),
                        "Unable to connect to device due to invalid PIN", Toast.LENGTH_SHORT).show();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // nothing to do when discovery finishes
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Message msg = activity.handler
                    .obtainMessage(1);
            activity.handler.sendMessage(msg);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
            int previousState = intent.getExtras().getInt(
                    BluetoothAdapter.EXTRA_PREVIOUS_STATE);
            String message = "CHECK BLUETOOTH State => :: previousState="
                    + previousState + " currentState=" + state;
            activity.logger.log(message);
            if (state == BluetoothAdapter.STATE_OFF) {
                Message msg = activity.handler
                        .obtainMessage(3);
                activity.handler.sendMessage(msg);
            } else if (state == BluetoothAdapter.STATE_ON) {
                Message msg = activity.handler
                        .obtainMessage(0);
                activity.handler.sendMessage(msg);
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                // Teardown runs in the receiver itself rather than through the handler, so it
                // finishes before onReceive returns. The 100 ms sleep adds a short pause after
                // disconnect, and a failure in any step is only printed.
                try {
                    activity.stopPolling();
                    activity.setStreaming(false);
                    activity.disconnect();
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
