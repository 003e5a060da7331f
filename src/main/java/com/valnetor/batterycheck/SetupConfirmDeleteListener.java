package com.valnetor.batterycheck;

import android.content.DialogInterface;

class SetupConfirmDeleteListener implements DialogInterface.OnClickListener {
    final SetupScreen setupScreen;
    private final boolean confirmed;

    SetupConfirmDeleteListener(SetupScreen setupScreen, boolean confirmed) {
        this.setupScreen = setupScreen;
        this.confirmed = confirmed;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The saved device is cleared either way. Only a confirmed choice opens a new connection.
        setupScreen.batteryCheck.clearSavedDevice();
        if (confirmed) {
            setupScreen.openNewConnection();
        } else {
            setupScreen.batteryCheck.selectTab(0);
        }
    }
}
