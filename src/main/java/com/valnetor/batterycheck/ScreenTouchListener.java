/*
 * Touch listener that hides the soft keyboard on every touch. It returns false so the touch is not
 * consumed and still reaches the view's normal handling.
 */
package com.valnetor.batterycheck;

import android.view.MotionEvent;
import android.view.View;

import com.valnetor.batterycheck.util.AppState;

class ScreenTouchListener implements View.OnTouchListener {
    final BatteryCheck activity;

    ScreenTouchListener(BatteryCheck activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        AppState.hideKeyboard(activity);
        return false;
    }
}
