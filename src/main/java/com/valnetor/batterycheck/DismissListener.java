/*
 * Dialog button handler that only dismisses the dialog. The home screen it stores is never read by
 * onClick.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    final HomeScreen home;

    DismissListener(HomeScreen home) {
        this.home = home;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
