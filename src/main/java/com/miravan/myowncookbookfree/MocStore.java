package com.miravan.myowncookbookfree;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.InAppBilling;

/**
 * The recipe book store: three books (0-2), each an in-app product. init reads their prices and
 * which are owned; an owned book is loaded from the books server, and its recipes come in locked.
 */
public class MocStore {
	private static final String TAG = "MOCStore";
	private static final int PURCHASE_REQUEST = 10001;
	private static final String[] BOOK_SKUS = {
		"com.miravan.myowncookbookfree.book1",
		"com.miravan.myowncookbookfree.book2",
		"com.miravan.myowncookbookfree.book3" };
	/** Where Book<n>.moczip files are fetched from; a system property points it elsewhere. */
	static final String BOOKS_URL_PROPERTY = "moc.books.url";
	static final String BOOKS_URL_DEFAULT = "http://www.recipe-books.example/Books/";

	private static InAppBilling sBilling = null;
	private static String[] sPrices = new String[BOOK_SKUS.length];
	private static boolean[] sOwned = new boolean[BOOK_SKUS.length];

	private static void readInventory() {
		for (int i = 0; i < BOOK_SKUS.length; i++) {
			sPrices[i] = sBilling.getPrice(BOOK_SKUS[i]);
			sOwned[i] = sBilling.isOwned(BOOK_SKUS[i]);
		}
		MainActivity.refreshStoreStates();
	}

	static void init(Activity activity) {
		sBilling = new InAppBilling(activity);
		if (sBilling.connect()) {
			readInventory();
		} else {
			Log.e(TAG, "Could not connect to the store");
			sBilling = null;
		}
	}

	static void reset() {
		if (sBilling != null)
			sBilling.disconnect();
		sBilling = null;
		sPrices = new String[BOOK_SKUS.length];
		sOwned = new boolean[BOOK_SKUS.length];
	}

	static void buy(int book) {
		if (sBilling == null)
			Popups.showError(MainActivity.sContext, "The store is not available");
		else
			sBilling.launchPurchaseFlow(MainActivity.sMainActivity, BOOK_SKUS[book], PURCHASE_REQUEST);
	}

	/**
	 * Returns false when the result is not from the purchase flow, so MainActivity handles it.
	 */
	static boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		if (sBilling == null)
			return false;
		int result = sBilling.handleActivityResult(requestCode, resultCode, intent);
		if (result == InAppBilling.RESULT_NOT_OURS)
			return false;
		if (result == InAppBilling.RESULT_PAID)
			Popups.showToastLong(MainActivity.sContext, "Thank you! Press Load to get the recipes");
		else
			Popups.showError(MainActivity.sContext, "The book was not bought, no payment was made");
		readInventory();
		return true;
	}

	static boolean isPurchased(int book) {
		return sOwned[book];
	}

	static String getPrice(int book) {
		return (sPrices[book] == null ? "" : sPrices[book]);
	}

	static void load(int book) {
		if (!isPurchased(book))
			return;
		String url = System.getProperty(BOOKS_URL_PROPERTY, BOOKS_URL_DEFAULT) + "Book" + (book + 1) + ".moczip";
		MocImport.importUrl(MainActivity.sMainActivity, url);
	}
}
