/*
 * Creates a new recipe or edits an existing one in a full-width dialog, then saves it through
 * Model. onCreateView loads the recipe named by mId, or starts a blank recipe when the id is empty
 * or not found. Save copies the form fields into sRecipe, stores the recipe and reports the new id
 * to the host activity. sView and sRecipe are static, so static setSelectedCategories can update
 * the open form. Both are cleared after a successful save or a confirmed cancel. Photos come from
 * the camera or the gallery. setSelectedImage corrects their rotation, shows them and records
 * mHasImage, mImageEdited and mPhotoFileName, which Save uses to decide how the recipe's photo
 * fields change.
 */
package com.miravan.myowncookbookfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class RecipeEditView extends DialogFragment
{
	/**
	 * Request codes that tell onActivityResult which picker returned.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int TAKE_PHOTO = 101;
	/**
	 * Must be set through setRecipeId before the view is built, because onCreateView calls
	 * length() on it. An empty string means a new recipe.
	 */
	String mId;
	Dialog mDialog;
	Boolean mImageEdited = false;  // set to true when image is changed (including it deleted)
    /**
     * Whether the form currently holds an image. Together with mImageEdited, it decides on save
     * whether the photo fields are cleared, replaced or left alone.
     */
    Boolean mHasImage = false;
    /**
     * Set only when onCreateView starts a blank recipe. It picks the header text and decides
     * whether the full-screen headers include the recipe name.
     */
    Boolean mIsNewRecipe = false;
    
	/**
	 * Shared by every instance and null whenever no editor is open. The save and cancel paths
	 * reset both fields to null.
	 */
	static Model.Recipe sRecipe;
	static View sView;
	RecipeEditViewListener mListener;
	
	public interface RecipeEditViewListener
	{
		public void onRecipeEditCancel(DialogFragment dialog);
		public void onRecipeEditSave(DialogFragment dialog, String id);
	}

	static void setSelectedCategories(String cats)
	{
		// Returns silently when no editor is open. Otherwise it updates the model and the field
		// together so they match.
		if ((sView == null) || (sRecipe == null)) return;
		EditText et = (EditText)sView.findViewById(R.id.textViewCategories);
		sRecipe.categories = cats;
		et.setText(sRecipe.categories);
	}
	
	// Override the Fragment.onAttach() method to instantiate the RecipeEditViewListener
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the RecipeEditViewListener so we can send events to the host
	        mListener = (RecipeEditViewListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement RecipeEditViewListener");
	    }
	}

	/**
	 * Any text that does not parse gives 0. For example, "45" gives 45, while "", "4.5", " 45" and
	 * values beyond the int range all give 0.
	 */
	static int getIntValue(EditText et)
	{
		String s = et.getText().toString();
		int val = 0;
		try
		{
			val = Integer.parseInt(s);
		}
		catch (NumberFormatException nfe) {}
		return val;
	}
	
	void dismissVkb(EditText et)
	{
		// With no field given, falls back to the name field. Any view in the dialog shares the
		// window token, and this line needs sView to be non-null.
		if (et == null) et = (EditText)sView.findViewById(R.id.textViewName);
		InputMethodManager imm = (InputMethodManager)MainActivity.sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
		
	void cancelEditDialogue()
	{
		// Runs before sView is cleared, because dismissVkb looks up the name field through sView.
		dismissVkb(null);
		mListener.onRecipeEditCancel(RecipeEditView.this);
		sView = null;
		sRecipe = null;
	}
	
	View.OnClickListener onSave = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	EditText et = (EditText)sView.findViewById(R.id.textViewName);
        	sRecipe.name = et.getText().toString();
        	dismissVkb(et);
        	// An empty name stops the save before any other field is read. A toast is shown and
        	// the dialog stays open.
        	if (sRecipe.name.length() != 0)
        	{
        		et = (EditText)sView.findViewById(R.id.textViewIngredients);
        		sRecipe.ingredients = et.getText().toString();
        		et = (EditText)sView.findViewById(R.id.textViewInstructions);
        		sRecipe.instructions = et.getText().toString();
        		// A units value of 0 counts as unset and is filled from the current Model setting.
        		if (sRecipe.units == 0) sRecipe.units = Model.sMeasurementUnits;
        		et = (EditText)sView.findViewById(R.id.textViewServes);
        		sRecipe.serves = getIntValue(et);
        		et = (EditText)sView.findViewById(R.id.textViewOvenTemperature);
        		sRecipe.ovenTemp = getIntValue(et);
        		et = (EditText)sView.findViewById(R.id.textViewCookingTime);
        		int cookingTime = getIntValue(et);
        		// The field holds minutes and the recipe stores seconds, so 25 becomes 1500.
        		sRecipe.cookingTimeSecs = cookingTime * 60;
        		et = (EditText)sView.findViewById(R.id.textViewCategories);
        		sRecipe.categories = et.getText().toString();
        		// Make sure they are comma separated with no surrounding spaces
        		String[] arr = sRecipe.categories.split(",");
        		sRecipe.categories = "";
        		for(int ix=0; ix<arr.length; ix++)
        		{
        			String s = arr[ix];
        			s = s.trim();
        			sRecipe.categories += s;
        			if (ix < arr.length-1) sRecipe.categories += ",";
        		}
        		Boolean setPhotos;
        		// The photo fields change only if the image was edited. A removed image clears
        		// both names, and a new image sets the main name from mPhotoFileName.
        		if (! mImageEdited) 
        		{
        			setPhotos = false;
        		}
        		else if ((! mHasImage) && mImageEdited)
        	    {
        	    	sRecipe.photoFileName = null;
        	    	sRecipe.photoMediumSizeFileName = null;
        	    	setPhotos = true;
        	    }
        		else if (mHasImage)
        		{
        			setPhotos = true;
        			sRecipe.photoFileName = mPhotoFileName;
        			// Cleared with the new photo, so no medium-size name from the old photo stays
        			// attached.
        			sRecipe.photoMediumSizeFileName = null;
        		}
        		else
        		{
        			setPhotos = false;
        		}
        		String id = Model.saveRecipe(sRecipe, setPhotos);
        		// A null id means the save failed. The statics are kept and the dialog stays open,
        		// so the user can try again.
        		if (id == null)
        			Popups.showError(MainActivity.sContext, "Failed to save the recipe");
        		else
        		{
        			// The host is notified first, and the statics are cleared only after the save
        			// succeeded.
        			mListener.onRecipeEditSave(RecipeEditView.this, id);
        			// Destroy the references to the saved recipe
        			sView = null;
        			sRecipe = null;
        		}
        	}
        	else
        	{
        		Popups.showToast(MainActivity.sContext, "A recipe must have a name");
        	}
        }
    };
    
    View.OnClickListener onCancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	EditText et = (EditText)sView.findViewById(R.id.textViewName);
        	String name = et.getText().toString();
        	
        	String msg;
        	// Uses the name currently typed in the field, so a new recipe that already has a name
        	// gets the "edit" wording.
        	if (name.length() > 0) msg = "\nDiscard edits for recipe " + name + "?\n";
        	else msg = "\nDiscard new recipe?\n";
            
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.sContext);
     		builder.setMessage(msg);
     		builder.setCancelable(false);
     		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
     		{
     			@Override
     			public void onClick(DialogInterface dialog, int id) 
     			{
     				dialog.cancel();
     				// Only the Yes button discards the edit. No closes the confirmation and leaves
     				// the form untouched.
     				cancelEditDialogue();
     			}
     		});
     		builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
            {
                 @Override
                 public void onClick(DialogInterface dialog, int id) 
                 {
                     dialog.cancel();
                 }
            });
     		AlertDialog alert = builder.create();
     		alert.show();
        }
    };

    View.OnClickListener onIngredientsFullScreen = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			FragmentManager fragmentManager = MainActivity.sFragmentManager;
			RecipeEditFullscreenView rfv = new RecipeEditFullscreenView();
        	EditText et = (EditText)sView.findViewById(R.id.textViewIngredients);
        	String ingredients = et.getText().toString();
        	String hdr = "Ingredients";
        	// The suffix comes from the loaded recipe's name, not from the name field, so an
        	// unsaved rename does not appear in the header.
        	if (! mIsNewRecipe) hdr += " - " + sRecipe.name;
			rfv.setRecipeData(hdr, ingredients, false);  // Set the ingredients as false to tell which icon was pressed
			rfv.show(fragmentManager, "recipeEditFullscreenViewIngs");
        }
    };

    View.OnClickListener onInstructionsFullScreen = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			FragmentManager fragmentManager = MainActivity.sFragmentManager;
			RecipeEditFullscreenView rfv = new RecipeEditFullscreenView();
        	EditText et = (EditText)sView.findViewById(R.id.textViewInstructions);
        	String instructions = et.getText().toString();
        	String hdr = "Instructions";
        	if (! mIsNewRecipe) hdr += " - " + sRecipe.name;
			// true marks instructions. The same flag comes back with the edited text, so
			// updateRecipeData can pick the right field.
			rfv.setRecipeData(hdr, instructions, true);
			rfv.show(fragmentManager, "recipeEditFullscreenViewInstr");
        }
    };

    private static final String TAG = "MOCRecipeEditView";

	String mPhotoFileName = null;
	
	View.OnClickListener onSelectImage = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			// Prefers the camera whenever some activity can handle image capture, and falls back
			// to the gallery otherwise.
			if (isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE))
				takePhoto();
			else
				pickGalleryPhoto();
        }
    };

    View.OnClickListener onSelectImageFromGallery = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			pickGalleryPhoto();
        }
    };
    
    void setSelectedImage(String fName, Boolean fromGallery)
    {
    	// A null path does nothing. Otherwise it corrects the rotation, rewrites the file, decodes
    	// a display copy and updates the image buttons.
    	if (fName != null)
    	{
    		Matrix matrix = new Matrix();
    		
    		// Ensure the photo is rotated properly for the camera 
            ExifInterface exifReader = null;
			try 
			{
				// If the EXIF data cannot be read, exifReader stays null, so the
				// rotate-and-rewrite step is skipped and the file is shown as it is.
				exifReader = new ExifInterface(fName);
			} 
			catch (IOException e) {}
            
    		Bitmap bm = null;
    		if (exifReader != null)
            {
    			// Re-orientate the image if it was shot in an orientation other than normal
    			Boolean rotate = false;
            	// -1 is returned when the tag is missing. Any value other than the three
            	// rotations, including the mirrored ones, leaves rotate false.
            	int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            	if (orientation != ExifInterface.ORIENTATION_NORMAL)
            	{
            		if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
            		{
            			rotate = true;
            			matrix.postRotate(90);
            		}
            		else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
            		{
            			rotate = true;
            			matrix.postRotate(180);
            		}
            		else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
            		{
            			rotate = true;
            			matrix.postRotate(270);
            		}
            	}
            	
            	// No scale
            	bm = Model.resizeImageFile(fName, -1, -1);
            	if (bm != null)
            	{
                	if (rotate)
                	{ 
                		// Builds a rotated copy using the matrix. The final true turns on
                		// filtering while the bitmap is transformed.
                		bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                	}
					
					if (bm != null)
					{
						FileOutputStream fOut = null;
						try
						{
							// A gallery image is written to the shared external file, so the
							// gallery original is left untouched. A camera photo already lives in
							// that file and is rewritten in place. The rewrite happens even when
							// no rotation was needed.
							if (fromGallery)
								fName = mocImageFileName();  // Write the image to the shared moc.jpg file
							fOut = new FileOutputStream(fName);
							bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
							fOut.close();
						} 
						catch (FileNotFoundException e) 
						{
							e.printStackTrace();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						finally
						{
							// Closes the stream when an exception skipped the close inside the try
							// block.
							try { if (fOut != null) fOut.close(); } catch (IOException e) {}
						}
					}
            	}
            }
   
    		// fName may now point to the shared file, so the displayed image is the rewritten one.
    		bm = Model.resizeImageFile(fName, 0, 0);  // Resize for the recipe display
    		
    		if (bm != null)
            {
                ImageButton ib = (ImageButton)sView.findViewById(R.id.imageButton);
                ib.setImageBitmap(bm);
                mImageEdited = true;
                mHasImage = true;
                // Copied into sRecipe.photoFileName when the recipe is saved.
                mPhotoFileName = fName;
                setupImageButtons(false);
            }
            else
            {
            	// mImageEdited is left as it was, so a failed decode changes the photo fields on
            	// save only if an earlier edit had already set that flag.
            	mHasImage = false;
        		setupImageButtons(false);
            }
    	}
    }
    
    private String getRealPathFromMediaURI(Uri contentUri)
    {
    	String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(MainActivity.sContext, contentUri, proj, null, null, null);
		// Calling loadInBackground directly runs the query on the current thread. The path is read
		// from the first row of the result.
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        // Any result other than RESULT_CANCELED counts as success.
        if (resultCode != Activity.RESULT_CANCELED) 
        {
	        switch(requestCode) 
	        {
		        case SELECT_PHOTO:
		            Uri selectedUri = imageReturnedIntent.getData();
	                // A gallery result without a URI is ignored.
	                if (selectedUri != null)
	                {
	                	String filePath = getRealPathFromMediaURI(selectedUri);
	                	setSelectedImage(filePath, true);
	                }
			        break;
		        case TAKE_PHOTO:
		        	// The camera writes to the file passed in EXTRA_OUTPUT, so the result is read
		        	// from that fixed path rather than from the returned intent.
		        	setSelectedImage(mocImageFileName(), false);
		        	break;
	        }
        }
    }

    void pickGalleryPhoto()
    {
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK); 
        photoPickerIntent.setType("image/*"); 
        startActivityForResult(photoPickerIntent, SELECT_PHOTO); 
    }
    
    private String mocImageFileName()
	{
		// The same path holds camera output and rewritten gallery images, so each new image
		// replaces the one before it.
		return Environment.getExternalStorageDirectory()+"/moc.jpg";
	}
	
    private File mocImageFile()
	{
		File f = new File(mocImageFileName());
		return f;
	}
    
	void takePhoto()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mocImageFile()));
	    startActivityForResult(takePictureIntent, TAKE_PHOTO);
	}
	
	public static boolean isIntentAvailable(String action) 
	{
	    final PackageManager packageManager = MainActivity.sContext.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    // True when at least one activity matching the default category can handle the action.
	    return list.size() > 0;
	}
	
	View.OnClickListener onSelectImageSource = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
    		// Offers a three-way choice. Camera and Gallery each start their activity before
    		// closing the chooser, and the result arrives in onActivityResult.
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.sContext);
    		String msg = "\nSelect where to take the picture:\n";
    	
    		// set dialog message
    		alertDialogBuilder
    			.setMessage(msg)
    			.setCancelable(false)
    			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
     			{
   			    	@Override
   			    	public void onClick(DialogInterface dialog, int id) 
   			    	{
   			    		dialog.cancel();
   			    	}
   			    })
   			    .setPositiveButton("Camera", new DialogInterface.OnClickListener() 
		 		{
		 			@Override
		 			public void onClick(DialogInterface dialog, int id) 
		 			{
		 				takePhoto();
		 				dialog.cancel();
		 			}
		 		})
   			    .setNeutralButton("Gallery", new DialogInterface.OnClickListener() 
		 		{
		 			@Override
		 			public void onClick(DialogInterface dialog, int id) 
		 			{
		 				pickGalleryPhoto();
		 				dialog.cancel();
		 			}
		 		});
    
    		// create alert dialog
    		AlertDialog alertDialog = alertDialogBuilder.create();

    		// show it
    		alertDialog.show();
       }
    };

    View.OnClickListener onDeleteImage = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Only the flags change here. The recipe's photo fields are cleared when Save runs,
        	// and setupImageButtons swaps the displayed photo for the camera icon.
        	mHasImage = false;
        	mImageEdited = true;
    		setupImageButtons(false);
        }
    };
    
    void setupImageButtons(Boolean initialSetup)
    {
    	ImageButton ib = (ImageButton)sView.findViewById(R.id.imageButtonDelete);
    	// The delete button is enabled only while there is an image. Without one it shows a
    	// transparent image.
    	if (mHasImage)
    	{
    		ib.setEnabled(true);
    		ib.setImageResource(R.drawable.delete_cross);
    	}
    	else
    	{
    		ib.setEnabled(false);
    		ib.setImageResource(android.R.color.transparent);
    	}
    	
    	ib = (ImageButton)sView.findViewById(R.id.imageButton);
    	if (mHasImage)
    	{
    		// Disable the image button while there is an image; it must be deleted first
    		ib.setEnabled(false);  
    	}
    	else
    	{
    		// Replaces any photo still shown on the button with the camera icon, so the button
    		// works again as the way to pick an image.
    		ib.setImageResource(R.drawable.camera);
    		ib.setEnabled(true);
    	}
    }
	
	@Override
	public void onStart() 
	{
	    super.onStart();
	    if (mDialog != null)
	    {
			// Set width to whole screen and height the wrap contents
	        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
	        Window window = mDialog.getWindow();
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
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);  // Dialog without a title bar
		return mDialog;
	}
	
	static boolean pasteboardHasImage()
	{
		// Only logs the clipboard contents; never reports an image
		ClipboardManager clipboard = (ClipboardManager)MainActivity.sContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null)
		{
			ClipDescription d = clip.getDescription();
			int cnt = d.getMimeTypeCount();
			// Bounded by both counts, so neither the MIME type lookup nor the item lookup can go
			// out of range.
			for (int i=0; i<cnt && i<clip.getItemCount(); i++)
			{
				String type = d.getMimeType(i);
				ClipData.Item item = clipboard.getPrimaryClip().getItemAt(i);
				item.getUri();
				item.getIntent();
				CharSequence seq = item.coerceToText(MainActivity.sContext);
				Log.d(TAG, "MIME TYPE=" + type + seq);
			}
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // pasteboardHasImage returns false, so no menu item is added here.
	    if (pasteboardHasImage())
	    	menu.add(Menu.NONE, v.getId(), Menu.NONE, "Paste photo");
	  }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    // Returns false, so the menu selection is not treated as handled here.
	    return pasteboardHasImage();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		setCancelable(false);  // Must close via the Save or Cancel buttons
	    View v = inflater.inflate(R.layout.dialog_edit_recipe, container, false);
	    // Assigned before anything else, because the listeners, setupImageButtons and
	    // setSelectedCategories all look up views through sView.
	    sView = v;
	    
	    ImageButton ib = (ImageButton)v.findViewById(R.id.buttonSave);
	    ib.setOnClickListener(onSave);
	    ib = (ImageButton)v.findViewById(R.id.buttonCancel);
	    ib.setOnClickListener(onCancel);

	    // An empty id skips loading. An id that Model cannot find also ends up on the new-recipe
	    // path below.
	    if (mId.length() > 0)
	    {
	    	sRecipe = Model.getRecipe(mId);
		    if (sRecipe != null)
		    {
		    	// Fills the form fields from the loaded recipe.
		    	RecipeView.showRecipe(v, sRecipe, -1, -1);
		    }
	    }
	    // Start with a new recipe
	    if (sRecipe == null)
	    {
	    	Model m = new Model();
	    	sRecipe = m.new Recipe();
	    	mIsNewRecipe = true;
	    }
	    
	    TextView tv = (TextView)v.findViewById(R.id.textViewHeader);
	    tv.setText(mIsNewRecipe ? "New recipe" : "Edit recipe");
	    EditText et = (EditText)v.findViewById(R.id.textViewName);
	    // Show the keyboard and put the cursor in the name field for new recipes
    	if (mIsNewRecipe)
    	{
    		et.requestFocus();
		    InputMethodManager imm = (InputMethodManager)MainActivity.sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    // toggleSoftInput flips the keyboard state, so a keyboard that is already showing
		    // would be hidden instead.
		    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    	}
	    
	    ib = (ImageButton)v.findViewById(R.id.imageButtonIngredientsFullScreen);
	    ib.setOnClickListener(onIngredientsFullScreen);
	    ib = (ImageButton)v.findViewById(R.id.imageButtonInstructionsFullScreen);
	    ib.setOnClickListener(onInstructionsFullScreen);
	    
	    ib = (ImageButton)v.findViewById(R.id.imageButton);
	    // A long press on the image button opens the context menu built in onCreateContextMenu.
	    registerForContextMenu(ib);
	    // The click behaviour depends on whether a camera activity exists. With one, the user
	    // chooses between camera and gallery; without one, the gallery opens directly.
	    if (isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE))
	    	ib.setOnClickListener(onSelectImageSource);
	    else
	    	ib.setOnClickListener(onSelectImageFromGallery);
	    
	    ib = (ImageButton)v.findViewById(R.id.imageButtonDelete);
	    ib.setOnClickListener(onDeleteImage);

	    ib = (ImageButton)v.findViewById(R.id.imageButtonCategories);
	    ib.setOnClickListener(new View.OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
				FragmentManager fragmentManager = MainActivity.sFragmentManager;
				CategoryPicker cp = new CategoryPicker();
	        	EditText et = (EditText)sView.findViewById(R.id.textViewCategories);
	        	String cats = et.getText().toString();
	        	// The picker starts from the text currently in the field, not from
	        	// sRecipe.categories.
	        	cp.setCategories(cats);
				cp.show(fragmentManager, "categoryPicker");
	        }
	    });
	    
	    // Setup the UI buttons based upon if there is an image
	    if (sRecipe.photoFileName != null)
	    	mHasImage = true;
		setupImageButtons(true);
	    
	    return v;
	}

	public void setRecipeId(String id)
	{
		// Must be called before the dialog is shown. Pass an empty string to create a new recipe.
		Log.d(TAG, "set ID:"+id);
		mId = id;
	}
	
	public void updateRecipeData(String text, Boolean wereInstructions)
	{
		EditText et;
		// The flag picks the field that receives the text. This needs sView, so an editor must be
		// open.
		if (wereInstructions)
			et = (EditText)sView.findViewById(R.id.textViewInstructions);
		else
			et = (EditText)sView.findViewById(R.id.textViewIngredients);
		et.setText(text);
	}
}
