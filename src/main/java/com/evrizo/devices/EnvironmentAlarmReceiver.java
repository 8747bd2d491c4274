/*
 * Handles the environment service's wake-up alarm. It starts that service if no running service
 * has its class name, and otherwise resumes the service's sensor tracking if tracking is
 * suspended.
 */
package com.evrizo.devices;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EnvironmentAlarmReceiver extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!isMyServiceRunning(EnvironmentSensorListener.class, context)) {
		    context.startService(new Intent(context, EnvironmentSensorListener.class));
		} else {
			if (!EnvironmentSensorListener.getInstance().isTracking()){
				EnvironmentSensorListener.getInstance().startTracking();
			}
		}		
	}

	/**
	 * Check if service is running
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches on the fully qualified class name, and passing Integer.MAX_VALUE asks for every
	    // running service.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
