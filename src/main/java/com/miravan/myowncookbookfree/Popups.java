package com.miravan.myowncookbookfree;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Short messages for the user: toasts for progress and results, a dialog with OK for errors.
 */
public class Popups {

	static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	static void showToastLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	static void showError(Context context, String msg) {
		new AlertDialog.Builder(context)
			.setMessage(msg)
			.setPositiveButton("OK", null)
			.show();
	}
}
