/*
 * Samples the light and pressure sensors, keeps only readings that move by a set step, and stores
 * them as one-minute text batches in a local database. onStartCommand starts tracking and clears
 * the queues, and onSensorChanged appends to the read queues. At each minute boundary,
 * onSensorChanged either hands the queues to processQueue or, if the minute was empty, stops the
 * listeners and sets an alarm so the receiver restarts tracking five minutes later. The static
 * instance lets other code reach the running service, and it is null before onCreate and after
 * onDestroy.
 */
package com.evrizo.devices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.example.clientapp.SettingsActivity;
import com.iplus.RESTLayer.DateUtils;
import com.iplus.RESTLayer.cache.persistence.Settings;
import com.iplus.RESTLayer.cache.persistence.SettingsDBEntry;
import com.evrizo.persistence.RawDataEventStruct;
import com.evrizo.persistence.RawDataEventsDB;

import java.text.DecimalFormat;

public class EnvironmentSensorListener extends Service implements SensorEventListener {

	public class EnvironmentSample{
	     double value;
	     long timestamp;
	     String label;
	}
	
	/**
	 * Request code of the wake-up PendingIntent, and reusing it lets each new alarm replace the
	 * pending one.
	 */
	public static final int ID = 20171215;
	 
    private static EnvironmentSensorListener instance = null;
	private static String TAG = "ENV_SENSORS";
	private SensorManager mSensorManager = null;
	
	boolean bRegistered = false;

	/**
	 * Start of the minute being collected, in epoch ms, while process_minute keeps the start of
	 * the minute being written out.
	 */
	long current_minute = 0;
	long process_minute = 0;
	/**
	 * Queue entries are a value, a comma, epoch ms and a semicolon; read queues fill during the
	 * current minute, and proc queues hold the minute handed to the database thread.
	 */
	protected String light_read_queue = "";
	protected String press_read_queue = "";
	protected String light_proc_queue = "";
	protected String press_proc_queue = "";
	private float fLastLight = 0.0F;
	private float fLastPress = 0.0F;
	private boolean recordLightPressure = true;
	
	/**
	 * Setup auto wake up parameters in case service is suspended
	 * @param ctx
	 */
	public static void setAutowakeUp(Context ctx){
		
		Log.d(TAG, "Setting Auto Wake Up Env service after suspend");
    	Intent myAlarm = new Intent(ctx, EnvironmentAlarmReceiver.class);
    	// FLAG_CANCEL_CURRENT with the fixed ID cancels any earlier pending alarm, so at most one
    	// wake-up is scheduled.
    	PendingIntent oneShot = PendingIntent.getBroadcast(ctx.getApplicationContext(), ID, myAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
    	AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    	// WakeUp after 5 minutes
    	long msWakeUpTime = 5 * 60000 + System.currentTimeMillis();
    	alarms.set(AlarmManager.RTC_WAKEUP, msWakeUpTime, oneShot);
	}
	
	public static EnvironmentSensorListener getInstance() {
		return instance;
	}
	
	public EnvironmentSensorListener() {
		super();
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Set in onCreate so getInstance works for the alarm receiver and for the IMU service's
        // motion trigger.
        instance = this;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onDestroy() {
        instance = null;
    	Log.d(TAG, "Stopping ENV service");
    	unregisterListener();
    	stopForeground(true);
    }	
    
    
	public void startTracking(){
		Log.i(TAG, "START TRACKING");

		registerListener();
		current_minute = System.currentTimeMillis();
	}
	
	public void stopTracking(){
		Log.i(TAG, "STOP TRACKING");
		unregisterListener();
	}
	
	public boolean isTracking(){
		return bRegistered;
	}
	
	protected void registerListener(){
		if (!bRegistered){
		    	Settings st = new Settings(getApplicationContext());
				// A missing setting means record, and a stored setting records only when value1 is
				// exactly TRUE; otherwise no listener is registered and isTracking stays false.
				SettingsDBEntry stLight = st.getSettingFromKey(SettingsActivity.RECORD_LIGHT_PRESSURE);
				if (stLight!=null)
					recordLightPressure = ("TRUE".equals(stLight.value1));
				else
					recordLightPressure = true;
				
				if (recordLightPressure){	
					bRegistered = true;
				
					mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
					mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);		
				}
		}
	}
	
	protected void unregisterListener(){
		if (bRegistered) {
			mSensorManager.unregisterListener(this);
		}
		bRegistered = false;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);
	    startTracking();
	    
	    light_read_queue = "";
		press_read_queue = "";
		light_proc_queue = "";
		press_proc_queue = "";
		
	    return START_STICKY; // ask the system to restart the service if it gets killed
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();

		// Process data if we're on a new minute
		if (now>current_minute+(60000-1)){
			Log.d(TAG, "New Minute");
			process_minute = current_minute;
			if (current_minute!=0){
				if ("".equals(light_read_queue)&&"".equals(press_read_queue)){
					Log.d(TAG, "Skip processing queue - suspending listener");
					// The event that triggered this check is still queued below after the
					// listeners stop.
					this.stopTracking();
					setAutowakeUp(getApplicationContext());
				} else {
					Log.d(TAG, "Processing queue");
					processQueue(current_minute);
				}
			}	
			current_minute=now;
		}
	    
	    
	    EnvironmentSample es = new EnvironmentSample();
	    if (event.sensor.getType() == Sensor.TYPE_LIGHT){
	    	// Rounds to the nearest 10 lx, so 347 becomes 35 and then 350.0, and the value is
	    	// queued only if it differs from the last accepted value by more than 9.
	    	int value = Math.round(event.values[0]/10.0F);
	    	float fvalue = value*10.0F;
			if (Math.abs(fLastLight - fvalue)>9.0F){
				Log.d(TAG, "New Light Value: "+String.valueOf(fvalue));
				fLastLight = fvalue;
				es.value = fLastLight;
				es.timestamp = now;
				es.label = "LIGHT";
				
				light_read_queue+=new DecimalFormat("#0.0").format(es.value)+",";
				light_read_queue+=String.valueOf(es.timestamp)+";";
			}
	    } else if (event.sensor.getType() == Sensor.TYPE_PRESSURE){
	    	// Rounds to 0.01 and then to the nearest 0.05: 1013.27 times 20 is 20265.4, which
	    	// rounds to 20265 and gives 1013.25.
	    	float value = (float)Math.round(event.values[0]*100)/100;
	    	value = ((float)Math.round(value*10*2)/2)/10;
	    	// The rounded value is compared against fLastPress, which is then set to the unrounded
	    	// reading and queued with four decimals.
	    	if (Math.abs(fLastPress-value)>=0.06F){
				Log.d(TAG, "Pressure: " + String.valueOf(value));
				fLastPress = event.values[0];
				es.value = fLastPress;
				es.timestamp = now;
				es.label = "PRESSURE";
				
				press_read_queue+=new DecimalFormat("#0.0000").format(es.value)+",";
				press_read_queue+=String.valueOf(es.timestamp)+";";									
			}
	    }		
	}

	protected void processQueue(final long now){
		// Moving the read queues into the proc queues and clearing them lets new events start the
		// next minute while the thread writes this one.
		light_proc_queue = light_read_queue;
	    press_proc_queue = press_read_queue;
	    light_read_queue = "";
	    press_read_queue = "";
	    
	    // Start environment database processing in a separate thread
		if ("".equals(light_proc_queue)&&"".equals(press_proc_queue)){
			return;
		}

		new Thread(new Runnable(){
			@Override
		    public void run(){
		        // Database operations should not be performed on the UI thread
				
				Log.d("IMU_SERVICE", "New thread: Saving Events local cache ");
				// The record spans process_minute to one minute later, and the now argument is not
				// used for the dates.
				long end = process_minute+60000;
				
				RawDataEventsDB evsdb = new RawDataEventsDB(getApplicationContext(), "ENV_DB");
				
				RawDataEventStruct esPRESS = new RawDataEventStruct();
				esPRESS.type = "RAW_DATA";
				esPRESS.label = "PRESSURE";
				esPRESS.value = "";
				esPRESS.descriptor = "value[hPa],time[ms];";
				esPRESS.startDate = DateUtils.toISO8601(process_minute);
				esPRESS.endDate = DateUtils.toISO8601(end);
				esPRESS.key = esPRESS.label+esPRESS.startDate;
				RawDataEventStruct esLIGHT = new RawDataEventStruct();
				esLIGHT.type = "RAW_DATA";
				esLIGHT.label = "LIGHT";
				esLIGHT.value = "";
				esLIGHT.descriptor = "value[lx],time[ms]";
				esLIGHT.startDate = DateUtils.toISO8601(process_minute);
				esLIGHT.endDate = DateUtils.toISO8601(end);
				esLIGHT.key = esLIGHT.label+esLIGHT.startDate;					
				
				esLIGHT.other = light_proc_queue;
				esPRESS.other = press_proc_queue;
				
				if (!"".equals(light_proc_queue)) {
					evsdb.newEvent(esLIGHT);
				}
				if (!"".equals(press_proc_queue)) {
					evsdb.newEvent(esPRESS);
				}
			}
		}).start();		
	}
}
