/*
 * Dialog button handler that closes the dialog and then moves the dashboard's batteryCheck owner
 * to its first tab with selectTab(0).
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;

class DashboardConfirmListener implements DialogInterface.OnClickListener {

    final DashboardScreen dashboard;

    DashboardConfirmListener(DashboardScreen dashboard) {
        this.dashboard = dashboard;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        dashboard.batteryCheck.selectTab(0);
    }


}
