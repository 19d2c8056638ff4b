/*
 * Saves one recipe or the whole book as a .moczip at the root of external storage, under a name
 * taken from the recipe. A single recipe is zipped on the caller's thread, and its Model status is
 * returned. The whole book is zipped by a FileSaveTask that holds a partial wake lock; save()
 * returns 0 at once, and the result appears in onPostExecute.
 */
package com.miravan.myowncookbookfree;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

public class MocFile {
	
	/**
	 * A null name gives "MyOwnCookbook.moczip", which is also the whole book's file.
	 */
	private static String mocZipFileName(String recipeName) {
		String fname = (recipeName == null ?
				"MyOwnCookbook" :
				recipeName) +
				".moczip";
		return fname;
	}
	
	private static String mocZipFilePath(String recipeName) {
		String fname = Environment.getExternalStorageDirectory() + "/" +
				mocZipFileName(recipeName);
		return fname;
	}
	
	//--------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------
	
	static int save(String recipeId, String recipeName) {
		// 0 means saved; any other Model.recipe2Moczip code shows an error and is passed back.
		int ret = 0; // Synchronous
		
    	// Save content
		String spath = mocZipFilePath(recipeName); 
		ret = Model.recipe2Moczip(recipeId, spath); 
		if (ret == 0) {
			// Done
			String msg = "Saved to file " + mocZipFileName(recipeName);
			Popups.showToastLong(MainActivity.sContext, msg);
		}
		if (ret != 0) {
			String msg = "Failed to save " + recipeName + " to file";
			Popups.showError(MainActivity.sContext, msg);
		}
		return ret;
	}
	
	static int save() {
		String msg = "Saving all recipes to file, this may take a long time...";
		Popups.showToast(MainActivity.sContext, msg);
		// Launch background thread to do actual save
		FileSaveTask f = new MocFile().new FileSaveTask();
		// The null name selects the book's file name.
		String spath = mocZipFilePath(null); 
		f.execute(spath);
		// Asynchronous exit
		return 0;
	}

	
	// Zip recipe/book and save to file, runs in background
	private class FileSaveTask extends AsyncTask<String, Void, String> {
	    private PowerManager.WakeLock wl;
	    
	    @Override
	    protected String doInBackground(String... names) {
	    	PowerManager pm = (PowerManager)MainActivity.sContext.getSystemService(Context.POWER_SERVICE);
	    	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MocSaveFile");
	    	wl.acquire();
	    	String spath = names[0];
	        int ret = 0;
	    	// A null recipe id asks Model for the whole book.
	    	ret = Model.recipe2Moczip(null, spath); 
	    	if (ret != 0) {
	    		// A null result tells onPostExecute the save failed.
	    		spath = null;
	    	}
	        return spath;
	    }

	    @Override
	    protected void onPostExecute(String spath) {
	        super.onPostExecute(spath);
	        if (spath == null)
	        	Popups.showError(MainActivity.sContext, "Failed to save to file");
	        else {
	        	Popups.showToastLong(MainActivity.sContext, "Saved to file " + mocZipFileName(null));
	        }
	        if (wl != null)
	        	wl.release();
	    }
	}
}
