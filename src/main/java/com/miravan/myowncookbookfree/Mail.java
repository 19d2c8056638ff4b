/*
 * Sends a recipe by e-mail. The recipe is written as HTML and as a .moczip to fixed file names at
 * the root of external storage. An ACTION_SEND intent then carries the HTML as formatted body text
 * and the zip as an attachment. send returns 0 once an e-mail app was started, returns a non-zero
 * code otherwise, and shows an error on failure.
 */
package com.miravan.myowncookbookfree;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Mail {
	private static String mocHTMLFileName() {
		// Always relies on external storage
		String fname = Environment.getExternalStorageDirectory() + "/moc.html";
		return fname;
	}


	private static String mocZipFileName() {
		// Always relies on external storage
		String fname = Environment.getExternalStorageDirectory() + "/Recipe.moczip";
		return fname;
	}
	
	/**
	 * Reads line by line and ends every line, the last one too, with "\n"; closing the reader also
	 * closes the stream.
	 */
	public static String convertStreamToString(InputStream is) 
			throws Exception {
		
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			
			reader.close();
			
			return sb.toString();			
	}
	
	public static String getStringFromFile (String filePath) 
			throws Exception {
			File fl = new File(filePath);
			FileInputStream fin = new FileInputStream(fl);
			String ret = convertStreamToString(fin);
			
			fin.close();
			
			return ret;
	}

	static int send(String id) {
		int ret = 0;
		String html_fname = mocHTMLFileName();

		// Make HTML
		ret = Model.recipe2HTML(true, id, html_fname);
		
		String html_content = null;
		if (ret == 0) { 
			try {
				html_content = getStringFromFile(html_fname);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A read failure leaves html_content null and counts as -1.
			if (html_content == null)
				ret = -1;
			else {
				String zip_fname = mocZipFileName();
				ret = Model.recipe2Moczip(id, zip_fname);
				if (ret == 0) {
					// The message/rfc822 type limits the choice to e-mail apps, and Html.fromHtml
					// turns the page into styled text for the body.
					Intent sendIntent = new Intent(Intent.ACTION_SEND)
			        .setType("message/rfc822")
			        .putExtra(Intent.EXTRA_SUBJECT, "Recipe from My Own Cookbook Android App")
			        .putExtra(Intent.EXTRA_TEXT,   Html.fromHtml(html_content))
			        .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+zip_fname));
		    
					// The intent is started from MainActivity.sContext rather than from an
					// activity, so it needs a new task.
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
					     MainActivity.sContext.startActivity(sendIntent);
					}
					catch (ActivityNotFoundException ex) {
					     Popups.showError(MainActivity.sContext, "There are no email clients installed.");
					     // Returns at once so the generic failure message below is not shown as
					     // well.
					     return -1;
					}
				}
			}
		}
		if (ret != 0)
			Popups.showError(MainActivity.sContext, "Failed to send recipe");
		return ret;
	}

}
