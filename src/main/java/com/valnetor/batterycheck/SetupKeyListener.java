/*
 * Key listener for the set-up dialog that reacts to Back only. Without streaming it returns to tab
 * 0; while streaming it requests the configuration again and sets setupFlag. In both cases it then
 * closes setupScreen.dialog.
 */
package com.valnetor.batterycheck;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SetupKeyListener implements DialogInterface.OnKeyListener {
    final SetupScreen setupScreen;

    SetupKeyListener(SetupScreen setupScreen) {
        this.setupScreen = setupScreen;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!setupScreen.batteryCheck.isStreaming()) {
                setupScreen.batteryCheck.selectTab(0);
            } else {
                setupScreen.requestConfig();
                setupScreen.setupFlag = true;
            }
            setupScreen.dialog.dismiss();
        }
        // Returns true for every key, so the dialog consumes all key events, not just Back.
        return true;
    }
}
