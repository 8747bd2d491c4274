/*
 * Drives the environment listener through Robolectric with simulated light and pressure readings
 * under a shadowed clock, then checks what it saved in ENV_DB and when it stops. The first test
 * covers three minutes. Each of the first two minutes is expected to yield a LIGHT and a PRESSURE
 * event keyed by that minute's start. After the third, with unchanged readings, tracking is
 * expected to stop with a wake-up alarm set. The second test stores RECORD_LIGHT_PRESSURE as FALSE
 * before launch and expects no sensor listener at all.
 */
package com.evrizo.devices;

import static com.example.clientapp.StartApp.awaitEvent;
import static com.example.clientapp.StartApp.sense;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evrizo.persistence.RawDataEventStruct;
import com.example.clientapp.SettingsActivity;
import com.example.clientapp.StartApp;
import com.iplus.RESTLayer.DateUtils;
import com.iplus.RESTLayer.cache.persistence.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.evrizo"})
public class EnvironmentSensorListenerTest {

	// Sends a light and a pressure reading, both at the current shadow time.
	private static void readings(float lux, float hPa) {
		sense(Sensor.TYPE_LIGHT, lux);
		sense(Sensor.TYPE_PRESSURE, hPa);
	}

	@Test
	public void changesAreSavedEachMinuteAndAQuietMinuteSuspendsUntilTheAlarm() throws InterruptedException {
		StartApp.launch();
		long start = ShadowSystem.currentTimeMillis();
		readings(123, 1013.27f);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		readings(124, 1013.30f);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		readings(125, 1013.40f);
		// awaitEvent polls because the save happens off the test thread; the key is the type name
		// followed by the ISO time of the minute's start.
		RawDataEventStruct light = awaitEvent("ENV_DB", "LIGHT" + DateUtils.toISO8601(start));
		assertEquals(DateUtils.toISO8601(start + 60000), light.endDate);
		// Only the minute's first reading appears, as value,timestamp; and the expected values
		// imply light is rounded to the nearest ten: 123 is stored as 120.0 here, and 125 as 130.0
		// below.
		assertEquals("120.0," + start + ";", light.other);
		assertEquals("1013.2700," + start + ";", awaitEvent("ENV_DB", "PRESSURE" + DateUtils.toISO8601(start)).other);

		// The readings of this second minute repeat the ones that closed the first, yet an event
		// is still expected for it and tracking stays on.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		readings(125, 1013.40f);
		RawDataEventStruct pressure = awaitEvent("ENV_DB", "PRESSURE" + DateUtils.toISO8601(start + 60000));
		assertEquals(DateUtils.toISO8601(start + 120000), pressure.endDate);
		assertEquals("1013.4000," + (start + 60000) + ";", pressure.other);
		assertEquals("130.0," + (start + 60000) + ";", awaitEvent("ENV_DB", "LIGHT" + DateUtils.toISO8601(start + 60000)).other);
		assertTrue(EnvironmentSensorListener.getInstance().isTracking());

		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		readings(125, 1013.40f);
		// A third minute with the same readings is expected to stop tracking.
		assertFalse(EnvironmentSensorListener.getInstance().isTracking());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Expected trigger: start + 180000, when the third minute's readings arrived, plus five
		// minutes, which is start + 480000.
		assertEquals(start + 180000 + 5 * 60000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void recordLightPressureOffRegistersNoSensor() {
		// Stored before launch so the value is already in SETTINGS_DB when launch starts the
		// service.
		new Settings(RuntimeEnvironment.getApplication()).newSetting(SettingsActivity.RECORD_LIGHT_PRESSURE, "FALSE", "");
		StartApp.launch();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The service instance itself is the registered listener, so it is the object looked up on
		// the shadow sensor manager.
		assertFalse(shadowOf(sm).hasListener(EnvironmentSensorListener.getInstance()));
		assertFalse(EnvironmentSensorListener.getInstance().isTracking());
	}
}
