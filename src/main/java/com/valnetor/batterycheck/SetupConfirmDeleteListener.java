/*
 * Confirmation button handler on the setup screen that forgets the saved device and then either
 * opens the new-connection screen or returns to tab 0. Unlike the connect confirmation, it never
 * calls disconnect, and it dismisses the dialog first.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class SetupConfirmDeleteListener implements DialogInterface.OnClickListener {
    final SetupScreen setupScreen;
    private final boolean connectNew;

    SetupConfirmDeleteListener(SetupScreen setupScreen, boolean connectNew) {
        this.setupScreen = setupScreen;
        this.connectNew = connectNew;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The saved device is cleared either way. Only with connectNew does a new connection open.
        setupScreen.batteryCheck.clearSavedDevice();
        if (connectNew) {
            setupScreen.openNewConnection();
        } else {
            setupScreen.batteryCheck.selectTab(0);
        }
    }
}
