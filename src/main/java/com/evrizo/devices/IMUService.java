/*
 * Records accelerometer and gyroscope readings as text, one minute at a time, and saves each
 * minute to a local database on a background thread. onStartCommand clears the buffers and calls
 * startTracking, which reads the auto-suspend and IMU settings and registers the listeners. Each
 * event appends to a buffer. Once a minute has passed, the range of gyroscope magnitudes decides
 * whether the device is still, the minute goes to processQueue, and the buffers reset. After
 * enough still minutes with auto-suspend on, tracking stops, and a significant-motion trigger
 * waits to restart both this service and environment tracking.
 */
package com.evrizo.devices;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.IBinder;
import android.util.Log;

import com.example.clientapp.SettingsActivity;
import com.iplus.RESTLayer.DateUtils;
import com.iplus.RESTLayer.cache.persistence.Settings;
import com.iplus.RESTLayer.cache.persistence.SettingsDBEntry;
import com.evrizo.persistence.RawDataEventStruct;
import com.evrizo.persistence.RawDataEventsDB;
import com.evrizo.receivers.ScreenOnOffReceiver;

import java.text.DecimalFormat;

public class IMUService extends Service implements SensorEventListener {

	public class IMUSample {
	     double x,y,z;
	     double mag;
	     long timestamp;
	     String descr;
	}
	
	/**
	 * Waits for the one-shot significant-motion trigger while raw tracking is suspended. It then
	 * restarts IMU tracking and, if that service exists, environment tracking.
	 */
	public class SignificantMotionListener extends TriggerEventListener {

		private SensorManager mSensorManager = null;
		IMUService _parent = null;
		private boolean _bRegistered = false;
		private Sensor mSigMotion;

		SignificantMotionListener(IMUService parent){
			_parent = parent;
			_bRegistered = false;
			// Calls the enclosing service's getSystemService, so the listener is built in onCreate
			// once the service has a context.
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mSigMotion = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
			
		}
		
		public boolean is_bRegistered(){
			return _bRegistered;
		}
		public void register(){
			// Does nothing on devices without a significant-motion sensor, which leaves
			// _bRegistered false.
			if (mSigMotion!=null)
			if (mSensorManager.requestTriggerSensor(this, mSigMotion))
				_bRegistered = true;
			
		}
		
		public void cancel(){
			if (mSigMotion!=null)
				mSensorManager.cancelTriggerSensor(this, mSigMotion);
			_bRegistered = false;
		}
		
	    @Override
	    public void onTrigger(TriggerEvent event) {
	        Log.d(TAG, "Got significant motion");
	        // The trigger fires once, and cancelling it and clearing the flag keep the state in
	        // step before tracking restarts.
	        if (mSigMotion!=null)
	        	mSensorManager.cancelTriggerSensor(this, mSigMotion);
	        _bRegistered = false;
	        
	        _parent.startTracking();
	        
	        EnvironmentSensorListener envlist = EnvironmentSensorListener.getInstance();
	        if (envlist!=null)
	        	envlist.startTracking();
	    }
	}
		
	public static final String TAG = "IMU_SERVICE";

	public int numSteps = 0;

	private static IMUService instance = null;

	private SensorManager mSensorManager = null;
	private SignificantMotionListener	mSigMotionListener = null;

	/**
	 * Start of the current one-minute window in epoch ms; sample times count from it, and it moves
	 * forward at each boundary.
	 */
	private long mtimestart = 0;
	protected ScreenOnOffReceiver mScreenOnReceiver = null;

	boolean bRegistered = false;

	/**
	 * Live buffers of x, y, z, t entries separated by semicolons, while the process copies hold
	 * the minute being written.
	 */
	protected String _acc_data = "";
	protected String _gyro_data = "";

	protected String _gyro_data_process = "";
	protected String _acc_data_process = "";

	public long last_seen = 0;

	private boolean recordIMU = true;

	public static IMUService getInstance() {
		return instance;
	}

	public IMUService() {
		super();
	}

	private void registerListener(){

		numSteps = 0;

		if (!bRegistered) {		

			Log.i(TAG, "CHECKING TRACKING SETTINGS");
			Settings st = new Settings(getApplicationContext());
			// A missing setting enables recording, and a stored one enables it only when value1 is
			// exactly TRUE.
			SettingsDBEntry stACC = st.getSettingFromKey(SettingsActivity.RECORD_IMU);
			if (stACC!=null)
				recordIMU = ("TRUE".equals(stACC.value1));
			else
				recordIMU = true;

			if (recordIMU) {
				Log.i(TAG, "IMU ENABLED");

				bRegistered = true;
				mtimestart = System.currentTimeMillis();

				Log.i(TAG, "STARTING ACC LISTENER");
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

				Log.i(TAG, "STARTING GYRO LISTENER");
				mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
			}
    	}
	}

	private void registerSignificantMotion(){
		mSigMotionListener.register();
	}

	public boolean isTracking(){
		// Also true while only the motion trigger is armed, so suspended tracking still counts as
		// tracking.
		return (bRegistered || mSigMotionListener.is_bRegistered());
	}

	private void unregisterListener(){
		if (bRegistered)
			mSensorManager.unregisterListener(this);
		bRegistered = false;
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.i(TAG, "onAccuracyChanged().");
	}

	/**
	 * Gyroscope magnitude extremes for the current minute. They are static, so all instances share
	 * them, and startTracking and each boundary reset them.
	 */
	static private double _max = -1000;
	static private double _min = 1000;
	public static String _data = "";

	@Override
	public void onSensorChanged(SensorEvent event) {

		long now = System.currentTimeMillis();

		IMUSample ns = new IMUSample();

		ns.x = event.values[0];
		ns.y = event.values[1];
		ns.z = event.values[2];
		// Whole seconds since the window start, from truncated divisions: a start of 10999 ms and
		// now of 12000 ms give 12 minus 10, which is 2.
		ns.timestamp = now/1000 - mtimestart/1000;

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
        	_acc_data+=new DecimalFormat("#0.0000").format(ns.x)+",";
        	_acc_data+=new DecimalFormat("#0.0000").format(ns.y)+",";
        	_acc_data+=new DecimalFormat("#0.0000").format(ns.z)+",";

        	_acc_data+=String.valueOf(ns.timestamp)+";";
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE){
            // Only gyroscope magnitudes feed the movement range, and accelerometer samples are
            // only buffered.
            ns.mag = Math.sqrt(ns.x*ns.x + ns.y*ns.y + ns.z*ns.z);
            if (ns.mag>_max)
            	_max = ns.mag;

            if (ns.mag<_min)
            	_min = ns.mag;

            _gyro_data+=new DecimalFormat("#0.0000").format(ns.x)+",";
            _gyro_data+=new DecimalFormat("#0.0000").format(ns.y)+",";
            _gyro_data+=new DecimalFormat("#0.0000").format(ns.z)+",";

        	_gyro_data+=String.valueOf(ns.timestamp)+";";
        }

        last_seen = now;
        // A gap of at least 60000 ms since the window start closes the minute.
        if (now-mtimestart>(60000-1)){
        	if (!isDeviceMoving()){
            	Log.d(TAG, "Suspending Raw DATA: device not moving");
            	this.stopTracking();
            	this.registerSignificantMotion();
            }

        	// A minute is saved only while fewer than 10 still minutes have been counted. With
        	// auto-suspend off, tracking continues, so later still minutes are dropped until
        	// movement resets the count.
        	if (minutesNotMoving<10) {
        		processQueue(now);
        	}

	        _max = -1000;
	    	_min = 1000;
	        mtimestart = now;
        	// Reset ACC and GYRO buffers
        	_acc_data = "";
        	_gyro_data = "";
        }
    }

	protected void processQueue(final long now){

		// This snapshot is taken before the caller clears the live buffers and moves mtimestart.
		_acc_data_process = _acc_data;
	    _gyro_data_process = _gyro_data;
	    final long start = mtimestart;
		// Start IMU database processing in a separate thread
		new Thread(new Runnable(){
			@Override
		    public void run(){
		        // Database operations should not be performed on the UI thread
				Log.d(TAG, "New thread: Saving Events local cache ");
				// The record covers one minute from the window start even if the window ran
				// longer.
				long end = start+60000;

				RawDataEventsDB evsdb = new RawDataEventsDB(getApplicationContext(), "IMU_DB");

				RawDataEventStruct esACC = new RawDataEventStruct();
				esACC.type = "RAW_DATA";
				esACC.label = "ACC";
				esACC.value = "";
				esACC.descriptor = "x,y,z,t;";
				esACC.startDate = DateUtils.toISO8601(start);
				esACC.endDate = DateUtils.toISO8601(end);
				esACC.key = esACC.label+esACC.startDate;

				RawDataEventStruct esGYRO = new RawDataEventStruct();
				esGYRO.type = "RAW_DATA";
				esGYRO.label = "GYRO";
				esGYRO.value = "";
				esGYRO.descriptor = "x,y,z,t;";
				esGYRO.startDate = DateUtils.toISO8601(start);
				esGYRO.endDate = DateUtils.toISO8601(end);
				esGYRO.key = esGYRO.label+esGYRO.startDate;

				esACC.other = _acc_data_process;
				esGYRO.other = _gyro_data_process;

				evsdb.newEvent(esACC);
				evsdb.newEvent(esGYRO);
			}
		}).start();
	}

	/**
	 * Static count of consecutive still minutes, reset by movement and by startTracking.
	 */
	public static int minutesNotMoving = 0;
   	protected boolean isDeviceMoving(){

   		boolean rValue = false;
   		double diff = _max - _min;
   		Log.d(TAG, "Device GYRO Max-min: "+String.valueOf(diff));
   		// A gyroscope range under 0.1 counts as a still minute. With auto-suspend on, the fifth
   		// still minute in a row sets minutesNotMoving to 5 and returns false, which suspends
   		// tracking. With auto-suspend off, the method always returns true.
   		if (diff < 0.1) {
   			minutesNotMoving++;
   			Log.d(TAG, String.valueOf(minutesNotMoving)+" minutes since last movement.");
   			rValue = (minutesNotMoving<5||!autoSuspend);	// Suspend after 5 minutes of inactivity when auto suspend is on
   		} else {
   			minutesNotMoving = 0;
   			rValue = true;
   		}

   		return rValue;
	}


    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSigMotionListener = new SignificantMotionListener(this);

        // Register receivers for Screen state
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mScreenOnReceiver = new ScreenOnOffReceiver();
        // The screen receiver lives as long as the service and is unregistered in onDestroy.
        registerReceiver(mScreenOnReceiver, screenStateFilter);
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Unregister screen state receiver
		unregisterReceiver(mScreenOnReceiver);
		mScreenOnReceiver = null;

		unregisterListener();

        Log.d(TAG, "Stopping IMU service");
        // Disarms the motion trigger so it cannot restart tracking after the service is gone.
        mSigMotionListener.cancel();

    	stopForeground(true);
    }

	protected boolean autoSuspend = false;
	public void startTracking(){
		Log.i(TAG, "START TRACKING");
        _max = -1000;
    	_min = 1000;
    	minutesNotMoving = 0;
    	// Auto-suspend is off unless the setting exists with value1 exactly TRUE.
    	this.autoSuspend = false;
		// Check if autoSuspend is enabled
		Settings st = new Settings(getApplicationContext());
		SettingsDBEntry stAutoSusp = st.getSettingFromKey(SettingsActivity.AUTO_SUSPEND);
		if (stAutoSusp!=null)
			if ("TRUE".equals(stAutoSusp.value1))
				this.autoSuspend = true;

		registerListener();
	}

	public void stopTracking(){
		Log.i(TAG, "STOP TRACKING");
		unregisterListener();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);
	    // Buffers are cleared before tracking starts, so a restart begins an empty minute.
	    _acc_data = "";
	    _gyro_data = "";
	    _acc_data_process = "";
	    _gyro_data_process = "";
	    startTracking();

	    return START_STICKY; // ask the system to restart the service if it gets killed
	}
}
