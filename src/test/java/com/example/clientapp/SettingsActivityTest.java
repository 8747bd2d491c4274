/*
 * Checks the start screen from the outside. Launching should leave both services tracking.
 * Clicking the switches should store TRUE or FALSE rows that a second activity instance reads
 * back. The custom label dialog should show each stored label, or its key name, and write all
 * eight labels on OK.
 */
package com.example.clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evrizo.devices.EnvironmentSensorListener;
import com.evrizo.devices.IMUService;
import com.iplus.RESTLayer.cache.persistence.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void launchStartsBothServicesAndSwitchesStoreTheirSettings() {
		SettingsActivity activity = StartApp.launch();
		assertTrue(IMUService.getInstance().isTracking());
		assertTrue(EnvironmentSensorListener.getInstance().isTracking());

		CheckBox imu = activity.findViewById(R.id.cbRecordIMU);
		CheckBox autoSuspend = activity.findViewById(R.id.cbAutoSuspend);
		// With no stored rows the boxes show their defaults.
		assertTrue(imu.isChecked());
		assertFalse(autoSuspend.isChecked());
		// performClick toggles each box, which fires its change listener and so writes its
		// setting.
		imu.performClick();
		autoSuspend.performClick();
		Settings st = new Settings(activity);
		assertEquals("FALSE", st.getSettingFromKey(SettingsActivity.RECORD_IMU).value1);
		assertEquals("TRUE", st.getSettingFromKey(SettingsActivity.AUTO_SUSPEND).value1);

		// A new activity reads the rows back; RECORD_LIGHT_PRESSURE was never stored, so it still
		// shows its default, checked.
		SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.cbRecordIMU)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cbAutoSuspend)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cbRecordLightPressure)).isChecked());
	}

	@Test
	public void customLabelsShowStoredTextOrKeyAndOkStoresAllEight() {
		SettingsActivity activity = StartApp.launch();
		Settings st = new Settings(activity);
		// Stored after launch but before the click, so the dialog finds it when it opens.
		st.newSetting(SettingsActivity.RESERVED_LABEL_2, "Walking", "");

		activity.findViewById(R.id.btReservedLabels).performClick();
		// Idling the main looper lets the dialog show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText label1 = dialog.findViewById(R.id.etReservedLabel1);
		EditText label2 = dialog.findViewById(R.id.etReservedLabel2);
		assertEquals(SettingsActivity.RESERVED_LABEL_1, label1.getText().toString());
		assertEquals("Walking", label2.getText().toString());

		label1.setText("Running");
		// Empty text is expected to be stored as it is, not replaced by the key name.
		label2.setText("");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Running", st.getSettingFromKey(SettingsActivity.RESERVED_LABEL_1).value1);
		assertEquals("", st.getSettingFromKey(SettingsActivity.RESERVED_LABEL_2).value1);
		// Label 8 was never edited, yet OK stores it too, with its key name as value1.
		assertEquals(SettingsActivity.RESERVED_LABEL_8, st.getSettingFromKey(SettingsActivity.RESERVED_LABEL_8).value1);
	}
}
