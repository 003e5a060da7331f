/*
 * Set-up dialog button that switches Bluetooth on and closes the dialog. It then calls
 * openNewConnection when updateDevice returns false, and confirmConnect(true) when updateDevice
 * returns true.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

class EnableBluetoothListener implements DialogInterface.OnClickListener {
    final SetupScreen setupScreen;

    EnableBluetoothListener(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BluetoothAdapter.getDefaultAdapter().enable();
        dialog.dismiss();
        if (!setupScreen.batteryCheck.updateDevice()) {
            setupScreen.openNewConnection();
        } else {
            setupScreen.confirmConnect(true);
        }
    }
}
