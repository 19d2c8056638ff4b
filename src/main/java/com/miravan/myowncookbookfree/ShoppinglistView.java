/*
 * Dialog for viewing and editing the shopping list, which Model keeps as one newline-separated
 * string. onCreateView loads that string, splits it into mStuffArr and shows it as a
 * multiple-choice list. Delete removes the checked rows, or offers to wipe the whole list when
 * none are checked. Email and Copy send the checked rows, or every row when none are checked.
 * mStuff is reused as the scratch text for each action, and stuffFromArr turns mStuffArr back into
 * the stored form.
 */
package com.miravan.myowncookbookfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class ShoppinglistView extends DialogFragment {

	private static final String TAG = "MOCShoppinglistView" ;
	
	/**
	 * mStuff holds the text last built for loading, saving, mailing or copying, and mStuffArr is
	 * the list the adapter shows, with one entry per row.
	 */
	String mStuff ;
	ArrayList<String> mStuffArr ;
	ListView mListView ;
	ArrayAdapter<String> mAdapter ;
	View mView ;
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
	    dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE) ;
	    mDialog = dlg ;
	    return dlg ;			
	}

	View.OnClickListener onDone = new View.OnClickListener() {
		public void onClick(View view) {
			dismiss() ;
		}
	} ;
	
	/**
	 * Joins mStuffArr with a newline after every item, including the last, and also leaves the
	 * result in mStuff. An empty list gives an empty string, and milk and eggs give milk, newline,
	 * eggs, newline.
	 */
	String stuffFromArr() {
		mStuff = "" ;
		for (String s : mStuffArr) {
			mStuff += s + "\n" ;
		}
		return mStuff ;
	}
	
	/**
	 * Creates a fresh adapter over the current mStuffArr, so it must run again whenever mStuffArr
	 * is replaced by a new list object.
	 */
	void setAdapter() {
		mListView = (ListView)mView.findViewById(R.id.listView);
		mAdapter = new ArrayAdapter<String>(MainActivity.sContext, 
				android.R.layout.simple_list_item_multiple_choice, mStuffArr) ;
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mAdapter);		
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    	// Back and outside touches do not close the dialog, so Done is the way to dismiss it.
    	setCancelable(false);
    	View v = inflater.inflate(R.layout.dialog_shoppinglist, container, false);
    	
    	mView = v ;
    	
    	ImageButton doneButton = (ImageButton) v.findViewById(R.id.buttonDone);
    	doneButton.setOnClickListener(onDone);
    	
    	// A missing list is treated like an empty one.
    	mStuff = Model.getShoppingList() ;
    	if (mStuff == null) {
    		mStuff = "" ;
    	}
   	
    	mStuffArr = new ArrayList<String>() ;
    	if (mStuff.length() == 0) {
    		Popups.showToast(MainActivity.sContext, "Your shopping list is empty, add items from a recipe view by pressing 'ADD TO CART' button") ;
    	} else {
    		// split drops trailing empty strings, so the final newline added by stuffFromArr
    		// makes no blank row. Blank lines in the middle stay as items.
    		String[] arr = mStuff.split("\n");
			for(String s : arr) {
				mStuffArr.add(s);
			}
    	}
    	
    	setAdapter();

    	ImageButton deleteButton = (ImageButton) v.findViewById(R.id.buttonDelete);
    	deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Positions index mStuffArr, which backs the adapter, so they match the rows
				// shown.
				SparseBooleanArray checked = mListView.getCheckedItemPositions();			

				if (mListView.getCheckedItemCount() != 0) {
					// Delete only the checked items
					ArrayList<String> leftItems = new ArrayList<String>() ;

					// Save the unchecked items
					for (int pos = 0; pos < mStuffArr.size(); pos ++) {
						Boolean wasSelected = false ;
						
						// Entries in the checked array can stay with a false value after a row is
						// unchecked, so both the key and the value are tested. For milk, eggs and
						// flour with eggs checked, milk and flour are kept.
						for (int i  = 0; i < checked.size(); ++i) {
							int position = checked.keyAt(i);

							if (position == pos && checked.valueAt(i)) {
								wasSelected = true ;
								break  ;
							}
						}
						
						if (!wasSelected) {
							leftItems.add(mStuffArr.get(pos));
						}
					}

					// Replace the shopping list
					mStuffArr = leftItems ;
					// Choices are cleared before rebinding because positions shift once rows are
					// removed, and the old checks would land on other items.
					mListView.clearChoices();
					String stuff = stuffFromArr() ;
					int ret = Model.saveShoppingList(stuff) ;
					if (ret != 0) {
						Popups.showError(MainActivity.sContext, "Could not update shopping list");
					}
					// The new list is shown whether or not the save succeeded.
					setAdapter() ;
				} else {
					// Nothing checked: offer to delete the whole list
			    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.sContext) ;
			    	builder.setMessage("\nDelete all items from shopping list?\n");
			    	builder.setCancelable(false);
			        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {
	    	            	   // Delete the whole shopping list
	    	            	   int ret = Model.deleteShoppingList() ;
	    	            	   if (ret == 0) {
	    	            		   // mStuffArr is the adapter's own list, so clearing it in place
	    	            		   // and notifying the adapter empties the rows without building a
	    	            		   // new adapter.
	    	            		   mStuffArr.clear() ;
	    	            		   mAdapter.notifyDataSetChanged();
	    	            	   } else {
	    	            		   Popups.showError(MainActivity.sContext, "Could not delete shopping list") ;
	    	            	   }
	    	               }
			        });

	    	        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {
	    	                    dialog.cancel();
	    	               }
	    	        });
	    			AlertDialog alert = builder.create() ;
	    			alert.show() ;
    
				}
			}
    	}) ;
    	
    	ImageButton emailButton = (ImageButton) v.findViewById(R.id.buttonEmail);
    	emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	// Create an email intent and send it off
		    	SparseBooleanArray checked = mListView.getCheckedItemPositions();			
				
		    	if (mListView.getCheckedItemCount() > 0) {
			    	ArrayList<String> selectedItems = new ArrayList<String>() ;

			    	// SparseBooleanArray keys come out in ascending order, so the mailed text
			    	// keeps the list order.
			    	for (int i  = 0; i < checked.size(); ++i) {
						int position = checked.keyAt(i);
				       
						// Add the item if it is checked
						if (checked.valueAt(i)) {
							selectedItems.add(mAdapter.getItem(position));
						}
					}

			    	// One string with selected items separated with \n
			    	mStuff = "" ;
			    	for (int i = 0; i < selectedItems.size(); ++i) {
			    		mStuff += selectedItems.get(i) + "\n" ;
			    	}
		    	} else {
		    		// With nothing checked, stuffFromArr fills mStuff with every row.
		    		stuffFromArr() ;
		    	}
				
				// The message/rfc822 type targets apps that handle email messages. When none is
				// installed, startActivity throws and an error is shown instead.
				Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shopping list from My Own Cookbook Android App") ;
				shareIntent.putExtra(Intent.EXTRA_TEXT, mStuff) ;
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
				try {
					MainActivity.sContext.startActivity(shareIntent);
				} catch (ActivityNotFoundException ex) {
					Popups.showError(MainActivity.sContext,"There are no email clients installed.");
				}			
			}
    	}) ;

    	ImageButton copyButton = (ImageButton) v.findViewById(R.id.buttonCopy);
    	copyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	SparseBooleanArray checked = mListView.getCheckedItemPositions();			
				
		    	if (mListView.getCheckedItemCount() > 0) {
			    	ArrayList<String> selectedItems = new ArrayList<String>() ;

			    	for (int i  = 0; i < checked.size(); ++i) {
						int position = checked.keyAt(i);
				       
						// Add the item if it is checked
						if (checked.valueAt(i)) {
							selectedItems.add(mAdapter.getItem(position));
						}
					}

			    	// One string with selected items separated with \n
			    	mStuff = "" ;
			    	for (int i = 0; i < selectedItems.size(); ++i) {
			    		mStuff += selectedItems.get(i) + "\n" ;
			    	}
			    	
			    	// The toast appears before the clipboard is written, and either branch leaves
			    	// the text to copy in mStuff.
			    	Popups.showToast(MainActivity.sContext, "Shopping list items copied to clipboard");
		    	} else {
					Popups.showToast(MainActivity.sContext, "Shopping list copied to clipboard");
					stuffFromArr() ;
		    	}

		    	ClipboardManager clipboard = (ClipboardManager)MainActivity.sMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		    	clipboard.setText(mStuff) ;
			}
    	}) ;

    	return v ;
    }
}
