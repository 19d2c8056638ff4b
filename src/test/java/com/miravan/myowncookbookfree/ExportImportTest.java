/*
 * Tests sending, saving, uploading and importing recipes as .moczip files. soupPage builds the
 * shared starting state: metric units, the locked bought recipe b1, Apple pie and Soup, with
 * Soup's page open. Uploads land in a local folder named by the dropbox.folder system property,
 * and downloads come from an AppWebServer serving a books directory. stopServer undoes both after
 * each test. Results are checked through the intents started, toasts, alerts, the zip entries
 * written to external storage and the contents rows after an import.
 */
package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import webserver.AppWebServer;

/** E-mail, save to file, Dropbox and import of .moczip files. */
public class ExportImportTest extends AppTestBase {
	/**
	 * The rule deletes its folders and files after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();
	private AppWebServer mServer;

	@After
	public void stopServer() {
		// Only tests that serve files create a server.
		if (mServer != null)
			mServer.stop();
		System.clearProperty("dropbox.folder");
	}

	private static File external(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** Soup (on its page), Apple pie and a locked bought recipe. */
	private String soupPage() throws Exception {
		start();
		// Sets the units that ingredient amounts are written in; the mail test switches to US
		// later.
		Model.setMeasurementUnits(Model.UNITS_METRIC);
		Model.unzipMoczip(moczip(new File(activity.getCacheDir(), "b.moczip"),
				"{\"id\":\"b1\",\"name\":\"Bought stew\",\"locked\":1}").getPath(), "");
		addRecipe("Apple pie", "3 apples", 6, "Dessert");
		String soup = addRecipe("Soup", "1 l water", 4, "Dinner");
		MainActivity.resetState(soup);
		idle();
		return soup;
	}

	private void importIntent(String uri) {
		// Delivered to the running activity, the way a VIEW intent reaches an app that is already
		// open.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		idle();
	}

	@Test
	public void mailSendsTheHtmlPageWithTheMoczipAttached() throws Exception {
		String soup = soupPage();
		menu(R.id.action_share_email);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Recipe from My Own Cookbook Android App", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("Soup") && body.contains("1 l water") && body.contains("Cook Soup."));
		// The attachment is always written to Recipe.moczip on external storage.
		assertEquals(Uri.parse("file:///" + external("Recipe.moczip")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// It holds one entry, named after Soup's id.
		assertEquals(Arrays.asList(soup + ".json"), zipEntries(external("Recipe.moczip")));

		Model.setMeasurementUnits(Model.UNITS_US);
		Model.recipe2HTML(true, soup, external("moc.html").getPath());
		// Written in US units, 1 l becomes 1.06 quarts (1 l is about 1.057 quarts).
		assertTrue(Mail.getStringFromFile(external("moc.html").getPath()).contains("1.06 quarts water"));
	}

	@Test
	public void saveToFileWritesTheRecipeOrTheBookWhichImportsBack() throws Exception {
		String soup = soupPage();
		menu(R.id.action_share_moc_file);
		// A single recipe is saved under its name.
		assertEquals("Saved to file Soup.moczip", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(soup + ".json"), zipEntries(external("Soup.moczip")));

		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		// On the contents page the same menu item saves the whole book.
		menu(R.id.action_share_moc_file);
		assertEquals("Saved to file MyOwnCookbook.moczip", ShadowToast.getTextOfLatestToast());
		// 2 entries, Apple pie and Soup; the locked b1 is left out.
		assertEquals(2, zipEntries(external("MyOwnCookbook.moczip")).size());

		// Deleting Soup first shows that the import adds it back: ALL goes from 2 to 3 (Apple pie,
		// Bought stew, Soup).
		Model.deleteRecipe(soup);
		File renamed = external("My Book.moczip");
		assertTrue(external("MyOwnCookbook.moczip").renameTo(renamed));
		// The space in the file name is escaped in the URI.
		importIntent("file://" + renamed.getPath().replace(" ", "%20"));
		assertEquals("Recipe(s) loaded", ShadowToast.getTextOfLatestToast());
		assertEquals("\u25BC ALL (3)", tocRows().get(3));
		// The test does not fix which imported recipe opens, so either name is accepted.
		assertTrue(Arrays.asList("Apple pie", "Soup").contains(RecipePageTest.text(page(), R.id.textViewNameF)));
	}

	@Test
	public void bookExportLeavesLockedRecipesOut() throws Exception {
		soupPage();
		// A null id writes the whole book, and it leaves b1 out.
		assertEquals(0, Model.recipe2Moczip(null, external("book.moczip").getPath()));
		assertFalse(zipEntries(external("book.moczip")).contains("b1.json"));
		// Asked for by its id, the locked recipe is written on its own.
		assertEquals(0, Model.recipe2Moczip("b1", external("b1.moczip").getPath()));
		assertEquals(Arrays.asList("b1.json"), zipEntries(external("b1.moczip")));
	}

	@Test
	public void dropboxSignsInFirstThenUploadsAndAFailureResetsTheSignIn() throws Exception {
		File folder = mTmp.newFolder();
		// Uploads go to this temporary folder.
		System.setProperty("dropbox.folder", folder.getPath());
		String soup = soupPage();
		menu(R.id.action_share_dropbox);
		// The first use only starts sign-in; nothing is uploaded yet.
		assertEquals("First we have to login to Dropbox, wait...", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder, "Soup.moczip").exists());
		// Returning to the activity completes the sign-in, and the key is kept in DPKey.
		controller.pause().resume();
		idle();
		assertEquals("You can now upload recipes to Dropbox!", ShadowToast.getTextOfLatestToast());
		assertTrue(Model.getPrefsStr("DPKey").length() > 0);

		menu(R.id.action_share_dropbox);
		assertEquals("Uploaded to Dropbox as 'Soup.moczip'", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(soup + ".json"), zipEntries(new File(folder, "Soup.moczip")));
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		menu(R.id.action_share_dropbox);
		// From the contents page the whole book is uploaded: 2 entries.
		assertEquals(2, zipEntries(new File(folder, "MyOwnCookbook.moczip")).size());

		new File(folder, "MyOwnCookbook.moczip").delete();
		assertTrue(new File(folder, "MyOwnCookbook.moczip").mkdir()); // the server refuses the file
		menu(R.id.action_share_dropbox);
		// A failed upload shows an alert and clears both the session and the stored key, so the
		// sign-in starts over.
		assertEquals("Upload failed", alertMessage());
		assertNull(MainActivity.sDBApi);
		assertEquals("", Model.getPrefsStr("DPKey"));
	}

	@Test
	public void aLaunchImportRunsOnceThoughTheAppStartsAgain() throws Exception {
		File pie = moczip(mTmp.newFile("Pie.moczip"), "{\"id\":\"p9\",\"name\":\"Plum pie\"}");
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pie)));
		assertEquals("Plum pie", RecipePageTest.text(page(), R.id.textViewNameF));
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		int toasts = ShadowToast.shownToastCount();
		// The activity is restarted without a new intent.
		controller.pause().stop().restart().start().resume(); // the user leaves and comes back
		idle();
		// No new toast and still on the contents page, so the launch intent was not imported a
		// second time.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(0, currentPage());
	}

	@Test
	public void importFromContentAndHttpOpensTheRecipeAndABadFileFails() throws Exception {
		soupPage();
		File pie = moczip(new File(activity.getCacheDir(), "pie.moczip"),
				"{\"id\":\"p9\",\"name\":\"Plum pie\",\"ingredients\":\"6 plums\",\"units\":1}");
		Uri attachment = Uri.parse("content://mail.attachments/1/pie.moczip");
		// The shadow resolver serves the file's bytes for the attachment address.
		shadowOf(activity.getContentResolver()).registerInputStream(attachment, new FileInputStream(pie));
		importIntent(attachment.toString());
		assertEquals("Plum pie", RecipePageTest.text(page(), R.id.textViewNameF));

		File books = new File(activity.getCacheDir(), "books");
		books.mkdirs();
		moczip(new File(books, "Pear.moczip"), "{\"id\":\"q1\",\"name\":\"Pear tart\"}");
		mServer = new AppWebServer(0, books);
		// The server serves the books directory under Books/.
		importIntent(mServer.url() + "Books/Pear.moczip");
		assertEquals("Pear tart", RecipePageTest.text(page(), R.id.textViewNameF));

		FileOutputStream bad = new FileOutputStream(new File(books, "Bad.moczip"));
		bad.write("not a zip".getBytes());
		bad.close();
		importIntent(mServer.url() + "Books/Bad.moczip");
		// Bytes that are not a zip fail with an alert.
		assertEquals("Recipe load failed", alertMessage());
		// A missing file is tried as well; the check below shows it added nothing.
		importIntent(mServer.url() + "Books/Missing.moczip");
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		// ALL (5) holds Bought stew, Apple pie, Soup, Plum pie and Pear tart; neither failed
		// import added a recipe.
		assertEquals("\u25BC ALL (5)", tocRows().get(3));
	}
}
