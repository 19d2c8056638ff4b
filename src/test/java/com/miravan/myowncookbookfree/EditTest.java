/*
 * Exercises the recipe edit dialog, and the refusals for locked recipes, through the activity's
 * menu. MediaStoreProvider is registered under the media store's authority. It answers the call
 * made for the camera's output, and it turns a picked gallery address into the file path carried
 * in its own query string, so the camera and gallery flows run without other apps. A ResolveInfo
 * for the capture intent decides whether the image button offers the camera or goes straight to
 * the gallery. Tests type into the dialog, follow child dialogs by fragment tag and feed results
 * back through the shadow activity. They then check what Model stored: parsed numbers, categories,
 * photo location and page position.
 */
package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Adding, editing and deleting recipes. */
public class EditTest extends AppTestBase {

	/**
	 * Sets the text directly, with no focus change or key events.
	 */
	private void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** The device's media store, which the system asks to scan the camera's output file. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever the method or argument, returns the same single media address under
			// EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/** A picked image's file, as the gallery's content address gives it. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Returns one row with a single DATA column holding the address's file parameter, so a
			// path lookup gets back the path the test put in the address. The value is null if the
			// address has no file parameter.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getQueryParameter("file") });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// This and the operations below do nothing; the tests only use call and query.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void addRecipeWithPickedCategoriesCameraPhotoAndFullscreenIngredients() throws Exception {
		// A camera app that resolves ACTION_IMAGE_CAPTURE. With it, the image button first asks
		// camera or gallery; without it, as in the next test, the button opens the gallery
		// directly.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Camera";
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		shadowOf(start().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// An existing Dinner recipe makes Dinner appear in the category picker.
		addRecipe("Soup", "1 l water", 2, "Dinner");
		menu(R.id.action_add);
		View edit = dialog("recipeEditView");
		assertEquals("New recipe", RecipePageTest.text(edit, R.id.textViewHeader));

		// Saving without a name is refused with a toast, and the dialog stays open.
		click(edit, R.id.buttonSave);
		assertEquals("A recipe must have a name", ShadowToast.getTextOfLatestToast());
		assertNotNull(dialog("recipeEditView"));

		type(edit, R.id.textViewName, "Pancakes");
		type(edit, R.id.textViewInstructions, "Fry them.");
		type(edit, R.id.textViewServes, "4");
		// Not a number, so it is stored as 0, as checked further down.
		type(edit, R.id.textViewOvenTemperature, "x");
		// Cooking time is typed in minutes and stored in seconds: 20 becomes 1200.
		type(edit, R.id.textViewCookingTime, "20");
		// The spaces around the comma are dropped; the picker later shows Breakfast and Sweet
		// checked.
		type(edit, R.id.textViewCategories, "Breakfast , Sweet");

		click(edit, R.id.imageButtonIngredientsFullScreen);
		View full = dialog("recipeEditFullscreenViewIngs");
		type(full, R.id.textViewText, "3 eggs\n5 dl milk");
		// Only the orientation differs from the current configuration.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned); // the device turns: the dialog and its text stay
		idle();
		// The dialog fragment is recreated along with the activity, so it is looked up again
		// before use.
		full = dialog("recipeEditFullscreenViewIngs");
		assertEquals("Ingredients", RecipePageTest.text(full, R.id.textViewHeader));
		click(full, R.id.buttonDone);
		// Done copies the text, kept across the rotation, into the edit dialog's ingredients
		// field.
		assertEquals("3 eggs\n5 dl milk", RecipePageTest.text(edit, R.id.textViewIngredients));

		click(edit, R.id.imageButtonCategories);
		ListView cats = (ListView) dialog("categoryPicker").findViewById(R.id.listView);
		assertEquals(3, cats.getCount()); // Breakfast, Dinner, Sweet
		// The checks come from the categories field: Breakfast (0) and Sweet (2) are checked,
		// Dinner (1) is not.
		assertTrue(cats.isItemChecked(0) && !cats.isItemChecked(1) && cats.isItemChecked(2));
		cats.setItemChecked(1, true);
		cats.setItemChecked(2, false);
		click(dialog("categoryPicker"), R.id.buttonDone);
		// The field is rewritten in list order, joined by commas with no spaces.
		assertEquals("Breakfast,Dinner", RecipePageTest.text(edit, R.id.textViewCategories));

		click(edit, R.id.imageButton);
		answer(DialogInterface.BUTTON_POSITIVE); // Camera
		// The capture intent was started for a result, which the test delivers itself below.
		Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The camera's output goes to moc.jpg on external storage, the file the app reads after
		// capture.
		RecipePageTest.photo(new File(Environment.getExternalStorageDirectory(), "moc.jpg"));
		// RESULT_OK comes with no data intent, so the app must find the photo through its fixed
		// file.
		shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
		idle();
		// Delete is enabled only once the dialog holds a photo.
		assertTrue(edit.findViewById(R.id.imageButtonDelete).isEnabled());

		click(edit, R.id.buttonSave);
		assertNull(dialog("recipeEditView"));
		assertEquals("Pancakes", RecipePageTest.text(page(), R.id.textViewNameF));
		// Loads the stored recipe through the id of the page now shown.
		Model.Recipe r = Model.getRecipe(ViewState.getIdAtPosition(currentPage()));
		assertEquals(4, r.serves);
		assertEquals(0, r.ovenTemp);
		assertEquals(20 * 60, r.cookingTimeSecs);
		assertEquals("Breakfast,Dinner", r.categories);
		assertEquals("3 eggs\n5 dl milk", r.ingredients);
		// The photo ends up in the app's db directory, named after the recipe id.
		assertEquals(new File(activity.getApplicationInfo().dataDir, "db/" + r.id + ".jpg").getPath(), r.photoFileName);
		assertTrue(new File(r.photoFileName).exists());
	}

	@Test
	public void galleryPhotoIsTurnedUprightByItsExifOrientationAndReEncoded() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		start();
		// A picked image whose EXIF orientation says it is turned 90 degrees.
		File picked = RecipePageTest.photo(new File(activity.getCacheDir(), "picked.jpg"));
		ExifInterface exif = new ExifInterface(picked.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		menu(R.id.action_add);
		View edit = dialog("recipeEditView");
		click(edit, R.id.imageButton); // no camera here: straight to the gallery
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked address carries the file path as a query parameter, which
		// MediaStoreProvider.query returns as the DATA column.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
				Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/7?file=" + picked.getPath())));
		idle();
		File moc = new File(Environment.getExternalStorageDirectory(), "moc.jpg");
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Only the header is decoded, which gives the size of the file the app wrote without
		// loading its pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(moc.getPath(), size);
		// These are the width and height of the turned image as it was written to moc.jpg.
		assertEquals(300, size.outWidth);
		assertEquals(400, size.outHeight);
		// A name is required before the recipe, with its photo, can be saved.
		type(edit, R.id.textViewName, "Toast");
		click(edit, R.id.buttonSave);
		assertTrue(new File(Model.getRecipe(ViewState.getIdAtPosition(currentPage())).photoFileName).exists());
	}

	@Test
	public void cancelAsksBeforeTheEditsAreDropped() throws Exception {
		start();
		menu(R.id.action_add);
		click(dialog("recipeEditView"), R.id.buttonCancel);
		assertEquals("Discard new recipe?", alertMessage());
		// No keeps the dialog and its edits.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(dialog("recipeEditView"));
		click(dialog("recipeEditView"), R.id.buttonCancel);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(dialog("recipeEditView"));
		// 2 pages, contents and store, so nothing was saved.
		assertEquals(2, MainActivity.sSectionsPagerAdapter.getCount());
	}

	@Test
	public void editShowsTheRecipeAndSavesChangesThenDeleteAsksAndRemoves() throws Exception {
		start();
		addRecipe("Bean stew", "1 can beans", 2, "");
		String id = addRecipe("Soup", "1 l water", 2, "Dinner");
		// Opens Soup, which sorts after Bean stew and is therefore on page 2.
		MainActivity.resetState(id);
		idle();
		menu(R.id.action_edit);
		View edit = dialog("recipeEditView");
		assertEquals("Edit recipe", RecipePageTest.text(edit, R.id.textViewHeader));
		assertEquals("Soup", RecipePageTest.text(edit, R.id.textViewName));
		assertEquals("2", RecipePageTest.text(edit, R.id.textViewServes));
		assertEquals("Dinner", RecipePageTest.text(edit, R.id.textViewCategories));
		type(edit, R.id.textViewName, "Asparagus soup"); // moves from page 2 to page 1
		click(edit, R.id.buttonSave);
		assertEquals(1, currentPage());
		assertEquals("Asparagus soup", RecipePageTest.text(page(), R.id.textViewNameF));
		// The rename keeps the id, so the recipe was updated rather than added again.
		assertEquals(id, ViewState.getIdAtPosition(currentPage()));

		menu(R.id.action_delete);
		assertEquals("Delete recipe Asparagus soup?", alertMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(Model.getRecipe(id));
		// Row 1, because Dinner disappears along with its only recipe, leaving FAVORITES and ALL
		// with Bean stew.
		assertEquals("\u25BC ALL (1)", tocRows().get(1));
		// The pager moves to the recipe that remains.
		assertEquals("Bean stew", RecipePageTest.text(page(), R.id.textViewNameF));
	}

	@Test
	public void lockedRecipeIsRefusedForEditMailFileAndDropbox() throws Exception {
		start();
		// Imports the zip and returns the id from the recipe data, b1; locked set to 1 marks it as
		// a bought recipe.
		String id = Model.unzipMoczip(moczip(new File(activity.getCacheDir(), "book.moczip"),
				"{\"id\":\"b1\",\"name\":\"Bought stew\",\"ingredients\":\"1 kg beef\",\"locked\":1}").getPath(), "");
		assertEquals("b1", id);
		MainActivity.resetState(id);
		idle();
		// The page shown is marked locked, so each action below is refused with its own toast.
		assertTrue(ViewState.lockedIdAtPosition(currentPage()));
		menu(R.id.action_edit);
		assertEquals("Sorry, this purchased recipe cannot be edited", ShadowToast.getTextOfLatestToast());
		assertNull(dialog("recipeEditView"));
		menu(R.id.action_share_email);
		assertEquals("Sorry, this purchased recipe cannot be sent with e-mail", ShadowToast.getTextOfLatestToast());
		menu(R.id.action_share_moc_file);
		assertEquals("Sorry, this purchased recipe cannot be saved to file", ShadowToast.getTextOfLatestToast());
		menu(R.id.action_share_dropbox);
		assertEquals("Sorry, this purchased recipe cannot be uploaded to Dropbox", ShadowToast.getTextOfLatestToast());
		// No file is written, and no cloud session is opened.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Bought stew.moczip").exists());
		assertNull(MainActivity.sDBApi);
	}
}
