package com.valnetor.batterycheck;

import android.content.DialogInterface;

/**
 * Confirms dropping the current device.
 */
class SetupConfirmConnectListener implements android.content.DialogInterface.OnClickListener {

    final SetupScreen setup;
    private final boolean proceed;

    SetupConfirmConnectListener(SetupScreen setup, boolean proceed) {
        this.setup = setup;
        this.proceed = proceed;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Both calls run before either branch, so both paths start with no connection and no
        // stored device.
        setup.batteryCheck.disconnect();
        setup.batteryCheck.clearSavedDevice();
        dialog.dismiss();

        // With true, the new-connection screen opens; with false, tab 0 is shown.
        if (proceed) {
            setup.openNewConnection();
        } else {
            setup.batteryCheck.selectTab(0);
        }
    }
}
