/*
 * Handles a tap on a row of the device list by stopping Bluetooth discovery and making the tapped
 * device the one selected entry, which also enables the connect button.
 */
package com.valnetor.batterycheck;

import android.view.View;
import android.widget.AdapterView;

class DeviceClickListener implements AdapterView.OnItemClickListener {

    final NewConnScreen newConn;

    DeviceClickListener(NewConnScreen newConn) {
        this.newConn = newConn;
    }

    public void onItemClick(AdapterView parent, View v, int position, long id) {

        // cancel trying to find devices
        newConn.bluetoothAdapter.cancelDiscovery();

        // deselect the previously selected device
        if (newConn.selectedDevice != null) {
            newConn.selectedDevice.setEnabled(false);

        }

        // The list position maps straight to a device record. The previous selection was disabled
        // just above, so one record stays enabled, and notifyDataSetChanged redraws both rows.
        newConn.selectedDevice = newConn.adapter.getDevice(position);
        newConn.selectedDevice.setEnabled(true);
        newConn.connectButton.setEnabled(true);
        newConn.adapter.notifyDataSetChanged();

    }

}
