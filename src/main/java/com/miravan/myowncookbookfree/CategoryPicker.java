/*
 * Shows a dialog with a multiple-choice list of recipe categories and reports the checked ones to
 * the recipe editor. The list is the union of Model.listCategories() and the names passed to
 * setCategories, sorted without regard to case, with the passed names checked at the start.
 * setCategories has to run before the view is built, because onCreateView reads mGivenArr only
 * then. Pressing Done joins the checked names with commas, hands them to
 * RecipeEditView.setSelectedCategories and closes the dialog.
 */
package com.miravan.myowncookbookfree;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryPicker extends DialogFragment {

	private static final String TAG = "MOCCategoryPicker";
	ArrayAdapter<String> mAdapter;
	/**
	 * mStuffArr backs the adapter, so a list position is also an index into it; mGivenArr stays
	 * null until setCategories runs, and then nothing is checked at the start.
	 */
	View mView;List<String> mStuffArr, mGivenArr;
	ListView mListView;
	Dialog mDialog;
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // The dialog includes a title by default, which the custom layout
	    // does not need, so it is removed here.
	    mDialog = super.onCreateDialog(savedInstanceState);
	    mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return mDialog;
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // With cancel turned off, Back and outside touches leave the dialog open, so the Done
        // button is the way out.
        setCancelable(false);
        
        mView = inflater.inflate(R.layout.dialog_categorypicker, container, false);
        ImageButton b = (ImageButton)mView.findViewById(R.id.buttonDone);
        b.setOnClickListener(onDone);
        
		// Add the strings to an ArrayList object  
	    mStuffArr = new ArrayList<String>();

	    String[] catArr = Model.listCategories();
	    if (catArr != null) {
	    	for (String s: catArr) {
	    		mStuffArr.add(s);
	    	}
	    }

	    // Adds passed names that the model does not list; contains is case-sensitive, so "soup"
	    // and "Soup" would both appear.
	    if (mGivenArr != null)
	    	for (String s: mGivenArr)
	    		if (!mStuffArr.contains(s))
	    			mStuffArr.add(s);

	    // Sort the list  
	    Collections.sort(mStuffArr, String.CASE_INSENSITIVE_ORDER);
	    
	    if (mStuffArr.size() == 0)
	    	Popups.showToast(MainActivity.sContext, "No categories");
	    
	    // The list was sorted before the adapter is made, so the positions checked below and read
	    // in onDone follow mStuffArr's order.
	    mListView = (ListView)mView.findViewById(R.id.listView);
	    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    mAdapter = new ArrayAdapter<String>(MainActivity.sContext,  
	            android.R.layout.simple_list_item_multiple_choice,   
	            mStuffArr);  
		mListView.setAdapter(mAdapter);
		
		if (mGivenArr != null) {
    	    for (int i=0; i < mStuffArr.size(); i++) {
    	    	String s = mStuffArr.get(i);
    	    	if (mGivenArr.contains(s)) {
        	        mListView.setItemChecked(i, true);    	    		
    	    	}
    	    }
		}
	        
        return mView;
    }
	
	View.OnClickListener onDone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	String catSelected = "";
    	    // The array can hold false entries for items that were checked and then unchecked,
    	    // hence the valueAt test; checked positions 0 and 2 of [Dinner, Lunch, Soup] give
    	    // "Dinner,Soup".
    	    SparseBooleanArray checked = mListView.getCheckedItemPositions();
    	    for (int i = 0; i < checked.size(); i++) {
    	        // Item position in adapter
    	        if (checked.valueAt(i)) {
    	        	if (catSelected.length() > 0)
    	        		catSelected += ",";
    	        	int position = checked.keyAt(i);
    	        	catSelected += mStuffArr.get(position);
    	        }
    	    }
    	    Log.d(TAG, "Selected categories="+catSelected);
    	    RecipeEditView.setSelectedCategories(catSelected);
	    	dismiss();
        }
	};
	
	/**
	 * Splits on commas, trims and drops empty names: " Soup,,Dinner " gives [Soup, Dinner].
	 */
	public void setCategories(String catgs) {
		mGivenArr = new ArrayList<String>();
		
		String[] split = catgs.split(",");
		for (String s: split) {
			s = s.trim();
			if (s.length() > 0) {
				mGivenArr.add(s);
			}
		}
	}
}
