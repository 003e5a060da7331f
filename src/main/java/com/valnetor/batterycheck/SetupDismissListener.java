/*
 * Dialog button with the same effect as SetupCancelListener: it closes the dialog, then selects
 * tab 0 through the set-up screen's BatteryCheck reference.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class SetupDismissListener implements DialogInterface.OnClickListener {
    final SetupScreen setupScreen;

    SetupDismissListener(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        setupScreen.batteryCheck.selectTab(0);
    }
}
