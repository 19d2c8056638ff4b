/*
 * Checks the shopping list from both ends. The recipe page's cart button appends the recipe's
 * ingredient lines to the saved list. The list dialog then mails, copies and deletes either the
 * checked items or, when none is checked, the whole list. Model.getShoppingList holds the list as
 * newline-ended lines, and each step is checked against it.
 */
package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The shopping list: the recipe page's cart button and the list dialog. */
public class ShoppingListTest extends AppTestBase {

	private ListView list() {
		return (ListView) dialog("shoppinglistView").findViewById(R.id.listView);
	}

	/**
	 * Presses Email and returns the send intent it started, failing unless its action is
	 * ACTION_SEND.
	 */
	private Intent mail() {
		click(dialog("shoppinglistView"), R.id.buttonEmail);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void cartAppendsIngredientsAndTheListDeletesMailsAndCopies() throws Exception {
		start();
		Model.setMeasurementUnits(Model.UNITS_METRIC);
		MainActivity.resetState(addRecipe("Soup", "1 l water\n2 carrots", 4, ""));
		idle();
		// The list already holds one item, so the test shows that the cart appends rather than
		// replaces.
		Model.saveShoppingList("bread\n");
		click(page(), R.id.imageButtonAddToCartF);
		assertEquals("Ingredients added to shopping list", ShadowToast.getTextOfLatestToast());
		// Each ingredient line is added after "bread" with its own trailing newline.
		assertEquals("bread\n1 l water\n2 carrots\n", Model.getShoppingList());

		menu(R.id.action_cart);
		assertEquals(3, list().getCount());
		assertEquals("bread\n1 l water\n2 carrots\n", mail().getStringExtra(Intent.EXTRA_TEXT));
		list().setItemChecked(0, true);
		list().setItemChecked(0, false); // checked and unchecked again: still the whole list
		assertEquals("bread\n1 l water\n2 carrots\n", mail().getStringExtra(Intent.EXTRA_TEXT));
		click(dialog("shoppinglistView"), R.id.buttonCopy);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("bread\n1 l water\n2 carrots\n", clipboard.getText().toString());

		// With item 1 checked, only "1 l water" is mailed and copied.
		list().setItemChecked(1, true);
		assertEquals("1 l water\n", mail().getStringExtra(Intent.EXTRA_TEXT));
		click(dialog("shoppinglistView"), R.id.buttonCopy);
		assertEquals("1 l water\n", clipboard.getText().toString());
		assertEquals("Shopping list items copied to clipboard", ShadowToast.getTextOfLatestToast());

		// Delete with an item checked removes just that item, and no question is asked.
		click(dialog("shoppinglistView"), R.id.buttonDelete);
		assertEquals(2, list().getCount());
		assertEquals("bread\n2 carrots\n", Model.getShoppingList());
		click(dialog("shoppinglistView"), R.id.buttonCopy);
		assertEquals("bread\n2 carrots\n", clipboard.getText().toString());

		// With nothing checked, Delete asks first: No keeps both items, and Yes empties the list
		// to an empty string.
		click(dialog("shoppinglistView"), R.id.buttonDelete);
		assertEquals("Delete all items from shopping list?", alertMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list().getCount());
		click(dialog("shoppinglistView"), R.id.buttonDelete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list().getCount());
		assertEquals("", Model.getShoppingList());
		click(dialog("shoppinglistView"), R.id.buttonDone);
		assertNull(dialog("shoppinglistView"));
	}
}
