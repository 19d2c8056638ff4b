/*
 * Exercises the store page against InAppBilling and a local AppWebServer that serves book files
 * from a temporary folder. One test marks book 1 owned and loads it, checking that its recipes
 * arrive locked. The other buys book 2 and sees the purchase end unpaid. The @After method clears
 * ownership and the books address, since both live in static or system state that outlasts a
 * single test.
 */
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

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import webserver.AppWebServer;

/** The store page. */
public class StoreTest extends AppTestBase {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@After
	public void noBookOwned() {
		InAppBilling.setOwned("com.miravan.myowncookbookfree.book1", false);
		System.clearProperty(MocStore.BOOKS_URL_PROPERTY);
	}

	@Test
	public void loadOfABoughtBookImportsItsRecipesLocked() throws Exception {
		File books = mTmp.newFolder();
		// Writes a book file holding two recipes, each marked locked.
		moczip(new File(books, "Book1.moczip"),
				"{\"id\":\"k1\",\"name\":\"Bought curry\",\"locked\":1}",
				"{\"id\":\"k2\",\"name\":\"Bought dal\",\"locked\":1}");
		AppWebServer server = new AppWebServer(0, books);
		// Points the store at the server's Books path, which serves files from the temporary
		// folder by name.
		System.setProperty(MocStore.BOOKS_URL_PROPERTY, server.url() + "Books/");
		InAppBilling.setOwned("com.miravan.myowncookbookfree.book1", true);
		try {
			start();
			click(page(), R.id.storeButton);
			View store = page();
			// An owned book shows "Purchased", with Buy turned off and Load turned on.
			assertEquals("Purchased", RecipePageTest.text(store, R.id.priceBook1));
			assertFalse(store.findViewById(R.id.buttonBuyBook1).isEnabled());
			assertTrue(store.findViewById(R.id.buttonLoadBook1).isEnabled());
			click(store, R.id.buttonLoadBook1);
		} finally {
			// The checks below run with the server already stopped, so they read only what the
			// load stored.
			server.stop();
		}
		assertEquals("Recipe(s) loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("Bought curry", RecipePageTest.text(page(), R.id.textViewNameF));
		// The recipe at the shown page is locked, so an edit of it is refused.
		assertTrue(ViewState.lockedIdAtPosition(currentPage()));
		menu(R.id.action_edit);
		assertEquals("Sorry, this purchased recipe cannot be edited", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Model.listRecipes("").length);
	}

	@Test
	public void storeShowsPricesAndBuyAnswersUnpaidSoLoadStaysOff() throws Exception {
		start();
		click(page(), R.id.storeButton);
		View store = page();
		// Prices come from InAppBilling's catalogue, which it answers only while connected.
		assertEquals("$1.99", RecipePageTest.text(store, R.id.priceBook1));
		assertEquals("$3.99", RecipePageTest.text(store, R.id.priceBook3));
		assertTrue(store.findViewById(R.id.buttonBuyBook2).isEnabled());
		assertFalse(store.findViewById(R.id.buttonLoadBook2).isEnabled());

		click(store, R.id.buttonBuyBook2);
		Intent purchase = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(InAppBilling.ACTION_PURCHASE, purchase.getAction());
		assertEquals("com.miravan.myowncookbookfree.book2", purchase.getStringExtra(InAppBilling.EXTRA_SKU));
		// RESULT_OK from the purchase screen still ends unpaid, because handleActivityResult
		// answers RESULT_UNPAID for every purchase it started.
		shadowOf(activity).receiveResult(purchase, Activity.RESULT_OK, null);
		idle();
		assertEquals("The book was not bought, no payment was made", alertMessage());
		assertFalse(MocStore.isPurchased(1));
		assertFalse(store.findViewById(R.id.buttonLoadBook2).isEnabled());
		assertEquals("$2.99", RecipePageTest.text(store, R.id.priceBook2));

		click(store, R.id.buttonLoadBook2); // not bought: nothing is fetched
		assertNotEquals("Loading recipe(s), this may take a while...", ShadowToast.getTextOfLatestToast());
		// Drops any activity left started, so the next assertion reads the one the book image
		// starts.
		shadowOf(activity).getNextStartedActivity();

		click(store, R.id.imgBook1);
		assertEquals("http://www.recipe-books.example/Books/Book1.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
