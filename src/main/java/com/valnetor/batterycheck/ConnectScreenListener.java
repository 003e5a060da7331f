/*
 * Dashboard dialog button that switches Bluetooth on, closes the dialog and opens NewConnScreen
 * for a result with request code 0. BluetoothAdapter.enable only begins turning the adapter on, so
 * the new screen can open before Bluetooth is ready.
 */
package com.valnetor.batterycheck;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

class ConnectScreenListener implements DialogInterface.OnClickListener {
    final DashboardScreen dashboardScreen;

    ConnectScreenListener(DashboardScreen dashboardScreen) {
        this.dashboardScreen = dashboardScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BluetoothAdapter.getDefaultAdapter().enable();
        dialog.dismiss();
        Intent intent = new Intent(dashboardScreen, NewConnScreen.class);
        dashboardScreen.startActivityForResult(intent, 0);
    }
}
