/*
 * Routes integer message codes from the connection screen's Bluetooth work to actions on
 * NewConnScreen: starting discovery, storing a chosen address and connecting to it, reporting
 * success to the caller, and resetting the list after a failure. Each case writes the screen's
 * shared fields (selectedDevice, adapter, progressDialog, preferences) on the thread of this
 * handler's Looper. Case 4 starts a connection, case 9 handles a connected device and ends the
 * screen with result 1, and cases 5, 8 and 16 undo the selection.
 */
package com.valnetor.batterycheck;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.TransientObjectStore;

class NewConnHandler extends Handler {

    final NewConnScreen newConn;

    NewConnHandler(NewConnScreen newConn) {
        this.newConn = newConn;
    }

    // handle discovery, scan and connection activity
    @SuppressLint({"HandlerLeak", "ShowToast"})
    public void handleMessage(Message msg) {
        // Every message is logged with its code first, including codes that match no case and are
        // otherwise ignored.
        newConn.logger.log("NEWCONN:handlemessage:<" + msg.what + ">");
        switch (msg.what) {

        // scan the network for all devices
        case 0:
            // NewConnReceiver posts code 0 to discoveryHandler when the adapter reports STATE_ON.
            newConn.startDiscovery();
            break;

        // call after disconnecting from bluetooth
        case 3:
            // NewConnReceiver posts code 3 to discoveryHandler when the adapter reports STATE_OFF.
            newConn.finishWithResult();
            break;

        case 4:
            // Address and name are stored in preferences before connecting. Case 9 stores them
            // again from the connected device.
            String address = msg.getData().getString(AppState.currentDeviceAddressKey);
            // Bundle.getString yields null for a missing key, and that null is passed on to
            // putString and connectToDevice.
            String name = msg.getData().getString(AppState.connectedDeviceNameKey);

            newConn.preferences.putString(AppState.currentDeviceAddressKey, address);
            newConn.preferences.putString(AppState.connectedDeviceNameKey, name);

            newConn.connectToDevice(address);
            break;

        case 5:
            // Cases 5, 8 and 16 share this cleanup. selectedDevice must be non-null, or
            // getAddress throws. Only the first entry with a matching address is greyed out.
            for (int i = 0; i < newConn.adapter.getCount(); i++) {
                if (newConn.adapter.getDevice(i).getAddress().equals(newConn.selectedDevice.getAddress())) {
                    newConn.adapter.getDevice(i).setEnabled(false);
                    newConn.adapter.notifyDataSetChanged();
                    break;
                }
            }
            // Clearing selectedDevice lets DeviceClickListener skip its deselect step on the next
            // tap.
            newConn.selectedDevice = null;

            // The dialog may already be closed, for example by NewConnReceiver after the first
            // matching device was found.
            if (newConn.progressDialog.isShowing()) {
                newConn.progressDialog.dismiss();
            }
            break;

        case 9:
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_DEVICE_CONNECTED =>1");
            String connectedDeviceAddress = msg.getData().getString(AppState.currentDeviceAddressKey);
            String connectedDeviceName = msg.getData().getString(AppState.connectedDeviceNameKey);

            newConn.preferences.putString(AppState.currentDeviceAddressKey, connectedDeviceAddress);
            newConn.preferences.putString(AppState.connectedDeviceNameKey, connectedDeviceName);

            // Unlike case 4, this case also records the address and name pair through saveDevice.
            newConn.saveDevice(connectedDeviceAddress, connectedDeviceName);

            // set connection service
            TransientObjectStore.put(newConn.connectionService, AppState.btServiceAction);
            // The result is set before finishWithResult so the caller receives 1. Case 3 reaches
            // finishWithResult without setting a result here.
            newConn.setResult(1);
            newConn.finishWithResult();
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_DEVICE_CONNECTED =>2");
            break;

        case 6:
            // arg1 carries the new state value, and it is only logged.
            Log.i("Handler", "MESSAGE_STATE_CHANGE: " + msg.arg1);
            break;
        case 7:
            // Shows the bundle's "toast" string briefly. Case 16 shows the same key for longer.
            Toast.makeText(newConn.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT)
            .show();
            break;

        case 8:
            // Same cleanup as case 5, with numbered log lines around each step so the log shows
            // how far the cleanup got.
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_CONNECTION_FAILED =>1");
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_CONNECTION_FAILED =>2");
            for (int i = 0; i < newConn.adapter.getCount(); i++) {
                if (newConn.adapter.getDevice(i).getAddress().equals(newConn.selectedDevice.getAddress())) {
                    newConn.adapter.getDevice(i).setEnabled(false);
                    newConn.adapter.notifyDataSetChanged();
                    break;
                }
            }
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_CONNECTION_FAILED =>3");
            newConn.selectedDevice = null;
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_CONNECTION_FAILED =>4");

            if (newConn.progressDialog.isShowing()) {
                newConn.progressDialog.dismiss();
                newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_CONNECTION_FAILED =>5");
            }
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_CONNECTION_FAILED =>6");

            break;

        // This is the last case, so it needs no break. It shows the message for the long duration
        // before the shared cleanup.
        case 16:
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_INVALID_PIN==>1");
            Toast.makeText(newConn.getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_LONG)
            .show();
            for (int i = 0; i < newConn.adapter.getCount(); i++) {
                if (newConn.adapter.getDevice(i).getAddress().equals(newConn.selectedDevice.getAddress())) {
                    newConn.adapter.getDevice(i).setEnabled(false);
                    newConn.adapter.notifyDataSetChanged();
                    break;
                }
            }
            newConn.selectedDevice = null;

            if (newConn.progressDialog.isShowing()) {
                newConn.progressDialog.dismiss();
            }
            newConn.logger.log("NewConnScreen:handleMessage:MESSAGE_INVALID_PIN==>2");
        }
    }

}
