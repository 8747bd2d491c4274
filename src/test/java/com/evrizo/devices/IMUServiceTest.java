/*
 * Exercises the IMU service with simulated accelerometer and gyroscope readings under a shadowed
 * clock. It checks the ACC and GYRO events saved in IMU_DB, the RECORD_IMU and AUTO_SUSPEND
 * settings, and what happens after still periods. Each test stores its settings before
 * StartApp.launch, because launch starts the services at once. A minute is closed by a gyroscope
 * reading, so both helpers end each minute with one; still minutes use all-zero gyroscope
 * readings.
 */
package com.evrizo.devices;

import static com.example.clientapp.StartApp.awaitEvent;
import static com.example.clientapp.StartApp.sense;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.evrizo.persistence.RawDataEventStruct;
import com.evrizo.persistence.RawDataEventsDB;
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
public class IMUServiceTest {

	// Writes value1 under key in SETTINGS_DB with value2 empty; callers use it before launch.
	private static void setting(String key, String value) {
		new Settings(RuntimeEnvironment.getApplication()).newSetting(key, value, "");
	}

	/** Still minutes: a gyro reading of zero at the start and at each of the minutes' ends. */
	private static void stillMinutes(int minutes) {
		// Each pass moves the clock a full minute before the zero reading, so n passes close n
		// minutes after the reading the caller sends first.
		for (int i = 0; i < minutes; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
			sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		}
	}

	/** A minute of samples, closed by the gyro reading at its end. */
	private static void sampleMinute(float z) {
		// z only varies the first samples, so two consecutive minutes can be told apart in the
		// stored text.
		sense(Sensor.TYPE_ACCELEROMETER, 1, 2, z);
		sense(Sensor.TYPE_GYROSCOPE, 0.5f, 0, z);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		sense(Sensor.TYPE_ACCELEROMETER, 4, 5, 6);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		// Sent exactly 60 s after the minute's start, this reading is expected both as the gyro's
		// last sample (t = 60) and as the minute's end.
		sense(Sensor.TYPE_GYROSCOPE, 0, 1, 0);
	}

	@Test
	public void eachMinuteIsSavedAsAccAndGyroEvents() throws InterruptedException {
		StartApp.launch();
		long start = ShadowSystem.currentTimeMillis();
		sampleMinute(0);
		RawDataEventStruct acc = awaitEvent("IMU_DB", "ACC" + DateUtils.toISO8601(start));
		assertEquals(DateUtils.toISO8601(start + 60000), acc.endDate);
		// Each sample is x,y,z with four decimals, then t in seconds since the minute's start, so
		// the accelerometer reading 30 s in is stored with t = 30.
		assertEquals("1.0000,2.0000,0.0000,0;4.0000,5.0000,6.0000,30;", acc.other);
		assertEquals("0.5000,0.0000,0.0000,0;0.0000,1.0000,0.0000,60;",
				awaitEvent("IMU_DB", "GYRO" + DateUtils.toISO8601(start)).other);

		sampleMinute(1);
		// The second minute starts at start + 60000, and its first gyro sample carries z = 1 from
		// sampleMinute(1).
		RawDataEventStruct gyro = awaitEvent("IMU_DB", "GYRO" + DateUtils.toISO8601(start + 60000));
		assertEquals(DateUtils.toISO8601(start + 120000), gyro.endDate);
		assertEquals("0.5000,0.0000,1.0000,0;0.0000,1.0000,0.0000,60;", gyro.other);
		// The descriptor gives the column order of every sample in other.
		assertEquals("x,y,z,t;", gyro.descriptor);
	}

	@Test
	public void recordImuOffRegistersNoSensor() {
		setting(SettingsActivity.RECORD_IMU, "FALSE");
		StartApp.launch();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		assertFalse(shadowOf(sm).hasListener(IMUService.getInstance()));
		assertFalse(IMUService.getInstance().isTracking());
	}

	@Test
	public void autoSuspendStopsAfterFiveStillMinutesAndSignificantMotionResumes() {
		setting(SettingsActivity.AUTO_SUSPEND, "TRUE");
		StartApp.launch();
		IMUService imu = IMUService.getInstance();
		// This zero reading begins the still period; four still minutes leave tracking on, and the
		// fifth is expected to stop it.
		sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		stillMinutes(4);
		assertTrue(imu.isTracking());
		stillMinutes(1);
		assertFalse(imu.isTracking());

		// Stopped first so the assertion below shows the significant-motion trigger restarting the
		// environment listener too.
		EnvironmentSensorListener.getInstance().stopTracking();
		// The inner listener is built directly and triggered with a null event, so onTrigger is
		// expected not to read its event.
		imu.new SignificantMotionListener(imu).onTrigger(null);
		assertTrue(imu.isTracking());
		assertTrue(EnvironmentSensorListener.getInstance().isTracking());
	}

	@Test
	public void withoutAutoSuspendSavingStopsAfterTenStillMinutes() throws InterruptedException {
		StartApp.launch();
		long start = ShadowSystem.currentTimeMillis();
		sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		// Ten still minutes close minutes 0 to 9; without AUTO_SUSPEND tracking stays on, but the
		// test expects a GYRO event for minute 8 (start + 480000) and none for minute 9 (start +
		// 540000).
		stillMinutes(10);
		assertTrue(IMUService.getInstance().isTracking());
		assertNotNull(awaitEvent("IMU_DB", "GYRO" + DateUtils.toISO8601(start + 8 * 60000)));
		// Half a second gives the saving thread time to finish a write for minute 9 if one had
		// begun, so the null below is not just a lagging write.
		Thread.sleep(500);
		assertNull(new RawDataEventsDB(RuntimeEnvironment.getApplication(), "IMU_DB")
				.getEventFromKey("GYRO" + DateUtils.toISO8601(start + 9 * 60000)));
	}
}
