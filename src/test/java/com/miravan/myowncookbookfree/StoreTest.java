package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.InAppBilling;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The store page. */
public class StoreTest extends AppTestBase {

	@Test
	public void storeShowsPricesAndBuyAnswersUnpaidSoLoadStaysOff() throws Exception {
		start();
		click(page(), R.id.storeButton);
		View store = page();
		assertEquals("$1.99", RecipePageTest.text(store, R.id.priceBook1));
		assertEquals("$3.99", RecipePageTest.text(store, R.id.priceBook3));
		assertTrue(store.findViewById(R.id.buttonBuyBook2).isEnabled());
		assertFalse(store.findViewById(R.id.buttonLoadBook2).isEnabled());

		click(store, R.id.buttonBuyBook2);
		Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(InAppBilling.ACTION_PURCHASE, purchase.getAction());
		assertEquals("com.miravan.myowncookbookfree.book2", purchase.getStringExtra(InAppBilling.EXTRA_SKU));
		shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK, null);
		idle();
		assertEquals("The book was not bought, no payment was made", alertMessage());
		assertFalse(MocStore.isPurchased(1));
		assertFalse(store.findViewById(R.id.buttonLoadBook2).isEnabled());
		assertEquals("$2.99", RecipePageTest.text(store, R.id.priceBook2));

		click(store, R.id.buttonLoadBook2); // not bought: nothing is fetched
		assertNotEquals("Loading recipe(s), this may take a while...", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).getNextStartedActivity();

		click(store, R.id.imgBook1);
		assertEquals("http://www.recipe-books.example/Books/Book1.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
