/*
 * Stores the application context in a static field during onCreate, so code without a Context can
 * reach it through getContext.
 */
package com.valnetor.batterycheck;

import android.app.Application;
import android.content.Context;

/**
 * BatteryCheckApplication keeps the application
 * context for global access.
 *
 */

public class BatteryCheckApplication extends Application {
	
	private static Context context;


    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
