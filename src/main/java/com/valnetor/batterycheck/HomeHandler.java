/*
 * Paints the battery frame and logo backgrounds from integer tick messages. Even ticks paint both
 * red, other ticks restore green, and -1 restores green and clears the shared blinkEnabled flag.
 */
package com.valnetor.batterycheck;

import android.os.Handler;
import android.os.Message;

import com.valnetor.batterycheck.util.AppState;

class HomeHandler extends Handler {

    final HomeScreen home;

    HomeHandler(HomeScreen homeScreen) {
        this.home = homeScreen;
    }

    public void handleMessage(Message msg) {
        // When the parent activity is not streaming, every message is dropped. The backgrounds
        // then stay as last painted, and even -1 leaves blinkEnabled set.
        if (home.parentActivity.isStreaming()) {
            // -1 is checked first: in Java -1 % 2 is -1, so it would fall to the odd branch
            // anyway. Only this value clears blinkEnabled, which ends the refresh loop.
            if (msg.what == -1) {
                home.batteryFrame.setBackgroundDrawable(home.getApplicationContext().getResources().getDrawable(R.drawable.bottom_rounded_shape_green));
                AppState.blinkEnabled = false;
                home.logoButton.setBackgroundDrawable(home.getApplicationContext().getResources().getDrawable(R.drawable.top_rounded_shape));

            } else if (msg.what % 2 == 0) {
                home.batteryFrame.setBackgroundDrawable(home.getApplicationContext().getResources().getDrawable(R.drawable.bottom_rounded_shape_red));
                home.logoButton.setBackgroundDrawable(home.getApplicationContext().getResources().getDrawable(R.drawable.bottom_rounded_shape_red));
            } else {
                home.batteryFrame.setBackgroundDrawable(home.getApplicationContext().getResources().getDrawable(R.drawable.bottom_rounded_shape_green));
                home.logoButton.setBackgroundDrawable(home.getApplicationContext().getResources().getDrawable(R.drawable.top_rounded_shape));
            }
        }

    }
}
