/*
 * Settings dialog that switches the measurement units between UNITS_US and UNITS_METRIC and opens
 * two outside web pages. onCreateView records the units in effect when it opens, binds the switch
 * so every toggle writes straight to Model, and publishes its view through the static sView. The
 * Done handler clears sView, closes the dialog and asks MainActivity to reset its state for the
 * current recipe. It makes that request only if the units ended up different from the start value.
 */
package com.miravan.myowncookbookfree;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

public class SettingsView extends DialogFragment {

	private static final String TAG = "MOCSettingsView" ;
	
	/**
	 * This id is passed to MainActivity.resetState when the dialog closes, so setCurrentRecipeId
	 * should be called before Done is pressed.
	 */
	String mCurrentRecipeId ;
	
	public void setCurrentRecipeId(String currentRecipeId) {
		mCurrentRecipeId = currentRecipeId ;
	}
	
	/**
	 * Because it is static, it refers to the open dialog's view from outside any instance, and it
	 * is null once Done has been pressed.
	 */
	static View sView = null ;
	int mPrevUnits = 0 ;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dlg = super.onCreateDialog(savedInstanceState);
	    dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE) ;
	    return dlg ;			
	}

	View.OnClickListener onDone = new View.OnClickListener() {
		public void onClick(View view) {
			sView = null ;
			dismiss() ;
			// Refresh the state if the measurement units were changed in this dialog
			if (Model.sMeasurementUnits != mPrevUnits) {
				// Toggling the switch on and then off again leaves the units equal to mPrevUnits,
				// so no reset happens.
				MainActivity.resetState(mCurrentRecipeId);
			}
		}
	} ;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    	setCancelable(false);
    	View v = inflater.inflate(R.layout.dialog_settings_view, container, false);

    	sView = v ;
    	
    	ImageButton doneButton = (ImageButton) v.findViewById(R.id.buttonDone);
    	doneButton.setOnClickListener(onDone);

    	ImageButton button = (ImageButton) v.findViewById(R.id.imageButtonMoc);
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://www.recipes-app.example/" ;
				// ACTION_VIEW on an http Uri hands the page to whatever browser the device offers.
				Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(openUrlIntent);
			}
		});

    	button = (ImageButton) v.findViewById(R.id.imageButtonFB);
    	button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = "http://facebook.com/recipesapppage" ;
				Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(openUrlIntent);
			}
		});
    	
    	// Initialize measurements units switch (on = US units)
    	mPrevUnits = Model.sMeasurementUnits ;
    	Switch unitsSwitch = (Switch) v.findViewById(R.id.switchUnits) ; 
    	if (Model.sMeasurementUnits == Model.UNITS_US) {
    		unitsSwitch.setChecked(true);
    	} else {
    		unitsSwitch.setChecked(false);    		
    	}
    	
    	// The listener is attached after setChecked, so setting the initial state does not write
    	// units back to Model. Each toggle saves immediately: on is US units, off is the other
    	// setting.
    	unitsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					Model.setMeasurementUnits(Model.UNITS_US) ;
				} else {
					Model.setMeasurementUnits(Model.UNITS_METRIC) ;
				}
			}
    	});
    	
    	return v ;
    }
}
