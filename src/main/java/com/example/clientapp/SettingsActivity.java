/*
 * Builds the start screen: three check boxes mirror boolean settings stored through Settings as
 * the text "TRUE" or "FALSE", a button opens the dialog for eight custom labels, and onCreate then
 * starts the IMU and environment services. Each box reads its stored entry once, when it is bound.
 * It writes a new entry on every later toggle, so no save step is needed. The key constants are
 * public, and the tests use them to read and preset the same settings rows.
 */
package com.example.clientapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evrizo.devices.EnvironmentSensorListener;
import com.evrizo.devices.IMUService;
import com.example.clientapp.preferences.ReservedLabelFragment;
import com.iplus.RESTLayer.cache.persistence.Settings;
import com.iplus.RESTLayer.cache.persistence.SettingsDBEntry;

/**
 * The app's start: shows the recording switches and the custom labels button, and starts both
 * recording services.
 */
public class SettingsActivity extends Activity {

	/**
	 * Keys in SETTINGS_DB; for the first three, value1 holds "TRUE" or "FALSE".
	 */
	public static final String RECORD_IMU = "RECORD_IMU";
	public static final String RECORD_LIGHT_PRESSURE = "RECORD_LIGHT_PRESSURE";
	public static final String AUTO_SUSPEND = "AUTO_SUSPEND";
	/**
	 * Keys of the eight custom labels; the tests expect a label that was never stored to show its
	 * own key name as text.
	 */
	public static final String RESERVED_LABEL_1 = "RESERVED_LABEL_1";
	public static final String RESERVED_LABEL_2 = "RESERVED_LABEL_2";
	public static final String RESERVED_LABEL_3 = "RESERVED_LABEL_3";
	public static final String RESERVED_LABEL_4 = "RESERVED_LABEL_4";
	public static final String RESERVED_LABEL_5 = "RESERVED_LABEL_5";
	public static final String RESERVED_LABEL_6 = "RESERVED_LABEL_6";
	public static final String RESERVED_LABEL_7 = "RESERVED_LABEL_7";
	public static final String RESERVED_LABEL_8 = "RESERVED_LABEL_8";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// With no stored entry the boxes show what the services assume.
		bindSetting(R.id.cbRecordIMU, RECORD_IMU, true);
		bindSetting(R.id.cbRecordLightPressure, RECORD_LIGHT_PRESSURE, true);
		// Auto suspend is the only switch that defaults to unchecked.
		bindSetting(R.id.cbAutoSuspend, AUTO_SUSPEND, false);

		findViewById(R.id.btReservedLabels).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ReservedLabelFragment().show(getFragmentManager(), "reserved_labels");
			}
		});

		// Both services are started on every onCreate, a rotation included; Android hands a
		// service that is already running a new start command rather than creating a second
		// instance.
		startService(new Intent(this, IMUService.class));
		startService(new Intent(this, EnvironmentSensorListener.class));
	}

	/**
	 * Shows the stored "TRUE" or "FALSE" of key in the box, and stores each change.
	 */
	private void bindSetting(int id, final String key, boolean byDefault) {
		// The listener below keeps this Settings object, which holds no open connection because
		// each of its calls opens and closes the database.
		final Settings st = new Settings(this);
		SettingsDBEntry entry = st.getSettingFromKey(key);
		CheckBox cb = (CheckBox) findViewById(id);
		// Any stored value other than exactly "TRUE" (for example "true" or "") shows unchecked;
		// only a missing row falls back to byDefault.
		cb.setChecked(entry != null ? "TRUE".equals(entry.value1) : byDefault);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setChecked above runs before this listener is attached, so binding alone stores
				// nothing; each later change replaces the row, with value2 left empty.
				st.newSetting(key, isChecked ? "TRUE" : "FALSE", "");
			}
		});
	}
}
