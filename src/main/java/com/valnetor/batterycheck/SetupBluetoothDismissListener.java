/*
 * Dialog button handler on the setup screen that closes the dialog and switches the tab host to
 * its first tab, leaving the link and the saved device as they are.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

/**
 * Closes the dialog and returns to tab 0 without changing anything.
 */
class SetupBluetoothDismissListener implements DialogInterface.OnClickListener {

    final SetupScreen setup;

    SetupBluetoothDismissListener(SetupScreen setup) {
        this.setup = setup;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        setup.batteryCheck.selectTab(0);
    }

}
