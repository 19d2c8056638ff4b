/*
 * Shows one recipe's name, ingredients and instructions in a dialog that back or outside touches
 * cannot close, so its Done button closes it. A caller first stores the three texts with
 * setRecipeData and then shows the fragment. onCreateDialog removes the title bar and keeps the
 * dialog. onCreateView copies the texts into the layout, and onStart stretches the window to the
 * full screen width.
 */
package com.miravan.myowncookbookfree;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class RecipeFullscreenView extends DialogFragment {

	private static final String TAG = "MOCRecipeFullscreenView" ;
	
	/**
	 * These are set only through setRecipeData and read once in onCreateView, so they must be set
	 * before the view is created.
	 */
	String mName ;
	String mInstructions ;
	String mIngredients ;
	
	Dialog mDialog ;
	
	@Override
	public void onStart() {
	
		super.onStart();
	
		if (mDialog != null) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

			Window window = mDialog.getWindow() ;
			// Copying the current attributes first keeps every setting except the size. Only the
			// width is forced to the screen, and the height follows the content.
			lp.copyFrom(window.getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dlg = super.onCreateDialog(savedInstanceState);
	    dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE) ;
	    mDialog = dlg ;
	    return dlg ;			
	}

	View.OnClickListener onDone = new View.OnClickListener() {
		public void onClick(View view) {
			dismiss() ;
		}
	} ;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    	setCancelable(false);
    	View v = inflater.inflate(R.layout.dialog_recipe_fullscreen_view, container, false);

    	ImageButton doneButton = (ImageButton) v.findViewById(R.id.buttonDone);
    	doneButton.setOnClickListener(onDone);

    	TextView textViewId = (TextView) v.findViewById(R.id.textViewIngredients);
    	textViewId.setText(mIngredients);

    	textViewId = (TextView) v.findViewById(R.id.textViewInstructions);
    	textViewId.setText(mInstructions);
    	
    	textViewId = (TextView) v.findViewById(R.id.textViewName);
    	textViewId.setText(mName);
    	return v ;
    }

    public void setRecipeData(String name, String ingredients, String instructions) {
    	mName = name ;
    	mIngredients = ingredients ;
    	mInstructions = instructions ;
    }
}
