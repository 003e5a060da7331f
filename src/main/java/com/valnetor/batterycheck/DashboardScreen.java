/*
 * Shows the latest battery reading for the saved monitor on two gauges, two coloured progress bars
 * and three text fields, inside the BatteryCheck tab host. On each resume it does one of three
 * things: it sends a GetStatus JSON-RPC request through the parent when the link streams, shows
 * the last stored record when it does not, or, with no saved device, opens NewConnScreen or asks
 * to turn Bluetooth on. displayStatus converts a BatteryStatus into display values and closes the
 * loading dialog. A successful NewConnScreen result connects the parent and sends GetConfig.
 * initViews must run after setContentView.
 */
package com.valnetor.batterycheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnetor.batterycheck.controls.BCCurrentGauge;
import com.valnetor.batterycheck.controls.BCVoltageGauge;
import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.model.BatteryStatus;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.AppPreferences;

import java.util.Locale;

/**
 * DashboardScreen activity displays the
 * status of the connected battery monitor.
 *
 */
public class DashboardScreen extends Activity {
	
	
	/** The progress bars for battery health and state of charge */
	ProgressBar healthBar,chargeBar;
	
	BCCurrentGauge currentGauge;
	
	BCVoltageGauge voltageGauge;
	
	/** The textview to display the time value in dashboard */
	EditText timeRemaining;
	
	/** The textview to display the temperature value in dashboard */
	EditText temperature;
	
	/** The textview to display the battery status in dashboard */
	EditText batteryStatus;
	
	/** BatteryCheck is the main parent activity */
	BatteryCheck batteryCheck; 
	
	/** The textview from dashboard for battery information */
	
	TextView batteryTitle;

	/** The image view from dashboard for connection state information */
	ImageView connectionStatus;
	
	/** The progress dialog shown while the status is loading */
	ProgressDialog loadingDialog=null;
	
	/** The instance of the class for get or set values to preference storage */
	AppPreferences prefs=null;
	
	/** BatteryDatabase parser for database related operations */
	BatteryDatabase database = null;
	
	/**
	 * this method initializes the variable, object for the layout
	 * and sets the values default.
	 */
	public void initViews()
	{
		// getParent is the BatteryCheck tab host; the cast fails if this activity runs outside it.
		batteryCheck=(BatteryCheck) getParent();
		
		prefs= new AppPreferences(getApplicationContext());
		
		connectionStatus=(ImageView)findViewById(R.id.imgConnectionStatus);
		 
		// Shown by onResume while a status request is pending; closed by displayStatus,
		// resetStatus or onPause.
		loadingDialog=new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCanceledOnTouchOutside(false);
	    
        batteryTitle= (TextView) findViewById(R.id.battery_title);

		currentGauge=(BCCurrentGauge)findViewById(R.id.meter1);
		
		voltageGauge=(BCVoltageGauge)findViewById(R.id.meter2);
		
		timeRemaining=(EditText) findViewById(R.id.edit_timeremaining);
		
		temperature=(EditText) findViewById(R.id.edit_temperature);
		
		batteryStatus=(EditText) findViewById(R.id.edit_battstatus);
	    
	    healthBar=(ProgressBar) findViewById(R.id.progress_bh);
		
		chargeBar=(ProgressBar) findViewById(R.id.progress_soc);
		
		currentGauge.setValue(0.0f);
		
		voltageGauge.setValue(0.0f);
		
		try
		{
				
			currentGauge.setValue(0.0f);
			    
			voltageGauge.setValue(0.0f);
		
			healthBar.setProgress(0);
			applyHealthColor(0);
			
			chargeBar.setProgress(0);
			applySocColor(0);
			
			timeRemaining.setText("");
			
			temperature.setText("");
			
			batteryStatus.setText("");
			
			// The icon starts inactive until onResume or onActivityResult sees a link.
			connectionStatus.setBackgroundDrawable(getApplicationContext().getResources().getDrawable( R.drawable.bluetooth_inactive));
	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		   
	}
	
	/**
	 * Picks the bar drawable from the charge percentage: up to 20 red, 21 to 50 yellow, above 50
	 * green; e.g. 35 gives yellow.
	 */
	private void applySocColor(int status) {
		
		Drawable drawable;
		
		if(status<=20)
			drawable=getApplicationContext().getResources().getDrawable(R.drawable.custom_progress_red_drawable);
		else if(status<=50)
			drawable=getApplicationContext().getResources().getDrawable(R.drawable.custom_progress_yellow_drawable);
		else
			drawable=getApplicationContext().getResources().getDrawable(R.drawable.custom_progress_green_drawable);
		
		chargeBar.setProgressDrawable(drawable);
		
		healthBar.invalidate();
			
	}
	
	/**
	 * Same scheme for health, but red runs up to 25: 25 is red, 26 yellow, 51 green.
	 */
	private void applyHealthColor(int status) {
		
		Drawable drawable;
		
		if(status<=25)
			drawable=getApplicationContext().getResources().getDrawable(R.drawable.custom_progress_red_drawable);
		else if(status<=50)
			drawable=getApplicationContext().getResources().getDrawable(R.drawable.custom_progress_yellow_drawable);
		else
			drawable=getApplicationContext().getResources().getDrawable(R.drawable.custom_progress_green_drawable);
		
		healthBar.setProgressDrawable(drawable);
		
	}

	/**
	 * Converts the raw remaining time to minutes as 6 × value / 100, rounded half away from zero.
	 * Examples: 500 gives 30, shown as "30m"; 1500 gives 90, shown as "1h 30m"; 4000 gives 240,
	 * shown as "4h". Above 1440 minutes only whole hours are shown, so 30000 gives 1800, shown as
	 * "30h".
	 */
	public String formatMinutes(float dischargeTimeRemaining)
	{
		int minutes=roundToInt(6.0f*dischargeTimeRemaining/100);
		
		if(minutes<60)
			return minutes+"m";
		else if(minutes>60*24)
		{
			int hours=minutes/60;
			return hours+"h";
		}
		else
		{
			int minutes_extra;
			
			int hours=minutes/60;
			minutes_extra=minutes-hours*60;
			
			if(minutes_extra==0)
				return hours+"h";
			else
				return hours+"h "+minutes_extra+"m";
		}
	}
		
	/**
	 * Shows the given status on the gauges and fields.
	 */
	protected void displayStatus(BatteryStatus status)
	{
		try {
			
			batteryTitle.setText(AppState.batteryName);		    
				  
		    float voltage,current,temperature,batteryStateOfCharge,batteryStateOfHealth,dischargeTimeRemaining;
		    
		    
		    // Raw values are scaled down: voltage and current by 1000; temperature, charge and
		    // health by 10. For example, a raw voltage of 12650 becomes 12.65.
		    voltage=status.getBatteryVolts()/1000.0f;
		    current=status.getBatteryCurrent()/1000.0f;
		    // Temperature is in Celsius here; for Fahrenheit it goes through toFahrenheit's string
		    // and back, e.g. 21 gives "69.8" and then 70.
		    temperature=status.getBatteryTemperature()/10;
		    batteryStateOfCharge=status.getBatteryStateOfCharge()/10;
		    batteryStateOfHealth=status.getBatteryStateOfHealth()/10;
		    dischargeTimeRemaining=status.getDischargeTimeRemaining();
		    	
		    	
		    // The gauges get the value after AppState.formatOneDecimal turns it into a string,
		    // which Float.valueOf parses back.
		    currentGauge.setValue(Float.valueOf(AppState.formatOneDecimal(current)));
		    
		    voltageGauge.setValue(Float.valueOf(AppState.formatOneDecimal(voltage)));
		    
		    // The int cast drops any fraction before the colour thresholds apply.
		    healthBar.setProgress((int)batteryStateOfHealth);     
		    applyHealthColor((int)batteryStateOfHealth);
		    
		    chargeBar.setProgress((int)batteryStateOfCharge);  
		    applySocColor((int)batteryStateOfCharge);
		    
		    // Zero or negative remaining time leaves the field blank.
		    if(dischargeTimeRemaining==0.00f | dischargeTimeRemaining<0.00f)
		    {
		    	timeRemaining.setText("");
		    }
		    else
		    {
		    	timeRemaining.setText(formatMinutes(dischargeTimeRemaining));
		    }
		    
		    // "0" selects Celsius
		    if(prefs.getString(AppState.temperatureUnitKey, "0").equals("0"))
		    	this.temperature.setText(roundToInt(temperature)+" \u2103");
		    else
		    	this.temperature.setText(roundToInt(Float.valueOf(toFahrenheit(temperature)).floatValue())+" \u2109");
		    
		    batteryStatus.setText(status.getChargeDischargeStatus().toString());
		    			   
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		if(loadingDialog.isShowing())
			loadingDialog.dismiss();
		    
	}

	/**
	 * Rounds half away from zero: 2.5 gives 3, 2.4 gives 2, -2.5 gives -3 and -2.4 gives -2. For
	 * negatives the fraction is taken from the absolute value, and a fraction of .5 or more steps
	 * one further from zero.
	 */
	public int roundToInt(float f)
	{
		if(f<0)
		{
			float x=f*-1;
			
			float remainder=x-(int)x;
			
			if((remainder==.5)|(remainder>.5))
			{
				x=(int)(f*-1)+1;
				x=x*-1;
			}	
			else
				x=(int)f;
			
			return (int) x;
		}
		else
		{
			float remainder=f-(int)f;
			
			if((remainder==.5)|(remainder>.5))
				f=(int)f+1;
			else
				f=(int)f;
		}	
		
		return (int) f;
	}

	
	/**
	 * Shows the inactive icon and the stored last record for previousDeviceAddress. A null record
	 * is caught inside displayStatus after the title is set, and the dialog is still dismissed.
	 */
	public void resetStatus()
	{
		try
		{
 		    connectionStatus.setBackgroundDrawable(getApplicationContext().getResources().getDrawable( R.drawable.bluetooth_inactive));
 		    
 		    displayStatus(database.getLastRecord(AppState.previousDeviceAddress));
 		    
 		    if(loadingDialog.isShowing())
 		    	loadingDialog.dismiss();
 		    
 		    
 	   }	
 	   catch(Exception e)
 	   {
 		   e.printStackTrace();
 	   }	
	}
	
	/**
	 * Converts the temperature value from Celsius to Fahrenheit.
	 * @param value temperature in Celsius
	 * @return the Fahrenheit value with one decimal, "0.0" if formatting fails
	 */
	@SuppressLint("DefaultLocale")
	public String toFahrenheit(float value)
	{
		// Always a point as decimal separator, whatever the locale, so the caller can parse it; for
		// example 25 gives "77.0".
		float fahrenheit=(((value*9)/5)+32);
		
		String strValue="0.0";
		
		try
		{
			strValue=String.format(Locale.US, "%.1f", fahrenheit); 
		}
		catch(Exception e)
		{
		}
		
		
		return strValue;
	}
		
	/**
	 * The dialog cannot be cancelled, so the user must answer Yes or No, each handled by its
	 * listener.
	 */
	public void requestBluetoothEnable() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		   
	       builder.setTitle("Bluetooth Permission Request")
	       .setMessage("Application requests to turn on the Bluetooth. Continue?")
	       .setPositiveButton("Yes", new ConnectScreenListener(this))
	       .setNegativeButton("No", new DashboardConfirmListener(this))
 		   .setCancelable(false)
	       .create()
	       .show(); 
		
	}

	
	public void showBluetoothActive() 
	{
		connectionStatus.setBackgroundDrawable(getApplicationContext().getResources().getDrawable( R.drawable.bluetooth_active));
		
	}
	
     /**
      * Handles every request code the same way, including NewConnScreen's request 0. Result code 1
      * makes the parent connect and sends a GetConfig JSON-RPC request ending in a carriage
      * return; any other result forgets the device address and returns to HOME.
      */
     @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(resultCode==1)
        {
        	batteryCheck.connect();
        	connectionStatus.setBackgroundDrawable(getApplicationContext().getResources().getDrawable( R.drawable.bluetooth_active));
        	
        	// The same random id goes into the JSON text and into writeData's rpcID argument.
        	int requestId=AppState.randomNumber();
	 		    	
			batteryCheck.writeData(("{\"jsonrpc\": \"2.0\", \"method\": \"GetConfig\", \"params\": {}, \"id\": " + requestId + "}\r").getBytes(),2,requestId);			
        }
        else
        {
        	AppState.previousDeviceAddress="";
        	
        	batteryCheck.selectTab(0);
        }
        
        
    }
    /**
	 * Starts the activity.
	 *
	 */
	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		 // setContentView must come before applyFont and initViews, which look up views in this
		 // layout.
		 setContentView(R.layout.activity_dashboard_screen);
		 
		 AppState.applyFont(this, findViewById(android.R.id.content));
		 
		 // The database must exist before onResume, which checks its active flag.
		 database = new BatteryDatabase(getApplicationContext());
		 
		 initViews();
		 
	}
	 
	/**
	 * Sets the window pixel format.
	 *
	 */
	 @Override
	 public void onAttachedToWindow() {
		 super.onAttachedToWindow();
		 Window window = getWindow();
		 window.setFormat(PixelFormat.RGBA_8888);
	 }
	 
	
	 
	 /**
		 * dismisses the loading dialog when the activity is paused.
		 *
		 */
		@Override
		protected void onPause() 
		{
		    super.onPause();
		    
		    if ((loadingDialog != null) && (loadingDialog.isShowing()==true))
		    {
		    	
		    	loadingDialog.dismiss();
		    	
		    }
		}


		/**
		 * requests the current status, or opens the connection screen
		 * when no device is saved, when the activity is resumed.
		 *
		 */
		@Override
	    protected void onResume() 
		{
		    super.onResume();
		    
		    AppState.setReady(false);
		    
		    // The icon is reset on every resume and turns active only when the link streams.
		    connectionStatus.setBackgroundDrawable(getApplicationContext().getResources().getDrawable( R.drawable.bluetooth_inactive));
			
		    if(database.getActiveFlag()!=-1)
			{
				// With a live link, the status is requested, and the loading dialog stays up until
				// displayStatus runs.
				if(batteryCheck.isStreaming())
				{
					loadingDialog.show();
						
		    	    int requestId=AppState.randomNumber();
			 		    	
					batteryCheck.writeData(("{\"jsonrpc\": \"2.0\", \"method\": \"GetStatus\", \"params\": {}, \"id\": " + requestId + "}\r").getBytes(),5,requestId);
					
					connectionStatus.setBackgroundDrawable(getApplicationContext().getResources().getDrawable( R.drawable.bluetooth_active));

				}
				else
				{
					
					// enableResult is 0 once BatteryCheck's enable request has returned, which
					// this screen reports as Bluetooth off; otherwise the monitor is reported as
					// out of range.
					String message=(batteryCheck.enableResult==0) ? "Bluetooth is OFF." : "BatteryCheck is out of range...";
					
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					
					// Falls back to the last stored record; a null record leaves the fields as
					// they were.
					BatteryStatus status = database.getLastRecord(AppState.previousDeviceAddress);
					
					if(status!=null)
					       displayStatus(status);
					
					
				}
				
			}
			else
			{
				
				// No saved device: when Bluetooth is on, NewConnScreen opens for a result;
				// otherwise the user is asked to turn it on. Without an adapter, the user is sent
				// back to HOME.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			       
			       // Device does not support Bluetooth when the adapter is null
				
			       if (mBluetoothAdapter != null) 
			       {	
			    	   if (mBluetoothAdapter.isEnabled() == true) 
			    	   {
			    		   startActivityForResult(new Intent(this,NewConnScreen.class), 0);
			    	   }		
			    	   else
			    	   {
			    		   requestBluetoothEnable();   
			    	   }	
			    
			    
			        }
			       else
			       {
			    	   Toast.makeText(getApplicationContext(), "Bluetooth not supported...", Toast.LENGTH_SHORT).show();
			    	   batteryCheck.selectTab(0);
			       }
				
			}
							
		}
}
