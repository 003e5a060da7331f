/*
 * Handler for the Yes button of the send-log dialog. It reaches the home screen through the
 * long-click listener it was built with and calls that screen's exportLogs.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class SendLogYesListener implements DialogInterface.OnClickListener {

    final HomeLongClickListener longClickListener;

    SendLogYesListener(HomeLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void onClick(DialogInterface dialog, int which) {
        longClickListener.home.exportLogs();
    }

}
