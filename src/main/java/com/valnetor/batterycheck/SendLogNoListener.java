/*
 * Handler for the No button of the send-log dialog. onClick does nothing, and the dialog closes
 * through the standard AlertDialog button handling.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class SendLogNoListener implements DialogInterface.OnClickListener {

    final HomeLongClickListener longClickListener;

    SendLogNoListener(HomeLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void onClick(DialogInterface dialog, int which) {

    }

}
