/*
 * Checks the two ways stopped tracking comes back: the wake-up alarm scheduled by
 * EnvironmentSensorListener.setAutowakeUp, and a screen-on broadcast handled by
 * ScreenOnOffReceiver. The two alarm tests differ in whether ActivityManager reports the listener
 * service as running. If it is not, the alarm is expected to start the service. If it is, the
 * alarm is expected to resume the existing instance without a new start.
 */
package com.evrizo.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.clientapp.StartApp;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wake-up alarm and the screen coming on resume tracking that has stopped. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Schedules the alarm, fires it through the shadow AlarmManager and idles the main looper, so
	 * whatever the alarm triggers is handled before the assertions.
	 */
	private void fireWakeUpAlarm() {
		EnvironmentSensorListener.setAutowakeUp(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmStartsTheListenerWhenNotRunning() {
		// launch drains the queue of started services, so any started service seen afterwards
		// comes from the alarm.
		StartApp.launch();
		fireWakeUpAlarm();
		assertEquals(EnvironmentSensorListener.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alarmResumesASuspendedListener() {
		StartApp.launch();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, EnvironmentSensorListener.class);
		// The shadow reports the listener service as running; this is the only difference from the
		// test above.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		EnvironmentSensorListener.getInstance().stopTracking();

		fireWakeUpAlarm();
		assertTrue(EnvironmentSensorListener.getInstance().isTracking());
		// Resuming the instance in place should start no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void screenOnResumesStoppedImuTracking() {
		StartApp.launch();
		IMUService.getInstance().stopTracking();
		assertFalse(IMUService.getInstance().isTracking());

		// The receiver only acts when an IMUService instance exists and is not tracking; idling
		// the main looper delivers the broadcast before the assertion.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IMUService.getInstance().isTracking());
	}
}
