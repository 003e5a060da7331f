/*
 * Turns Bluetooth broadcasts into updates on the connection screen. Found devices that pass an
 * address-prefix and class filter are added to the list, and discovery start and finish show or
 * clear the progress dialog. A bond that falls back from bonding is reported as a bad PIN, and the
 * adapter turning on or off is forwarded as codes 0 and 3 to discoveryHandler. Only the five
 * compared actions have any effect, and which ones arrive depends on the filter the receiver is
 * registered with.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valnetor.batterycheck.model.DeviceRecord;

class NewConnReceiver extends BroadcastReceiver {

    final NewConnScreen newConn;

    NewConnReceiver(NewConnScreen newConn) {
        this.newConn = newConn;
    }

    // handle bluetooth discovery, bonding and adapter state broadcasts
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        newConn.logger.log("NEWCONN:onreceive:<" + action + ">");

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DeviceRecord deviceRecord;

            Log.i("TEMPORARY", "DEVICE address<:" + device.getAddress() + ">  name:<" + device.getName() + "> class:<"
                    + device.getBluetoothClass() + ">");

            // Both checks must pass: the address must begin with that prefix, and the class's
            // string form must equal that text, ignoring case. Any other device is only logged.
            if (device.getAddress().startsWith("00:06:66")
                    && device.getBluetoothClass().toString().equalsIgnoreCase("240704")) {
                Log.i("TEMPORARY", "DISPLAY DEVICE:" + device.getAddress());

                // For display purpose, if the device has no name, use its MAC address
                if (device.getName() == null || device.getName().length() == 0) {
                    // Example: a device at 00:06:66:AA:BB:CC with an empty name is listed under
                    // 00:06:66:AA:BB:CC.
                    deviceRecord = new DeviceRecord(device.getAddress(), device.getAddress(), false);
                } else {
                    deviceRecord = new DeviceRecord(device.getName(), device.getAddress(), false);
                }

                // No duplicate check is made here before addDevice, so each ACTION_FOUND broadcast
                // that passes the filter adds a record.
                newConn.adapter.addDevice(deviceRecord);
                newConn.adapter.notifyDataSetChanged();

                // The first matching device closes the progress dialog while discovery continues,
                // so the list shows as soon as it has an entry.
                if (newConn.progressDialog.isShowing()) {
                    newConn.progressDialog.dismiss();
                }

            }
        }

        else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A missing key reads as 0.
            int previousState = intent.getExtras().getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
            int currentState = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
            String msg = "NEW Bond State => : " + "currentState=" + currentState + ": previousState=" + previousState;
            newConn.logger.log(msg);
            // Pairing began and fell back without a bond.
            if (previousState == BluetoothDevice.BOND_BONDING && currentState == BluetoothDevice.BOND_NONE) {
                Toast.makeText(newConn.getApplicationContext(),
                        "Unable to connect to device due to invalid PIN", Toast.LENGTH_SHORT).show();
            }

        }

        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            // The not-found message appears only when the list is empty. If any record was added,
            // the dialog was already closed on ACTION_FOUND.
            if (newConn.adapter.getCount() == 0) {
                if (newConn.progressDialog.isShowing()) {
                    newConn.progressDialog.dismiss();
                }
                Toast.makeText(newConn.getApplicationContext(), "No BatteryCheck device found. Please try again...",
                        Toast.LENGTH_SHORT).show();
            }

        }

        else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            // Showing the dialog here pairs with the dismissals on a found device, on a finish
            // with no devices, and in NewConnHandler.
            if (!newConn.progressDialog.isShowing()) {
                newConn.progressDialog.show();
            }

        }

        else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

            // The state is read from the default adapter rather than from the intent's extras.
            // Intermediate states such as turning on or turning off send nothing.
            int currentState = BluetoothAdapter.getDefaultAdapter().getState();

            if (currentState == BluetoothAdapter.STATE_OFF) {
                // obtainMessage takes a pooled Message with what set, and sendMessage queues it,
                // so the handling runs after onReceive returns.
                Message msg = newConn.discoveryHandler.obtainMessage(3);
                newConn.discoveryHandler.sendMessage(msg);

            }

            else if (currentState == BluetoothAdapter.STATE_ON) {
                Message msg = newConn.discoveryHandler.obtainMessage(0);
                newConn.discoveryHandler.sendMessage(msg);
            }

        }

    }
}
