/*
 * Drives MainActivity through its contents page. It covers what a fresh start shows, how a saved
 * last id reopens a recipe, and how tapping rows opens categories, favorites, recipes and the
 * store. It also covers how search narrows the list and is left by clearing it or pressing Back,
 * the exit question, and where ad views are placed. addBook seeds four recipes in three categories
 * with one favorite, then calls resetState so the contents page rebuilds from the model. The pager
 * page counts asserted follow from the list being browsed: the contents page, one page per listed
 * recipe, then the store.
 */
package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Start, the contents page, search, ads and Back. */
public class ContentsTest extends AppTestBase {

	private void addBook() {
		addRecipe("Soup", "1 l water\n2 carrots", 4, "Dinner, Starter");
		String pie = addRecipe("Apple pie", "200 g FLOUR\n3 apples", 6, "Dessert");
		// Flag 1 makes Apple pie a favorite, which gives FAVORITES (1) below.
		Model.setRecipeIsFavorite(pie, 1);
		addRecipe("Bread", "500 g flour", 1, "");
		addRecipe("Tea", "1 cup water", 1, "");
		// null opens no recipe; the contents page is rebuilt from the model and left showing.
		MainActivity.resetState(null);
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsContentsAndReopensTheRecipeSavedAtExit() throws Exception {
		start();
		assertTrue(new File(activity.getApplicationInfo().dataDir, "db").isDirectory());
		assertEquals(Model.UNITS_US, Model.sMeasurementUnits); // the host's locale is en-US
		assertEquals(0, currentPage());
		// A fresh database: no favorites, an opened but empty ALL, and three store entries. Edit
		// is disabled because no recipe is shown.
		assertEquals(Arrays.asList("\u25B6 FAVORITES (0)", "\u25BC ALL (0)", "\u25B6 STORE (3)"), tocRows());
		assertFalse(MainActivity.sMenu.findItem(R.id.action_edit).isEnabled());
		assertTrue(MainActivity.sMenu.findItem(R.id.action_share_moc_file).isEnabled());

		String id = addRecipe("Soup", "1 l water", 4, "");
		Model.setPrefsStr("lastId", id); // what Yes on the exit question saves
		// newProcess clears the statics but not the app's files or preferences, so the second
		// start finds lastId just as a relaunched app would.
		newProcess();
		start();
		assertEquals(1, currentPage());
		assertEquals("Soup", text(page(), R.id.textViewNameF));
		// lastId is emptied once used, so a later start opens the contents page again.
		assertEquals("", Model.getPrefsStr("lastId"));
		assertTrue(MainActivity.sMenu.findItem(R.id.action_edit).isEnabled());
	}

	@Test
	public void contentsRowsOpenCategoriesAndShowTheirRecipes() throws Exception {
		start();
		addBook();
		// Categories are split at commas, trimmed and listed alphabetically with their counts, so
		// "Dinner, Starter" gives two rows. Bread and Tea have no categories and appear only under
		// ALL.
		assertEquals(Arrays.asList("\u25B6 FAVORITES (1)", "\u25B6 Dessert (1)", "\u25B6 Dinner (1)", "\u25B6 Starter (1)",
				"\u25BC ALL (4)", "Apple pie", "Bread", "Soup", "Tea", "\u25B6 STORE (3)"), tocRows());
		// 6 pages: contents, the four recipes under ALL, then the store.
		assertEquals(6, MainActivity.sSectionsPagerAdapter.getCount());

		tapTocRow("Dinner");
		// Row 2 is Dinner; opening it changes its marker and inserts Soup below it.
		assertEquals("\u25BC Dinner (1)", tocRows().get(2));
		tapTocRow("Soup"); // the first Soup row is the one under Dinner
		assertEquals(1, currentPage());
		// A recipe opened from a category limits the pager to that category: contents, Soup,
		// store.
		assertEquals(3, MainActivity.sSectionsPagerAdapter.getCount());
		assertEquals("Soup", MainActivity.sSectionsPagerAdapter.getPageTitle(1).toString().trim());
		// 1/1 because Soup is the only recipe in Dinner.
		assertEquals("1/1", text(page(), R.id.textViewPageNumberF));

		// tapTocRow reads page 0's fragment, which must be live, so the test returns to the
		// contents page first.
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		tapTocRow("FAVORITES");
		tapTocRow("Apple pie");
		assertEquals("Apple pie", text(page(), R.id.textViewNameF));

		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		// The contents page's store button jumps to the last pager page.
		click(page(), R.id.storeButton);
		assertEquals(MainActivity.sSectionsPagerAdapter.getCount() - 1, currentPage());
		assertEquals("Store", MainActivity.sSectionsPagerAdapter.getPageTitle(currentPage()).toString().trim());

		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		tapTocRow("Bread"); // an ALL row while the favorites list is shown
		assertEquals("Bread", text(page(), R.id.textViewNameF));
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		tapTocRow("ALL"); // closed
		tapTocRow("Apple pie"); // the favorites list is shown
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		tapTocRow("STORE");
		assertEquals("Store", MainActivity.sSectionsPagerAdapter.getPageTitle(currentPage()).toString().trim());
	}

	@Test
	public void searchFindsAnyFieldInAnyCaseAndClearingOrBackReturns() throws Exception {
		start();
		addBook();
		((SearchView) page().findViewById(R.id.searchView)).setQuery("flour", true);
		idle();
		assertEquals(Arrays.asList("\u25BC SEARCH RESULTS (2)", "Apple pie", "Bread", "\u25B6 STORE (3)"), tocRows());
		// 4 pages: contents, the two results, store.
		assertEquals(4, MainActivity.sSectionsPagerAdapter.getCount());

		((SearchView) page().findViewById(R.id.searchView)).setQuery("", false);
		idle();
		assertEquals("\u25BC ALL (4)", tocRows().get(4));

		((SearchView) page().findViewById(R.id.searchView)).setQuery("DESSERT", true);
		idle();
		assertEquals("\u25BC SEARCH RESULTS (1)", tocRows().get(0));
		activity.onBackPressed();
		idle();
		assertFalse(ViewState.inSearchView());
		// 10 rows, the same list addBook produced, so Back left search completely.
		assertEquals(10, tocRows().size());
	}

	@Test
	public void backOnContentsAsksBeforeExit() throws Exception {
		start();
		activity.onBackPressed();
		idle();
		assertEquals("Do you want to exit My Own Cookbook app?", alertMessage());
		// No keeps the app running, and the dialog closes.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(alert().isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void adsShowOnContentsStoreAndEverySecondRecipeAndGoWithThePage() throws Exception {
		start();
		addBook();
		// An AdView is placed in the ad_view container of the contents page.
		RelativeLayout tocAds = (RelativeLayout) page().findViewById(R.id.ad_view);
		assertTrue(tocAds.getChildAt(0) instanceof AdView);

		// Page 1 is Apple pie and gets no ad; page 2, Bread, does. Every second recipe page
		// carries one.
		MainActivity.sViewPager.setCurrentItem(1, false);
		idle();
		assertEquals(0, ((RelativeLayout) page().findViewById(R.id.ad_view)).getChildCount());
		MainActivity.sViewPager.setCurrentItem(2, false);
		idle();
		assertTrue(((RelativeLayout) page().findViewById(R.id.ad_view)).getChildAt(0) instanceof AdView);

		// Page 5 is the store, the last of the six pages.
		MainActivity.sViewPager.setCurrentItem(5, false);
		idle();
		RelativeLayout storeAds = (RelativeLayout) page().findViewById(R.id.ad_view);
		assertTrue(storeAds.getChildAt(0) instanceof AdView);

		// Rebuilding the state empties the containers of the old pages, so no AdView stays
		// attached to them.
		MainActivity.resetState(null);
		idle();
		assertEquals(0, tocAds.getChildCount());
		assertEquals(0, storeAds.getChildCount());
	}
}
