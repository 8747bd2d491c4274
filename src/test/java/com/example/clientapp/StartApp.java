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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
