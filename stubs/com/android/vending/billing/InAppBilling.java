/*
 * Stand-in for the Play Store's in-app billing service. No store or payment is reached: prices
 * come from the small catalogue below, every purchase answers unpaid, and only a test's own call
 * to setOwned marks an item owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InAppBilling {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";
	public static final int RESULT_NOT_OURS = -1;
	public static final int RESULT_PAID = 0;
	public static final int RESULT_UNPAID = 1;

	private static final Map<String, String> sCatalogue = new HashMap<String, String>();
	private static final Set<String> sOwned = new HashSet<String>();
	static {
		sCatalogue.put("com.miravan.myowncookbookfree.book1", "$1.99");
		sCatalogue.put("com.miravan.myowncookbookfree.book2", "$2.99");
		sCatalogue.put("com.miravan.myowncookbookfree.book3", "$3.99");
	}

	private boolean mConnected = false;
	private int mPendingRequest = 0;

	public InAppBilling(Context context) {
	}

	/** For tests only: the store has no payment, so nothing else makes an item owned. */
	public static void setOwned(String sku, boolean owned) {
		if (owned)
			sOwned.add(sku);
		else
			sOwned.remove(sku);
	}

	public boolean connect() {
		mConnected = true;
		return true;
	}

	public void disconnect() {
		mConnected = false;
	}

	/** The price of the item, or null when disconnected or the item is unknown. */
	public String getPrice(String sku) {
		return mConnected ? sCatalogue.get(sku) : null;
	}

	public boolean isOwned(String sku) {
		return mConnected && sOwned.contains(sku);
	}

	/** Opens the store's purchase page; its answer comes back to the activity's onActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		mPendingRequest = requestCode;
		activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
	}

	/** Nothing is ever paid here, so a purchase this started always ends unpaid. */
	public int handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mConnected || mPendingRequest == 0 || requestCode != mPendingRequest)
			return RESULT_NOT_OURS;
		mPendingRequest = 0;
		return RESULT_UNPAID;
	}
}
