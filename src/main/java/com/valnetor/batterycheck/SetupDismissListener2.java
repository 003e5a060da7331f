package com.valnetor.batterycheck;

import android.content.DialogInterface;

/**
 * Closes the dialog and returns to tab 0 without changing anything.
 */
class SetupDismissListener2 implements DialogInterface.OnClickListener {

    final SetupScreen setup;

    SetupDismissListener2(SetupScreen setup) {
        this.setup = setup;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        setup.batteryCheck.selectTab(0);
    }

}
