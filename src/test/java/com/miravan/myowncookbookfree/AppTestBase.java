/*
 * Gives each Robolectric test a fresh MainActivity. newProcess runs before every test and nulls or
 * zeroes the static fields that MainActivity, Model, TimerView, RecipeEditView and MocStore keep,
 * because tests share one JVM and would otherwise see the previous test's state. A test then calls
 * start, which builds the activity through its lifecycle and drains the main looper. After that,
 * helpers reach pages through the pager adapter's fragment list, rows of the contents list, dialog
 * fragments by tag, menu items and the latest alert. Each helper that acts on the UI idles the
 * looper afterwards, so posted work has run before the test checks anything.
 */
package com.miravan.myowncookbookfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Starts MainActivity as Android does, after clearing the static state that a new process would
 * not have, and reaches its pages and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void newProcess() {
		MainActivity.sContext = null;
		MainActivity.sMainActivity = null;
		MainActivity.sSetupDone = false;
		MainActivity.sReloadHandler = null;
		MainActivity.sFocusedId = null;
		MainActivity.sSearchWhat = null;
		MainActivity.sDBApi = null;
		MainActivity.sDBAuthenticated = false;
		MainActivity.sStoreView = null;
		MainActivity.sAdView = null;
		Model.sMeasurementUnits = 0;
		TimerView.sView = null;
		TimerView.sAlarmStartTime = 0;
		RecipeEditView.sRecipe = null;
		RecipeEditView.sView = null;
		// Disconnects any billing connection left by an earlier test and clears the cached prices
		// and ownership.
		MocStore.reset();
		// Background tasks run at once, so their results are there when the test looks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected MainActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible. The intent decides
		// whether MainActivity starts plainly or starts by importing a file.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Work that startup posts to the main looper only runs once the looper is idled, so pages
		// and lists are ready only after this call.
		idle();
		return activity;
	}

	protected MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A recipe stored through Model, as the edit dialog stores it. */
	protected static String addRecipe(String name, String ingredients, int serves, String categories) {
		// Recipe is an inner class of Model, so a Model instance is needed to create one.
		Model.Recipe r = new Model().new Recipe();
		r.name = name;
		r.ingredients = ingredients;
		r.instructions = "Cook " + name + ".";
		r.serves = serves;
		r.categories = categories;
		// Returns the id Model gives the saved recipe; tests pass it to resetState,
		// setRecipeIsFavorite or deleteRecipe.
		return Model.saveRecipe(r, false);
	}

	/** A .moczip holding the given recipe data entries, as the book server gives them. */
	protected static File moczip(File file, String... recipes) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < recipes.length; i++) {
			// Entries are named by their index (0.json, 1.json, ...), so the names carry no recipe
			// id; the id comes from the JSON inside, as unzipMoczip returning b1 shows.
			zip.putNextEntry(new ZipEntry(i + ".json"));
			zip.write(recipes[i].getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.close();
		return file;
	}

	/** The names of the entries in a zip file. */
	protected static List<String> zipEntries(File file) throws Exception {
		List<String> names = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			names.add(e.getName());
		zip.close();
		return names;
	}

	protected static Fragment pageFragment(int position) throws Exception {
		// The adapter keeps its fragments in a private list, so reflection reads them. A slot
		// holds null for a page the pager has dropped, which is why tests move to a page before
		// reading it.
		Field f = FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
		f.setAccessible(true);
		return ((ArrayList<Fragment>) f.get(MainActivity.sSectionsPagerAdapter)).get(position);
	}

	protected static int currentPage() {
		return MainActivity.sViewPager.getCurrentItem();
	}

	protected static View page() throws Exception {
		return pageFragment(currentPage()).getView();
	}

	protected static ListView tocList() throws Exception {
		// Page 0 is the contents page, so its fragment is cast to TocSectionFragment and its list
		// field is read directly.
		return ((MainActivity.TocSectionFragment) pageFragment(0)).mTocListView;
	}

	protected static ArrayList<String> tocRows() throws Exception {
		ListView list = tocList();
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((String) list.getAdapter().getItem(i)).trim());
		return rows;
	}

	protected static void tapTocRow(String startsWith) throws Exception {
		ArrayList<String> rows = tocRows();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).replaceAll("^[\u25BC\u25B6] ", "").startsWith(startsWith)) {
				shadowOf(tocList()).performItemClick(i);
				idle();
				return;
			}
		}
		// Lists the rows that were seen, so a failing test shows what the contents page held.
		throw new AssertionError("no row " + startsWith + " in " + rows);
	}

	protected View dialog(String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// Null when no fragment with that tag is attached; tests use this to check that a dialog
		// has closed.
		return (f == null ? null : f.getView());
	}

	protected void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	protected static AlertDialog alert() {
		// Returns the latest alert even after it was dismissed, until resetDialogs; that is why
		// tests check isShowing.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String alertMessage() {
		AlertDialog a = alert();
		// Null when no alert has been shown since the last reset; the message is trimmed like the
		// rows.
		return (a == null ? null : shadowOf(a).getMessage().toString().trim());
	}

	protected static void answer(int button) {
		// button is a DialogInterface.BUTTON_* constant. An alert must have been shown, or alert()
		// returns null here.
		alert().getButton(button).performClick();
		idle();
	}

	protected static void resetDialogs() {
		// Clears the remembered latest dialog, so a later alertMessage does not report one from
		// earlier in the test.
		ShadowDialog.reset();
	}
}
