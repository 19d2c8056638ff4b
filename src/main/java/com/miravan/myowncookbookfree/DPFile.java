/*
 * Uploads one recipe or the whole book to Dropbox as a .moczip file. The upload methods only start
 * an UploadTask and return 0. The task zips through Model.recipe2Moczip into a temporary file on
 * external storage, sends it with MainActivity.sDBApi, deletes it and reports the result on the UI
 * thread. A null recipe id stands for the whole book, and any failure also resets the Dropbox
 * authorisation.
 */
package com.miravan.myowncookbookfree;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DPFile {
	
	/**
	 * A null name gives "MyOwnCookbook.moczip"; "Pasta" gives "Pasta.moczip".
	 */
	private static String mocZipFileName(String recipeName) {
		String fname = (recipeName == null ?
				"MyOwnCookbook" :
				recipeName) +
				".moczip";
		return fname;
	}
	
	/**
	 * The local copy carries an extra ".upload" suffix and sits at the root of external storage.
	 */
	private static String mocZipFilePath(String recipeName) {
		String fname = Environment.getExternalStorageDirectory() + "/" +
				mocZipFileName(recipeName) + ".upload";
		return fname;
	}
	
	// Upload local file to Dropbox under the given name, then delete the local file
	private static int uploadToDP(String localFName, String recipeName) {
		// Returns 0 on success and -1 when the file cannot be opened, or when putFile throws or
		// gives no entry; once the stream is open, the local file is deleted either way.
		int ret = 0;
		File file = new File(localFName);
		FileInputStream inputStream = null;
		try {
		    inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		}
		
		if (inputStream == null)
			ret = -1;
		else {
			DropboxAPI.Entry response = null;
			try {
				response = MainActivity.sDBApi.
							putFile("/" + recipeName, inputStream, file.length(), null, null);
			} catch (DropboxException e) {
				e. printStackTrace();
			}
			file.delete();
			if (response == null)
				ret = -1;
		}
		return ret;
	}

	//--------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------
	
	static int upload(String recipeId, String recipe_upname) {
// UploadTask is an inner class, so it has to be created from a DPFile instance.
UploadTask u = new DPFile().new UploadTask();
// In progress popup
Popups.showToast(MainActivity.sContext, "Uploading '" + recipe_upname + "' to Dropbox...");
u.execute(recipeId, mocZipFileName(recipe_upname));
		// Asynchronous exit
		return 0;
	}

	static int upload() {
// A null recipe id asks Model.recipe2Moczip for the whole book, and the remote name becomes
// "MyOwnCookbook.moczip".
String initial_upname = null;
final String recipe_upname = mocZipFileName(initial_upname);

UploadTask u = new DPFile().new UploadTask();
// In progress popup
Popups.showToast(MainActivity.sContext, "Uploading the whole book to Dropbox, this will take quite a while...");
u.execute(initial_upname, recipe_upname);
		// Asynchronous exit
		return 0;
	}

	
	// Zip recipe/book and upload to Dropbox, runs in background
	private class UploadTask extends AsyncTask<String, Void, String> {
	    /**
	     * Acquired in doInBackground and released in onPostExecute, so the CPU keeps running
	     * through zipping and upload while the screen is off.
	     */
	    private PowerManager.WakeLock wl;
	    
	    @Override
	    protected String doInBackground(String... names) {
	    	PowerManager pm = (PowerManager)MainActivity.sContext.getSystemService(Context.POWER_SERVICE);
	    	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MocDPUpload");
	    	wl.acquire();
	    	String recipeId = names[0];
	    	String recipeName = names[1];
	        int ret = 0;
	        String spath = mocZipFilePath(recipeName); 
	    	ret = Model.recipe2Moczip(recipeId, spath); 
	    	if (ret == 0) {
	    		ret = uploadToDP(spath, recipeName);
	    	}
	    	// A null result tells onPostExecute the upload failed; otherwise the remote name is
	    	// shown.
	    	if (ret != 0)
	    		recipeName = null;
	        return recipeName;
	    }

	    @Override
	    protected void onPostExecute(String recipeName) {
	        super.onPostExecute(recipeName);
	        if (recipeName == null) {
	        	// The authorisation is reset after any failure, including a failed zip.
	        	MainActivity.dropboxResetAuth();
	        	Popups.showError(MainActivity.sContext, "Upload failed");
	        }
	        else
	        	Popups.showToastLong(MainActivity.sContext, "Uploaded to Dropbox as '" + recipeName + "'");
	        if (wl != null)
	        	wl.release();
	    }
	}

}
