/*
 * Worker loop that polls the shared AppState.blinkEnabled flag and keeps posting counter messages
 * to statusHandler until another thread clears the flag.
 */
package com.valnetor.batterycheck;

import com.valnetor.batterycheck.util.AppState;

/**
 * Sends a rising tick to the home handler every 500 ms while blinking is enabled.
 */
public class HomeRefreshThread extends Thread {

    final HomeScreen home;

    public HomeRefreshThread(HomeScreen homeScreen) {
        this.home = homeScreen;
    }

    public void run() {
        int i = 1;
        // The flag is checked before each sleep, so if it is cleared during a sleep one more
        // message still goes out. The first message carries 1.
        while (AppState.blinkEnabled) {
            try {
                sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            home.statusHandler.sendEmptyMessage(i);
            i++;
        }
        try {
            // Calling interrupt on itself only sets the interrupt flag, because run returns right
            // after.
            interrupt();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
