/*
 * Dialog button that closes the dialog and moves the tab host back to tab 0 through the set-up
 * screen's BatteryCheck reference.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class SetupCancelListener implements DialogInterface.OnClickListener {
    final SetupScreen setupScreen;

    SetupCancelListener(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        setupScreen.batteryCheck.selectTab(0);
    }
}
