package com.example.clientapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrizo.devices.EnvironmentSensorListener;
import com.evrizo.devices.IMUService;
import com.evrizo.persistence.RawDataEventStruct;
import com.evrizo.persistence.RawDataEventsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app as Android would, on a Robolectric device with an accelerometer, gyroscope, light
 * and pressure sensor: `mvn -B -q test -Dtest=StartApp`. The tests start the app through launch().
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.evrizo"})
public class StartApp {

	/** Gives the device its sensors, opens the launcher activity and runs the services it starts. */
	public static SettingsActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE}) {
			shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
		}
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return activity;
	}

	/** Hands a reading of the device's sensor of this type to the listeners registered on it. */
	public static void sense(int type, float... values) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor(type);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	/** The event stored under key in database dbName, waiting a few seconds for the saving thread. */
	public static RawDataEventStruct awaitEvent(String dbName, String key) throws InterruptedException {
		RawDataEventsDB db = new RawDataEventsDB(RuntimeEnvironment.getApplication(), dbName);
		RawDataEventStruct es = db.getEventFromKey(key);
		for (int i = 0; es == null && i < 50; i++) {
			Thread.sleep(100);
			es = db.getEventFromKey(key);
		}
		return es;
	}

	@Test
	public void start() {
		SettingsActivity activity = launch();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		System.out.println("IMUService tracking: " + IMUService.getInstance().isTracking());
		System.out.println("EnvironmentSensorListener tracking: " + EnvironmentSensorListener.getInstance().isTracking());
	}

	private static void print(View v) {
		if (v instanceof CheckBox) {
			System.out.println((((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText());
		} else if (v instanceof TextView) {
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
