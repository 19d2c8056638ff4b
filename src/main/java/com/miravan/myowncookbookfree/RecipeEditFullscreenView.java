/*
 * Shows one block of recipe text in a full-width dialog with no title bar and hands the edited
 * text back to the hosting activity. The caller must call setRecipeData before the dialog is
 * shown, because onCreateView copies the header and text into the layout at that point. The Done
 * button reads the editor through mView and passes the text, together with the areInstructions
 * flag, to the activity's listener. The dialog cannot be cancelled, and nothing in this class
 * dismisses it, so the listener receives the fragment reference.
 */
package com.miravan.myowncookbookfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class RecipeEditFullscreenView extends DialogFragment
{
	private static final String TAG = "MOCRecipeEditFullscreenView";
	String mText;
	String mHeader;
	/**
	 * Returned unchanged with the edited text, so the receiver can tell which field the text came
	 * from.
	 */
	Boolean mAreInstructions;
	RecipeEditFullscreenViewListener mListener;
	/**
	 * Kept from onCreateDialog so that onStart can resize the same window.
	 */
	Dialog mDialog;
	/**
	 * Null until onCreateView runs; the Done listener looks up the editor through it.
	 */
	View mView;
	
	public interface RecipeEditFullscreenViewListener
	{
		public void onRecipeTextEditDone(DialogFragment dialog, String text, Boolean areInstructions);
	}

	// Override the Fragment.onAttach() method to instantiate the RecipeEditFullscreenViewListener
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the RecipeEditFullscreenViewListener so we can send events to the host
	        mListener = (RecipeEditFullscreenViewListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement RecipeEditFullscreenViewListener");
	    }
	}
										
	@Override
	public void onStart() 
	{
	    super.onStart();
	    // Skips resizing when onCreateDialog has not produced a dialog.
	    if (mDialog != null)
	    {
			// Set width to whole screen and height the wrap contents
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        Window window = mDialog.getWindow();
	        // Copies the current attributes first, so only width and height change and all other
	        // window settings stay as they were.
	        lp.copyFrom(window.getAttributes());
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	        window.setAttributes(lp);
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mDialog = super.onCreateDialog(savedInstanceState);
		// Window features must be requested before content is added, which is why this runs on the
		// new dialog before it is returned.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);  // Dialog without a title bar
		return mDialog;
	}
	
	View.OnClickListener onDone = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Reads the live editor contents rather than mText, so the user's typing is what gets
			// returned.
			EditText et = (EditText)mView.findViewById(R.id.textViewText);
			String txt = et.getText().toString();
			mListener.onRecipeTextEditDone(RecipeEditFullscreenView.this, txt, mAreInstructions);
		}
	};
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		setCancelable(false);  // Must close via the Done button
	    View v = inflater.inflate(R.layout.dialog_fullscreen_edit, container, false);
	    
	    ImageButton ib = (ImageButton)v.findViewById(R.id.buttonDone);
	    ib.setOnClickListener(onDone);

	    TextView tv = (TextView)v.findViewById(R.id.textViewHeader);
	    tv.setText(mHeader);

	    EditText et = (EditText)v.findViewById(R.id.textViewText);
	    et.setText(mText);
	    
	    mView = v;

	    // Show the keyboard for the text view
	    InputMethodManager imm = (InputMethodManager)MainActivity.sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline to
	    // show it.
	    imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	    
	    return v;
	}
	
	/**
	 * Only stores the values; they reach the screen when onCreateView runs, so this call must come
	 * before show().
	 */
	public void setRecipeData(String header, String text, Boolean areInstructions)
	{
		mHeader = header;
		mText = text;
		mAreInstructions = areInstructions;
	}
}
