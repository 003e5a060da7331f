/*
 * Confirmation button handler on the setup screen that drops the link and the saved device and
 * closes the dialog. It then either opens the new-connection screen or goes back to tab 0, as set
 * by the flag given at construction.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

/**
 * Confirms dropping the current device.
 */
class SetupConfirmConnectListener implements DialogInterface.OnClickListener {

    final SetupScreen setup;
    private final boolean connectNew;

    SetupConfirmConnectListener(SetupScreen setup, boolean connectNew) {
        this.setup = setup;
        this.connectNew = connectNew;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Both calls run before either branch, so both paths start with no connection and no
        // stored device.
        setup.batteryCheck.disconnect();
        setup.batteryCheck.clearSavedDevice();
        dialog.dismiss();

        // With true, the new-connection screen opens; with false, tab 0 is shown.
        if (connectNew) {
            setup.openNewConnection();
        } else {
            setup.batteryCheck.selectTab(0);
        }
    }
}
