/*
 * Keeps app-wide state in static fields of an Application subclass: connection and display flags,
 * the connected BatteryStatus, alarm settings, a battery name, and string constants used as
 * actions and keys. Because everything is static, every caller in the process sees the same
 * values. Small helpers handle locale-independent number formatting, hiding the soft keyboard,
 * applying a bundled bold font across a view tree, and drawing a random four-digit number.
 */
package com.valnetor.batterycheck.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.valnetor.batterycheck.model.BatteryStatus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * formatOneDecimal always uses a point as decimal separator, so its result can be parsed.
 */
@SuppressLint("DefaultLocale")
public class AppState extends android.app.Application {

	/**
	 * Private, so it changes only through setReady and is read only through isReady.
	 */
	private static boolean ready = false;

	public static boolean connectionCancelled = false;

	public static boolean blinkEnabled = true;
	public static boolean twelveVoltBattery = true;
	public static BatteryStatus connectedDevice = null; 
	public static ArrayList<String> alarmSettings = new ArrayList<String>();
	public static String batteryName = "";
	public static int count=0;
	
	// Actions and Response Keys

	public static String btServiceAction ="BTSERVICE";

	public static String getStatusResponseAction  ="GETSTATUSRESPONSE";
	public static String getConfigResponseAction  ="GETCONFIGRESPONSE";

	public static String temperatureUnitKey ="0";
	public static String emptyString ="";

	/**
	 * Null until applyFont styles its first TextView, then holds the last font it loaded.
	 */
	private static Typeface typeface = null; 

	
	public static String connectedDeviceNameKey = "KEY_CONNECTED_DEVICE_NAME";
	public static String currentDeviceAddressKey="KEY_CURRENT_CONNECTED_DEVICE_ADDRESS";
	public static String previousDeviceNameKey = "KEY_PREVIOUS_CONNECTED_DEVICE_NAME";
	public static String previousDeviceAddress = "KEY_PREVIOUS_CONNECTED_DEVICE_ADDRESS";
	
	public static String formatOneDecimal(float flt) {
		// 3.14f gives "3.1", whatever the device's locale.
		return String.format(Locale.US, "%.1f", flt); 
	}  
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window's own token, so it works whether or not a view has focus.
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	/**
	 * Walks the tree depth-first: a ViewGroup recurses into each child in index order, a TextView
	 * gets the font, and any other view is left unchanged. An exception is caught inside the call
	 * for the view that threw it, so the caller's loop still visits that view's siblings.
	 */
	public static void applyFont(Context con,View v)
	{
		try
		{
			if (v instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup)v;
				for (int i = 0; i < vg.getChildCount(); i++)
				{
					View child = vg.getChildAt(i);
					applyFont(con,child);
				}
			}
			else if (v instanceof TextView)
			{
				typeface = Typeface.createFromAsset(con.getAssets(),"Roboto-Bold.ttf");
				((TextView)v).setTypeface(typeface);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
	}

	/** Utility Functions **/
	public static void setReady(boolean ready) {
		AppState.ready = ready;
	}

	public static boolean isReady() {
		return ready;
	}
	
    public static int randomNumber() {
        Random rand = new Random();
        // nextInt(9000) yields 0 to 8999, and adding 1000 shifts that to 1000 to 9999 inclusive.
        return rand.nextInt((9999 - 1000) + 1) + 1000;  //random generator to get a four digit number
    }
}
