/*
 * Background thread that waits splashDelayMs in 100 ms steps, then starts BatteryCheck and
 * finishes the splash screen. If it is interrupted, it skips the start and only finishes.
 */
package com.valnetor.batterycheck;

import android.content.Intent;

class SplashThread extends Thread {
    final SplashScreen splashScreen;

    SplashThread(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    @Override
    public void run() {
        try {
            // The wait is rounded up to a whole number of 100 ms steps. For example, 250 gives i =
            // 0, 100 and 200, which is three sleeps or 300 ms. A value of 0 or less gives no
            // sleep.
            for (int i = 0; i < splashScreen.splashDelayMs; i += 100) {
                sleep(100);
            }
            Intent intent = new Intent(splashScreen, BatteryCheck.class);
            splashScreen.startActivity(intent);
            splashScreen.finish();
        } catch (InterruptedException e) {
            // the splash screen is closed below
        } finally {
            // finish runs on every exit path, so after a normal start it is called a second time
            // here.
            splashScreen.finish();
        }
    }
}
