/*
 * Shows a dialog with eight text fields for custom labels, fills each field from its stored
 * setting, and on OK writes all eight back to the settings store. onCreateDialog inflates the
 * layout, binds the fields and title, and attaches the OK handler. Closing the dialog any other
 * way saves nothing.
 */
package com.example.clientapp.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.clientapp.R;
import com.example.clientapp.SettingsActivity;
import com.iplus.RESTLayer.cache.persistence.Settings;
import com.iplus.RESTLayer.cache.persistence.SettingsDBEntry;

public class ReservedLabelFragment extends DialogFragment {

	/**
	 * Set in onCreateDialog and shown in the title view.
	 */
	String title = "";
	View rootView;
	EditText _etLabel1;
	EditText _etLabel2;
	EditText _etLabel3;
	EditText _etLabel4;
	EditText _etLabel5;
	EditText _etLabel6;
	EditText _etLabel7;
	EditText _etLabel8;
	TextView _tvTitle;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the builder attaches it as the dialog's view.
        rootView = inflater.inflate(R.layout.reserved_label_preferences_layout, null);
        Settings st = new Settings(inflater.getContext());
        
        title = "Custom Labels"; 
        _etLabel1 = (EditText) rootView.findViewById(R.id.etReservedLabel1);
        _etLabel2 = (EditText) rootView.findViewById(R.id.etReservedLabel2);
        _etLabel3 = (EditText) rootView.findViewById(R.id.etReservedLabel3);
        _etLabel4 = (EditText) rootView.findViewById(R.id.etReservedLabel4);
        _etLabel5 = (EditText) rootView.findViewById(R.id.etReservedLabel5);
        _etLabel6 = (EditText) rootView.findViewById(R.id.etReservedLabel6);
        _etLabel7 = (EditText) rootView.findViewById(R.id.etReservedLabel7);
        _etLabel8 = (EditText) rootView.findViewById(R.id.etReservedLabel8);
        _tvTitle = (TextView) rootView.findViewById(R.id.tvReservedLabelTitle1); 
        
        // Populate EditText boxes from DB settings
        _etLabel1.setText(getSettingDBEntryValue(1, st));
        _etLabel2.setText(getSettingDBEntryValue(2, st));
        _etLabel3.setText(getSettingDBEntryValue(3, st));
        _etLabel4.setText(getSettingDBEntryValue(4, st));
        _etLabel5.setText(getSettingDBEntryValue(5, st));
        _etLabel6.setText(getSettingDBEntryValue(6, st));
        _etLabel7.setText(getSettingDBEntryValue(7, st));
        _etLabel8.setText(getSettingDBEntryValue(8, st));
        
        _tvTitle.setText(title);
        
        // Set the layout for the dialog
        builder.setView(rootView)
        // Add action buttons
               .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                	   // The only save path; no negative button is set, so cancelling leaves the
                	   // stored labels untouched.
                	   saveReservedLabel();
                   }
               });
        return builder.create();
    }
	
    /**
     * Maps indexes 1 to 8 onto the matching RESERVED_LABEL key. Slot 0 is a placeholder so the
     * index needs no offset, and an index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    protected String getSettingDBEntryValue(int index, Settings st){
  	  String keySettingList[] = {"0", SettingsActivity.RESERVED_LABEL_1, 
  			  SettingsActivity.RESERVED_LABEL_2, SettingsActivity.RESERVED_LABEL_3,
  			  SettingsActivity.RESERVED_LABEL_4, SettingsActivity.RESERVED_LABEL_5,
  			  SettingsActivity.RESERVED_LABEL_6, SettingsActivity.RESERVED_LABEL_7,
  			  SettingsActivity.RESERVED_LABEL_8};
  	  // Looks up the stored entry for that key, and a null result means no entry was found.
  	  SettingsDBEntry stLabel = st.getSettingFromKey(keySettingList[index]);
  	  
  	  if (stLabel!=null)
  	  	return stLabel.value1;

  	  // With no stored entry, the key constant itself becomes the field's text, so for index 3 the
  	  // field shows the value of RESERVED_LABEL_3.
  	  return keySettingList[index];
    }

    protected void saveReservedLabel(){
  	  Settings st = new Settings(getActivity());
  	  // Every field is written on each OK, whether or not its text changed, with an empty third
  	  // argument; an empty field passes an empty string.
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_1, _etLabel1.getText().toString(), "");
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_2, _etLabel2.getText().toString(), "");
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_3, _etLabel3.getText().toString(), "");
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_4, _etLabel4.getText().toString(), "");
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_5, _etLabel5.getText().toString(), "");
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_6, _etLabel6.getText().toString(), "");
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_7, _etLabel7.getText().toString(), "");
  	  st.newSetting(SettingsActivity.RESERVED_LABEL_8, _etLabel8.getText().toString(), "");
    }
}
