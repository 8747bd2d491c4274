package com.evrizo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrizo.devices.IMUService;

/**
 * Registered by IMUService for screen on and off. Screen on resumes IMU tracking when the service
 * exists and has stopped tracking.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			IMUService imu = IMUService.getInstance();
			if (imu != null && !imu.isTracking()) {
				imu.startTracking();
			}
		}
	}
}
