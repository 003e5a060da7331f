/*
 * Hosts the HOME, SET-UP, INFO and DASHBOARD screens as tabs and owns the one Bluetooth link that
 * tab screens such as DashboardScreen reach through getParent() via connect, writeData and
 * isStreaming. While a device is saved and Bluetooth is on, a Timer periodically runs an
 * AutoConnectTask. connect picks up the BluetoothService left in TransientObjectStore, attaches
 * the handler and starts streaming; onStop and onBackPressed close it again. Battery alarms flow
 * from triggerAlert through playAlert and showAlert to dismissAlert or silenceAlert, and these
 * share alertStates, alertDialog, mediaPlayer and vibrator. The event receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.valnetor.batterycheck;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valnetor.batterycheck.bluetooth.BluetoothService;
import com.valnetor.batterycheck.database.BatteryDatabase;
import com.valnetor.batterycheck.model.AlarmConfig;
import com.valnetor.batterycheck.util.AppState;
import com.valnetor.batterycheck.util.BluetoothInit;
import com.valnetor.batterycheck.util.AppPreferences;
import com.valnetor.batterycheck.util.FileLogger;
import com.valnetor.batterycheck.util.TransientObjectStore;

import java.util.Timer;
import java.util.TimerTask;

/**
 * BatteryCheck is the main tab activity.
 * It hosts the screens, polls for the saved Bluetooth
 * device and shows the battery alarms.
 */

@SuppressLint({"InlinedApi","HandlerLeak"})
public class BatteryCheck extends TabActivity {
	
	// Default adapter, read in initialize; startPolling, onRestart and onResume call isEnabled on
	// it directly, so they rely on it being non-null.
	BluetoothAdapter bluetoothAdapter = null;
	
	// Opened in initialize; its active flag decides whether polling starts here and in onResume,
	// and whether DashboardScreen shows data or the connection screen.
	BatteryDatabase database = null;
	
	/** Set to 0 when the Bluetooth enable request returns */
	public int enableResult=-1;
	
	 TabHost tabHost=null;
	 
	 FileLogger logger=new FileLogger();
		
	// One Timer for the activity's life; once onDestroy cancels it, scheduleAtFixedRate throws
	// IllegalStateException, which startPolling catches.
	private Timer timer= new Timer();
	// Current AutoConnectTask; stopPolling cancels it but keeps the reference, and startPolling
	// replaces it with a new one.
	private TimerTask pollTask= null;
	
	AlarmConfig alarmConfig = null;
	
    // Latest dialog built by showAlert; each call overwrites the reference, and dismissAlert,
    // silenceAlert and onPause act only on this one.
    AlertDialog alertDialog;
	
	// Set by showAlert; cleared by silenceAlert, by onPause, and by dismissAlert once the dialog
	// is no longer showing.
	boolean alertActive = false;
	
	// Index 0 tracks the state-of-charge alarm (type 1), index 1 the voltage alarm (type 2); 0
	// means clear, and triggerAlert treats 1 or 2 as already raised.
	int[] alertStates = new int[2];
	
	// Vibrator timing: no delay, 100 ms on, 1000 ms off; vibrate(pattern, 0) repeats from index 0
	// until vibrator.cancel is called.
	long[] vibratePattern= {0,100,1000};
	
	// Shows the dialog first. Sound and vibration start only when a sound URI is given; with null,
	// only the dialog appears. A new looping MediaPlayer is built on every call; the previous one is
	// released first, so its sound stops.
	private void playAlert(Uri soundURI, int alertType) {
		showAlert(alertType);
		if(soundURI!=null)
		{
			try{
				Log.i("Ringtone",soundURI.toString());
					
				try
				 {
					 if(mediaPlayer!=null)
						 mediaPlayer.release();
					 mediaPlayer= new MediaPlayer();
					 mediaPlayer.setDataSource(this, soundURI);
					 mediaPlayer.prepare();
					 mediaPlayer.setLooping(true);
				} 
				catch (Exception e) {
				}
			}  
			catch (Exception e) { 
				e.printStackTrace();
			}
		
			// alarm mode: 1 = sound, 2 = vibration, 3 = sound and vibration
			switch(alertType)
			{
			case 1:
				// alarmSettings index 0 holds the charge alarm's mode and index 3 below holds the
				// voltage alarm's mode; for example "3" here starts the looping sound and the
				// repeating vibration together.
				switch(Integer.valueOf(AppState.alarmSettings.get(0)))
				{
					case 1:
						mediaPlayer.start();
						break;
					case 2:
						vibrator.vibrate(vibratePattern, 0);
						break;
					case 3:
						mediaPlayer.start();
						vibrator.vibrate(vibratePattern, 0);
						break;
					default:
						break;
				}
				break;
			case 2:
				switch(Integer.valueOf(AppState.alarmSettings.get(3)))
				{
					case 1:
						mediaPlayer.start();
						break;
					case 2:
						vibrator.vibrate(vibratePattern, 0);
						break;
					case 3:
						mediaPlayer.start();
						vibrator.vibrate(vibratePattern, 0);
						break;
					default:
						break;
				}
				break;
				
			default:
				break;
			}
		}

   }

	// Builds one tab whose indicator is inflated from tab_indicator with the given title and icon,
	// and whose content is an Intent for the screen class, so the TabHost runs that activity
	// inside this one. The tag is "tab" plus the title, e.g. "tabHOME". The change listener is set
	// again on each call, and the last one set stays.
	private void addTab(String tabTitle, Drawable iconDrawable, Class<?> c, boolean status) {
		 

		// get the tab host
		tabHost = getTabHost();
		
		tabHost.setOnTabChangedListener(new TabChangeListener(this));
	 
		// intent used to initiate the activity controlled by the tab
		Intent tabIntent = new Intent(this, c);
	 
		// spec for tab
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + tabTitle);
	 
		 View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
		 getTabWidget(), false);
	     TextView title = (TextView)tabIndicator.findViewById(R.id.tab_title);
	     title.setText(tabTitle);
	     ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
	
	     icon.setImageDrawable(iconDrawable);
	 
		// set specs into the tab
		tabSpec.setIndicator(tabIndicator);
		tabSpec.setContent(tabIntent);
	 
		// add the tab
		tabHost.addTab(tabSpec);
	}

	// Tab order fixes the indices used by selectTab: 0 HOME, 1 SET-UP, 2 INFO, 3 DASHBOARD.
	private void addTabs() {
		
		 addTab("HOME", getResources().getDrawable(R.drawable.tab_home_selector), HomeScreen.class, true);
	     addTab("SET-UP", getResources().getDrawable(R.drawable.tab_setup_selector), SetupScreen.class, true);
	     addTab("INFO", getResources().getDrawable(R.drawable.tab_info_selector), InfoScreen.class, true);
	     addTab("DASHBOARD", getResources().getDrawable(R.drawable.tab_dashboard_selector), DashboardScreen.class, true);
	   
	}
	
	// Fetched in initialize; playAlert starts it, and onPause and silenceAlert cancel it.
	Vibrator vibrator=null;
	
	// bluetoothAdapter and database must be set before startPolling runs. Polling starts only
	// when the active flag is not -1.
	public void initialize()
	{
	    new BluetoothInit().init(this);
		
		bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		
		database = new BatteryDatabase(getApplicationContext());
		
		vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
		 
		addTabs();
			
		// onResume reads prefs, and Android calls onResume after onCreate, so creating it here is
		// early enough.
		prefs= new AppPreferences(this);
		
		if (database.getActiveFlag() != -1)
		{
			
			startPolling();
		}
		
		
	}
	
	// Index follows the order in addTabs; writeData and DashboardScreen pass 0 to return to HOME.
	public void selectTab(int index)
	{
		getTabHost().setCurrentTab(index);
	}

	
	// Stores the device through insertDevice with the fixed values 0, 0 and 1 passed alongside; a
	// failing insert is only logged, and the caller is not told.
	protected void saveDevice(String deviceAddress, String deviceName) {
		
		try
		{
			database.insertDevice(deviceAddress, 0, deviceName, 0,1);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
        
	}
	
	// Does nothing unless a connection exists and reports state 3, so it may be called after
	// disconnect without effect.
	public void setStreaming(boolean status)
	{
		if(connection!=null)
		{
			// state 3: connected
			if(connection.getState()==3)
			{
				if(status)
					connection.startStreaming();
				else
					connection.stopStreaming();
			}
		}
			
	}

	// A write is dropped when the connection exists but is not in state 3; with no connection at
	// all, the HOME tab is selected instead. len and rpcID go unchanged to BluetoothService.write.
	public void writeData(byte[] bytes, int len, int rpcID)
	{
		
		if(connection!=null)
		{
			if(connection.getState()==3)
				connection.write(bytes, len, rpcID);
		}	
		else
		{
			selectTab(0);
		}	
		
	}
	
	// Types other than 1 and 2 count as already raised and return at once. Example: type 2 with
	// alertStates[1]==0 and alarmSettings[3]=="2" calls playAlert with the URI parsed from
	// alarmSettings[5], giving a dialog and repeating vibration. A mode of 0 plays nothing, not
	// even the dialog; with no alarm settings loaded at all, only the dialog is shown.
	protected void triggerAlert(int alertType)
	{
		int alreadyRaised=0;
		
		// skip an alarm that is already raised
		switch(alertType)
		{
		case 1:
				{
					
				boolean val=((alertStates[0]==1)|(alertStates[0]==2));	
				if(val)
					alreadyRaised=1;
				}
				break;
		case 2:
				{
				boolean val=((alertStates[1]==1)|(alertStates[1]==2));	
				if(val)
					alreadyRaised=1;
				}
				break;
		default:
			alreadyRaised=1;
			break;
		}
		
		if(alreadyRaised!=1)
			try
			{
			if(AppState.alarmSettings.size()>0)
				{
					if(alertType!=0)
					{
						try
						{
						switch(alertType)
						{
						case 1:
								{
									if(Integer.valueOf(AppState.alarmSettings.get(0))!=0)
										{
											playAlert(Uri.parse(AppState.alarmSettings.get(2)), alertType);
										}
								}
								break;
						case 2:
								{
									if(Integer.valueOf(AppState.alarmSettings.get(3))!=0)
										{
											playAlert(Uri.parse(AppState.alarmSettings.get(5)), alertType);
										}	
								}
								break;
						default:
							playAlert(null,alertType);
							break;
						}
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace();
						}
						
					}
					
				}
				else
					   playAlert(null,alertType);
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
			}
			
	}

	// Builds and shows a dialog that touching outside does not cancel. Types 1 and 2 also mark
	// their alertStates slot as raised and set title and message; any other type gets a dialog
	// with only the Snooze and Dismiss buttons, whose listeners receive the type.
	public void showAlert(int alertType)
	{	
	  alertActive = true;
	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 
	  switch(alertType)
	 {
	  case 1:
		  			{
		    			alertStates[0] = 1;
		    			
			    	    builder.setTitle("State of Charge");
			    	    builder.setMessage("SOC dropped below threshold.");
		  			}
			    	    break; 
	  case 2:
		  		 		{
	  		 				alertStates[1] = 1;
	  		 				
	  		 				builder.setTitle("Battery Volts Warning");
		    	  			builder.setMessage("Battery voltage dropped below threshold.");
		  		 		}
			    		 break;
	  default:
		  break;
	  } 
	
	
	  builder.setPositiveButton("Snooze", new AlarmSnoozeListener(this,alertType))
	
				         .setNegativeButton("Dismiss", new AlarmDismissListener(this,alertType));
	
	  		  alertDialog = builder.create();
	
	  		  alertDialog.setCanceledOnTouchOutside(false);
	  		  
	  		  alertDialog.show();
	    	
	 }


	// Returns without effect when the adapter is null or no scan is running.
	public void cancelDiscovery()
	{
		if(bluetoothAdapter!=null && bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
	}

	
	// Created by playAlert and released only when the next playAlert replaces it; onPause and
	// silenceAlert only stop it.
	MediaPlayer mediaPlayer;

	Cursor cursor = null;
	
	// Types 1 and 2 only clear their state and leave sound, vibration and the dialog alone; any
	// other type goes through silenceAlert. alertDialog is used directly, so showAlert must have
	// run first.
	public void dismissAlert(int alertType) {
		
		switch(alertType)
		{
		  case 1 :
			  alertStates[0] = 0;
			  					
			  					break;
		  case 2 :
			  alertStates[1] = 0;
			  
			  					break;
		  default:
			  silenceAlert();
			  break;
		}
		
		if(alertDialog.isShowing()==false)
    	  alertActive = false;
		
	}

	AppPreferences prefs = null;
	
	// Reports only whether the link is in state 3; it does not check whether startStreaming was
	// called.
	public boolean isStreaming()
	{
		if(connection!=null)
		{
			if(connection.getState()==3)
				return true;
			else
				return false;
					
		}
		else
			return false;
	}
	
	// Skipped while the user has cancelled the connection or the adapter is off. A new
	// AutoConnectTask is made each time, because a TimerTask can be scheduled only once.
	public void startPolling() 
	{
		if(AppState.connectionCancelled == false)
		{	
			
			if(!bluetoothAdapter.isEnabled())
				return;
			
			// Cancelling the old task stops it from running again, so two tasks never poll at
			// once.
			if(pollTask!=null)
			{
				stopPolling();
			}
			
			pollTask=new AutoConnectTask(this);
			
			try {
				// first run after 1 s, then every 30 s
				timer.scheduleAtFixedRate(pollTask,1000L,30000L);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}
		
	// Returns true only when the active flag is 1, and then also copies the active MAC into
	// previousDeviceAddress.
	public  boolean updateDevice() {
		
		boolean status=false;
		
		if(database.getActiveFlag()==1)
		{
			    status = true;
				AppState.previousDeviceAddress = database.getActiveMac();
		}
		else
			status = false;
		
	   return status;
	}
	
	// Cancelling an already cancelled task has no effect, so repeated calls from onStop change
	// nothing.
	public void stopPolling() 
	{
		if (pollTask != null) 
		{
			try {
				
				pollTask.cancel();
			} 
			catch (Exception e) 
	    	{
				e.printStackTrace();
			}
		}
		
	}

	// Forgets the device in all three places it is kept: the database's active flags, the
	// preference that onResume reloads, and the in-memory address.
	protected void clearSavedDevice()
	{
		database.deactivateAll();
		prefs.putString(AppState.currentDeviceAddressKey, "");
		AppState.previousDeviceAddress = "";
	}

	// Casts the current tab activity to SetupScreen, so it may be called only while the SET-UP tab
	// is showing; otherwise the cast throws ClassCastException.
	public void refreshSetup()
	{
		SetupScreen parent = (SetupScreen) getLocalActivityManager().getCurrentActivity();
		parent.showSetupIfNeeded();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// onResume, which follows, may call startPolling again; startPolling cancels the earlier
		// task before scheduling a new one.
		if (this.bluetoothAdapter.isEnabled())
		{
			startPolling();	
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
		setContentView(R.layout.tabactivity_battery_check_screen);
		// initialize must follow setContentView, because getTabHost needs the tabhost layout in
		// place; applyFont and setupUI then walk the finished content view.
		initialize();
	    AppState.applyFont(this, findViewById(android.R.id.content));
	    setupUI(findViewById(android.R.id.content));
	}
	
	@Override
	public void onBackPressed() {
			super.onBackPressed();
			// Closes the Bluetooth link before the activity finishes.
			disconnect();
			finish();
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
	 * Receives the Bluetooth adapter and device events.
	 *
	 */
    private final BroadcastReceiver receiver = new BluetoothEventReceiver(this);
    
	/**
	 * Unregisters the receiver and ends the polling timer when the application is destroyed.
	 *
	 */
	@Override
	protected void onDestroy() 
	{
		timer.cancel();
		
		super.onDestroy();
		
		try
		{
			// onPause has normally unregistered the receiver already, and the resulting
			// IllegalArgumentException is caught here.
			unregisterReceiver(receiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// setStreaming must run before disconnect, because disconnect clears connection and
		// setStreaming would then do nothing.
		stopPolling();
		
		setStreaming(false);
		disconnect();
	}

	
	/**
	 * dismisses opened alarm notification when the application is paused; its alarms are cleared, so
	 * they can be raised again.
	 *
	 */
	@Override
	protected void onPause() 
	{
		 // Back to -1, so the next onResume may ask again to enable Bluetooth.
		 enableResult = -1;
		 
		 super.onPause();
		 
	    try
	    {
		   // Matches the registrations made in onResume.
		   unregisterReceiver(receiver);
		   
		   if ((alertDialog != null) && (alertDialog.isShowing()))
	    	{
		    	alertDialog.dismiss();
		    	alertActive = false;
		    	alertStates[0] = alertStates[1] = 0;
		    	
		    	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
		    	{
					mediaPlayer.stop();
					
		    	}
		    	
		    	// Vibration is cancelled when either alarm's mode is 2 or 3, whichever alarm
		    	// raised the dialog.
		    	if(Integer.valueOf(AppState.alarmSettings.get(0))==2
		    			||Integer.valueOf(AppState.alarmSettings.get(0))==3)
		    		vibrator.cancel();
		    	
				if(Integer.valueOf(AppState.alarmSettings.get(3))==2
						||Integer.valueOf(AppState.alarmSettings.get(3))==3)
					vibrator.cancel();
				
	    	}
	   }
	   catch(Exception e)
	   {
	    e.printStackTrace();
	   }
	   	
	}

	@Override
	protected void onResume()
	{
		// Starting the enable request pauses this activity (enableResult becomes -1); when it
		// returns, onActivityResult sets 0 before this runs again, so the request is not repeated
		// at once.
		if(!bluetoothAdapter.isEnabled() && (enableResult!=0))
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),1000);

		
	    // The saved address is reloaded on every resume, so the empty value written by
	    // clearSavedDevice lasts across restarts.
	    AppState.previousDeviceAddress = prefs.getString(AppState.currentDeviceAddressKey,"");
	    
	    super.onResume();
	    
         // One receiver serves all eight actions, each registered with its own filter.
         IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	     this.registerReceiver(receiver, stateFilter);
	         
		 IntentFilter searchStartedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	     this.registerReceiver(receiver, searchStartedFilter);
	         
	     IntentFilter startFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	     this.registerReceiver(receiver, startFilter);
	     
	     IntentFilter searchEndFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	     this.registerReceiver(receiver, searchEndFilter);
	     
	     IntentFilter akcFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);	     
	     this.registerReceiver(receiver, akcFilter);

	     IntentFilter adrFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
	     this.registerReceiver(receiver, adrFilter);
	     
	     IntentFilter adFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	     this.registerReceiver(receiver, adFilter);
	     
	     IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	     this.registerReceiver(receiver, bondFilter);
	     
         // Polling restarts only for a saved device and only while no link is streaming, so an
         // open connection is left alone.
         if (database.getActiveFlag() != -1)
         {
        	 
        	 if(!isStreaming())
        	 {	
        		 startPolling();	 
        	 }
        	
        	 
         }
	}
	
	
	// Set by connect and cleared by disconnect; setStreaming, writeData and isStreaming read it
	// and treat null as no link.
	BluetoothService connection = null;
	/**
	 * Handler passed to the Bluetooth connection.
	 *
	 */
	@SuppressLint("HandlerLeak")
	Handler handler= new BatteryCheckHandler(this);
	
	// Takes the BluetoothService stored under AppState.btServiceAction, routes its messages to
	// handler and starts streaming; when nothing is stored, connection becomes null and no
	// streaming starts.
	public void connect()
	{
		try
    	{
			    connection=(BluetoothService)TransientObjectStore.take(AppState.btServiceAction);
		    		
			    if(connection!=null)
			    {
		    		connection.setHandler(handler);
		    		setStreaming(true);
			    }
		    		
		}
		catch(Exception e)
		{
			    e.printStackTrace();
		}
	}
	

	/**
	 * Stops and releases the Bluetooth connection.
	 *
	 */
	protected void disconnect() 
	{
		// connection stays set if stop throws, because the null assignment comes after stop.
		if(connection!=null)
		{
			try
			{
				connection.stop();
				connection=null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
	

	// Walks the view tree depth first and gives every view except EditText a ScreenTouchListener;
	// containers get the listener too before their children are visited.
	public void setupUI(View view) {

	    //Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof EditText)) {

	        view.setOnTouchListener(new ScreenTouchListener(this));
	    }

	    //If a layout container, iterate over children and seed recursion.
	    if (view instanceof ViewGroup) {

	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

	            View innerView = ((ViewGroup) view).getChildAt(i);

	            setupUI(innerView);
	        }
	    }

	    
	}
	
	// Vibration is cancelled if either raised alarm vibrates. All states are reset even when no
	// dialog is showing, or no alarm settings are loaded.
	public void silenceAlert()
	{	
			if ((alertDialog != null) && (alertDialog.isShowing()))
			{
				try
				{
		    	if (mediaPlayer != null && mediaPlayer.isPlaying()) 
		    	{
					mediaPlayer.stop();
			    	
		    	}
				
			    	// cancel vibration of a raised alarm that vibrates
			    	if((alertStates[1]==1 || alertStates[1]==2)
			    			&& (Integer.valueOf(AppState.alarmSettings.get(3))==2
			    			|| Integer.valueOf(AppState.alarmSettings.get(3))==3))
			    		vibrator.cancel();
			    	if((alertStates[0]==1 || alertStates[0]==2)
			    			&& (Integer.valueOf(AppState.alarmSettings.get(0))==2
			    			|| Integer.valueOf(AppState.alarmSettings.get(0))==3))
			    		vibrator.cancel();
			    	}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
				catch(NullPointerException | IndexOutOfBoundsException e)
				{
				}
			  
		    	alertDialog.dismiss();
		    	
	    	}
			
		alertActive = false;
		
		for(int index=0;index<alertStates.length;index++)
			alertStates[index]=0;
		
		
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
					
			// Request 1000 is the enable request from onResume; any result code, refusal included,
			// sets enableResult to 0, which DashboardScreen reports as Bluetooth off.
			if(requestCode==1000)
			{
				enableResult=0;	
			}
			    
	}

}
