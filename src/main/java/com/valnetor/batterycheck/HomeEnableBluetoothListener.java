/*
 * Dialog button handler on the HOME screen that switches the Bluetooth radio on, closes the dialog
 * and opens NewConnScreen for a device search. The result of that screen comes back to HomeScreen
 * with request code 0.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Turns Bluetooth on and opens the device search screen in one step.
 */
class HomeEnableBluetoothListener implements DialogInterface.OnClickListener {

    final HomeScreen home;

    HomeEnableBluetoothListener(HomeScreen home) {
        this.home = home;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Requires a Bluetooth adapter; getDefaultAdapter returns null without one.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // enable() returns before the radio is on. NewConnReceiver starts discovery when STATE_ON
        // arrives.
        bt.enable();
        dialog.dismiss();
        Intent connIntent = new Intent(home, NewConnScreen.class);
        home.startActivityForResult(connIntent, 0);
    }

}
