/*
 * Dialog item listener that passes the chosen index to handleMenuChoice. It dismisses the dialog
 * only after the choice has been handled.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class SetupChoiceListener implements DialogInterface.OnClickListener {
    final SetupScreen setupScreen;

    SetupChoiceListener(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        setupScreen.handleMenuChoice(which);
        dialog.dismiss();
    }
}
