package com.valnetor.batterycheck;

import android.widget.TabHost;

import com.valnetor.batterycheck.util.AppState;

/**
 * Tab listener that refreshes the set-up screen when its tab is chosen. When any other tab is
 * chosen, it sets the AppState ready flag to false.
 */
class TabChangeListener implements TabHost.OnTabChangeListener {
    final BatteryCheck activity;

    TabChangeListener(BatteryCheck activity) {
        this.activity = activity;
    }

    @Override
    public void onTabChanged(String tabId) {
        if (!tabId.equals("tabSET-UP")) {
            AppState.setReady(false);
        } else {
            activity.refreshSetup();
        }
    }
}
