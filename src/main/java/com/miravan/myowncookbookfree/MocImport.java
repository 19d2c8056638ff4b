/*
 * Imports recipes from a .moczip given as a file path, a URL or an input stream. Each entry method
 * shows a notice, starts an AsyncTask with the calling activity set, and returns 0 at once. The
 * task holds a partial wake lock and has Model.unzipMoczip load the file. On the UI thread it then
 * reports success or failure and passes the loaded id, or null, to MainActivity.importReady. The
 * URL and stream variants first copy the data into a numbered temporary file in the cache folder,
 * which is deleted after loading.
 */
package com.miravan.myowncookbookfree;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MocImport {
	/**
	 * Numbers the temporary files, tmp1.moczip, tmp2.moczip and so on, so imports running side by
	 * side write separate files; it starts again at 0 in each process.
	 */
	static int sTmpIx = 0;
	static int tmpIx = 0;
	
	
	private static void showImporting() {
		Popups.showToastLong(MainActivity.sContext, "Loading recipe(s), this may take a while...");
	}
	
	static void showImported(Boolean success) {
		if (!success)
			Popups.showError(MainActivity.sContext, "Recipe load failed");
		else {
			Popups.showToast(MainActivity.sContext, "Recipe(s) loaded");
		}
	}
	
	static int importFile(MainActivity activity, String zipFileName) {
		int ret = 0;
		FileImportTask f = new MocImport().new FileImportTask();
		showImporting();
		// Set before execute, since onPostExecute hands the result to this activity.
		f.mActivity = activity;
		f.execute(zipFileName);
		return ret;
	}

	// Create a 'import task'
	private class FileImportTask extends AsyncTask<String, Void, String> {
		public MainActivity mActivity;
	    /**
	     * Acquired in doInBackground and released in onPostExecute, which runs after the import
	     * has finished.
	     */
	    private PowerManager.WakeLock wl;

		@Override
	    // Runs in background
	    protected String doInBackground(String... filename) {
	    	PowerManager pm = (PowerManager)MainActivity.sContext.getSystemService(Context.POWER_SERVICE);
	    	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MocImportFile");
	    	wl.acquire();
	    	// The loaded recipe id, or null on failure, becomes the task result.
	    	String loadedId = Model.unzipMoczip(filename[0], "");
			return loadedId;
	    }

	    // After imported in background, runs on ui thread
	    @Override
	    protected void onPostExecute(String loadedId) {
	        super.onPostExecute(loadedId);
	        // A null id still reaches importReady, so the activity hears about failures as well.
	        if (loadedId == null) {
				showImported(false);
				MainActivity.importReady(mActivity, null);
	        }
	        else {
	        	showImported(true);
	        	MainActivity.importReady(mActivity, loadedId);
	        }
	        if (wl != null)
	        	wl.release();
	    }
	}
	
	// UrlImportTask
	
	static int importUrl(MainActivity activity, String url) {
		int ret = 0;
		UrlImportTask f = new MocImport().new UrlImportTask();
		showImporting();
		f.mActivity = activity;
		f.execute(url);
		return ret;
	}

	// Create a 'import task'
	private class UrlImportTask extends AsyncTask<String, Void, String> {
		public MainActivity mActivity;
	    private PowerManager.WakeLock wl;

		@Override
	    // Runs in background
	    protected String doInBackground(String... urls) {
	    	PowerManager pm = (PowerManager)MainActivity.sContext.getSystemService(Context.POWER_SERVICE);
	    	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MocImportUrl");
	    	wl.acquire();
	    	
	    	// Get temporary storage to download file and unzip
	    	File tmpfile = new File(MainActivity.sContext.getCacheDir()
	    			+ File.separator + "tmp"+(++sTmpIx)+".moczip");
	    	// A file of this name may remain from an earlier process, since the counter starts
	    	// again at 0.
	    	tmpfile.delete();
	    	String filename = tmpfile.getPath();
	    	// Download file from Url
	    	String url = urls[0];		
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				URL downloadFileUrl = new URL(url);
			    URLConnection urlConnection = downloadFileUrl.openConnection();
				fos = new FileOutputStream(tmpfile);
				byte[] buffer = new byte[16384];
				is = urlConnection.getInputStream();
				int len;
				// Copies until read signals the end of the stream with -1.
				while ((len = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();
			} catch (Exception e) {
				// A failed download clears filename, so no import is tried and the task returns
				// null.
				filename = null;
				Log.e("MocImport", "UrlImportTask - exception:"+e.getMessage());
			} finally {
				// On success the output stream is already closed and closing it again does
				// nothing; after an exception these close whatever the try block left open.
				try { if (fos != null) fos.close(); } catch (IOException e) {}
				try { if (is != null) is.close(); } catch (IOException e) {}
			}

	    	// Import file just downloaded
	    	String loadedId = null;
			if (filename != null) {
				loadedId = Model.unzipMoczip(filename, "");
			}
			// The temporary file is removed whether loading succeeded or not.
			tmpfile.delete();
			return loadedId;
	    }

	    // After imported in background, runs on ui thread
	    @Override
	    protected void onPostExecute(String loadedId) {
	        super.onPostExecute(loadedId);
	        if (loadedId == null) {
				showImported(false);
				MainActivity.importReady(mActivity, null);
	        }
	        else {
	        	showImported(true);
	        	MainActivity.importReady(mActivity, loadedId);
	        }
	        if (wl != null)
	        	wl.release();
	    }
	}
	
	// StreamImportTask
	static int importStream(MainActivity activity, InputStream attach) {
		int ret = 0;
		StreamImportTask f = new MocImport().new StreamImportTask();
		showImporting();
		f.mActivity = activity;
		f.execute(attach);
		return ret;
	}

	// Create an 'import task'
	private class StreamImportTask extends AsyncTask<InputStream, Void, String> {
		public MainActivity mActivity;
	    private PowerManager.WakeLock wl;

		@Override
	    // Runs in background
	    protected String doInBackground(InputStream... streams) {
	    	// The task reads this stream to its end but never closes it.
	    	InputStream attach = streams[0];
	    	PowerManager pm = (PowerManager)MainActivity.sContext.getSystemService(Context.POWER_SERVICE);
	    	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MocImportUrl");
	    	wl.acquire();
	    	
	    	// Get temporary storage to store stream
	    	File tmpfile = new File(MainActivity.sContext.getCacheDir()
	    			+ File.separator + "tmp"+(++sTmpIx)+".moczip");
	    	tmpfile.delete();
	    	String filename = tmpfile.getPath();
	    	// Copy stream to the temporary file
			Boolean writeOk = true;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(tmpfile);
				byte[] buffer = new byte[16384];
				int len;
				while ((len = attach.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();
			} catch (Exception e) {
				// A partly written copy is not loaded, and the result stays null.
				writeOk = false;
				Log.e("MocImport", "StreamImportTask - exception:"+e.getMessage());
			} finally {
				try { if (fos != null) fos.close(); } catch (IOException e) {}
			}

	    	// Import file just written
	    	String loadedId = null;
			if (writeOk)
				loadedId = Model.unzipMoczip(filename, "");
			tmpfile.delete();
			return loadedId;
	    }

	    // After imported in background, runs on ui thread
	    @Override
	    protected void onPostExecute(String loadedId) {
	        super.onPostExecute(loadedId);
	        if (loadedId == null) {
				showImported(false);
				MainActivity.importReady(mActivity, null);
	        }
	        else {
	        	showImported(true);
	        	MainActivity.importReady(mActivity, loadedId);
	        }
	        if (wl != null)
	        	wl.release();
	    }
	}
}
