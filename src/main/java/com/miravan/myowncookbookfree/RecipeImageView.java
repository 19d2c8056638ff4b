/*
 * Shows a recipe photo and its name in a dialog that back or outside touches cannot close, so Done
 * closes it. setImage stores the photo path and the name before the dialog is shown.
 * onCreateDialog removes the title and keeps the dialog, and onCreateView loads the photo through
 * Model.resizeImageFile and fills in the name. onStart widens the window to the screen width.
 */
package com.miravan.myowncookbookfree;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class RecipeImageView extends DialogFragment {

	private static final String TAG = "MOCImageView" ;
	
	String mName ;
	String mImagePath ;

	Dialog mDialog ;
	
	@Override
	public void onStart() {
	
		super.onStart();
	
		if (mDialog != null) {
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

			Window window = mDialog.getWindow() ;
			lp.copyFrom(window.getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dlg = super.onCreateDialog(savedInstanceState);
	    // The no-title feature has to be requested before any content is set on the window, and
	    // this hook runs early enough to do that.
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
    	View v = inflater.inflate(R.layout.dialog_image_view, container, false);

    	ImageButton doneButton = (ImageButton) v.findViewById(R.id.buttonDone);
    	doneButton.setOnClickListener(onDone);

    	// With no path, or when the file yields no bitmap, the image view keeps whatever the
    	// layout gives it.
    	if (mImagePath != null) {
    		ImageView imageView = (ImageView) v.findViewById(R.id.imageView) ;
    		Bitmap bitmap = Model.resizeImageFile(mImagePath, -1, -1) ;
    		if (bitmap != null) {
        		imageView.setImageBitmap(bitmap);    			
    		}
    	}
    	
    	TextView textViewId = (TextView) v.findViewById(R.id.textViewName);
    	textViewId.setText(mName);
    	return v ;
    }

    public void setImage(String imagePath, String name) {
    	mName = name ;
    	mImagePath = imagePath ;
    }
}
