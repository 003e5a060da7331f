/*
 * Long-press handler that asks whether to send the log. Yes calls the home screen's exportLogs
 * through SendLogYesListener, and No does nothing.
 */
package com.valnetor.batterycheck;

import android.app.AlertDialog;
import android.view.View;

class HomeLongClickListener implements View.OnLongClickListener {

    final HomeScreen home;

    HomeLongClickListener(HomeScreen home) {
        this.home = home;
    }

    public boolean onLongClick(View v) {
        AlertDialog.Builder exportBuilder = new AlertDialog.Builder(home);
        exportBuilder.setMessage(R.string.msg_sendLog).setPositiveButton("Yes", new SendLogYesListener(this)).setNegativeButton("No", new SendLogNoListener(this));
        AlertDialog exportAlert = exportBuilder.create();
        exportAlert.show();
        // Returning true marks the long click as consumed, so no ordinary click fires after it.
        return true;
    }

}
