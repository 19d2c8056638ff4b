/*
 * Drives the recipe page of the running activity through the test base's helpers. The tests cover
 * the page's fields, the serves buttons, the favourite star, the fullscreen and photo dialogs,
 * translation through a local AppWebServer, and the settings dialog's units switch and links. Each
 * test begins with showRecipe, which saves one metric recipe, shows it, and returns it as reloaded
 * from Model, so fields that saving changed can be checked.
 */
package com.miravan.myowncookbookfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import webserver.AppWebServer;

/** The recipe page, its buttons and dialogs, and the settings. */
public class RecipePageTest extends AppTestBase {

	/**
	 * Reads a TextView's text by id; StoreTest reuses it as well.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A photo file as the camera leaves one. */
	static File photo(File file) throws Exception {
		// The bitmap is 400 by 300 in one colour and is compressed as JPEG at quality 90, so the
		// file decodes as a real image.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** A metric recipe with a photo and a logo, shown on its page. */
	private Model.Recipe showRecipe() throws Exception {
		start();
		// Metric units are set before saving, so the page shows the amounts as written, without
		// conversion.
		Model.setMeasurementUnits(Model.UNITS_METRIC);
		Model.Recipe r = new Model().new Recipe();
		r.name = "Fish pie";
		r.ingredients = "400 g fish\n2 eggs";
		r.instructions = "Bake it.";
		r.serves = 4;
		r.cookingTimeSecs = 45 * 60;
		r.ovenTemp = 200;
		r.units = Model.UNITS_METRIC;
		r.photoFileName = photo(new File(activity.getCacheDir(), "fish.jpg")).getPath();
		r.logoFileName = photo(new File(activity.getCacheDir(), "logo.png")).getPath();
		r.logoLink = "www.fish.example";
		// The id that saveRecipe returns is what resetState and getRecipe take. The reloaded
		// recipe, not r, carries the photo fields that saving set.
		String id = Model.saveRecipe(r, true);
		MainActivity.resetState(id);
		idle();
		return Model.getRecipe(id);
	}

	@Test
	public void recipePageShowsTheRecipeAndMakesTheMediumPhoto() throws Exception {
		Model.Recipe r = showRecipe();
		View page = page();
		assertEquals("Fish pie", text(page, R.id.textViewNameF));
		assertEquals("400 g fish\n2 eggs", text(page, R.id.textViewIngredientsF));
		assertEquals("Bake it.", text(page, R.id.textViewInstructionsF));
		assertEquals("1/1", text(page, R.id.textViewPageNumberF));
		// The 45 * 60 seconds of cooking time show as 45 minutes.
		assertEquals("45 minutes", text(page, R.id.textViewCookingTimeF));
		assertEquals("4", text(page, R.id.textViewServesF));
		assertEquals("200 \u00b0C", text(page, R.id.textViewOvenTemperatureF));
		assertEquals(R.drawable.favorites_gray,
				shadowOf(((ImageButton) page.findViewById(R.id.imageButtonFavoriteF)).getDrawable()).getCreatedFromResId());
		// Saving places the photo under the app's data folder and records the medium-size copy's
		// path.
		assertTrue(r.photoFileName.startsWith(activity.getApplicationInfo().dataDir));
		assertEquals(Model.getMediumPhotoPathname(r.id), r.photoMediumSizeFileName);

		click(page, R.id.imageButtonLogoF);
		assertEquals("http://www.fish.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void servesPlusAndMinusRescaleFromTheOriginalAmounts() throws Exception {
		showRecipe();
		// Each press changes serves by one and rescales the amounts: at 5 serves, 400 g times 5/4
		// is 500 g and 2 eggs become 2.5.
		click(page(), R.id.buttonServesPlusF);
		assertEquals("5", text(page(), R.id.textViewServesF));
		assertEquals("500 g fish\n2.5 eggs", text(page(), R.id.textViewIngredientsF));
		click(page(), R.id.buttonServesMinusF);
		click(page(), R.id.buttonServesMinusF);
		// Back at 3 serves, 400 times 3/4 is 300 g and 2 times 3/4 is 1.5 eggs.
		assertEquals("300 g fish\n1.5 eggs", text(page(), R.id.textViewIngredientsF));
		click(page(), R.id.buttonServesMinusF);
		click(page(), R.id.buttonServesMinusF);
		assertEquals("1", text(page(), R.id.textViewServesF));
		// At one serving the amounts are a quarter of the saved ones, and the minus button is
		// turned off.
		assertEquals("100 g fish\n0.5 eggs", text(page(), R.id.textViewIngredientsF));
		assertFalse(page().findViewById(R.id.buttonServesMinusF).isEnabled());
	}

	@Test
	public void translateSendsThePageToTheServerAndOpensTheAddressItAnswers() throws Exception {
		// Port 0 lets the server take any free port, and the property, set before the click,
		// points the app's translate call at it.
		AppWebServer server = new AppWebServer(0, new File("."));
		System.setProperty(MocLib.TRANSLATE_URL_PROPERTY, server.url() + "translate");
		try {
			showRecipe();
			click(page(), R.id.buttonTranslateF);
			Intent open = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			// The app opens the address the server answered, with a query added after "?r=".
			assertTrue(open.getDataString().startsWith(server.url() + "pages/1.html?r="));
			HttpURLConnection page = (HttpURLConnection) new URL(open.getDataString()).openConnection();
			String html = new String(readAll(page.getInputStream()), "UTF-8");
			// The posted page is expected to name English as the page language and to join the
			// name and ingredient lines with paragraph tags.
			assertTrue(html, html.contains("pageLanguage: 'en'") && html.contains("Fish pie<p /><br />400 g fish<p />2 eggs"));

			// With the server stopped the POST fails, and the app shows an alert instead of
			// opening a page.
			server.stop();
			click(page(), R.id.buttonTranslateF);
			assertEquals("Could not translate recipe, network problem?", alertMessage());
		} finally {
			// The server is stopped again and the property cleared here, so a failed assertion
			// leaves no server running and no address for later tests.
			server.stop();
			System.clearProperty(MocLib.TRANSLATE_URL_PROPERTY);
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reading stops when read returns 0 or -1, and the stream is then closed.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void favouriteStarListsTheRecipeUnderFavoritesAndAgainRemovesIt() throws Exception {
		showRecipe();
		// Starring lists the recipe under FAVORITES, the first TOC row, and swaps the star's
		// drawable.
		click(page(), R.id.imageButtonFavoriteF);
		assertEquals("\u25B6 FAVORITES (1)", tocRows().get(0));
		assertEquals("Fish pie", text(page(), R.id.textViewNameF));
		assertEquals(R.drawable.favorites,
				shadowOf(((ImageButton) page().findViewById(R.id.imageButtonFavoriteF)).getDrawable()).getCreatedFromResId());

		// Taken off from FAVORITES, the pager stays on it, page 2 of ALL, after Apple pie.
		addRecipe("Apple pie", "3 apples", 4, "");
		MainActivity.resetState(null);
		idle();
		tapTocRow("FAVORITES");
		tapTocRow("Fish pie");
		click(page(), R.id.imageButtonFavoriteF);
		assertEquals(2, currentPage());
		assertEquals("Fish pie", text(page(), R.id.textViewNameF));
		// Once the pager is moved to item 0, the FAVORITES row is expected to count 0.
		MainActivity.sViewPager.setCurrentItem(0, false);
		idle();
		assertEquals("\u25B6 FAVORITES (0)", tocRows().get(0));
	}

	@Test
	public void fullscreenAndPhotoDialogsShowTheRecipe() throws Exception {
		showRecipe();
		click(page(), R.id.imageButtonFullScreenF);
		View full = dialog("recipeFullscreenView");
		assertEquals("Fish pie", text(full, R.id.textViewName));
		assertEquals("400 g fish\n2 eggs", text(full, R.id.textViewIngredients));
		assertEquals("Bake it.", text(full, R.id.textViewInstructions));
		click(full, R.id.buttonDone);
		// Done dismisses the fullscreen dialog, so it can no longer be found.
		assertNull(dialog("recipeFullscreenView"));

		click(page(), R.id.imageButtonF);
		View photo = dialog("recipeImageView");
		assertEquals("Fish pie", text(photo, R.id.textViewName));
		// The photo dialog shows the recipe's name and has an image set.
		assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void settingsSwitchSavesUnitsAndLinksOpenTheSites() throws Exception {
		showRecipe();
		menu(R.id.action_settings);
		View settings = dialog("settingsView");
		((Switch) settings.findViewById(R.id.switchUnits)).setChecked(true);
		assertEquals(Model.UNITS_US, Model.getPrefsInt(Model.PREFS_UNITS));
		click(settings, R.id.buttonDone);
		assertEquals("Fish pie", text(page(), R.id.textViewNameF));
		// 200 °C becomes 392 °F, since 200 × 9/5 + 32 is 392.
		assertEquals("392 \u00b0F", text(page(), R.id.textViewOvenTemperatureF));
		// 400 g converts to 14.11 oz, and "2 eggs" has no unit, so it stays as written.
		assertEquals("14.11 oz fish\n2 eggs", text(page(), R.id.textViewIngredientsF));

		menu(R.id.action_settings);
		click(dialog("settingsView"), R.id.imageButtonMoc);
		// Each link button starts a view intent for its site's address.
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.recipes-app.example/", site.getDataString());
		click(dialog("settingsView"), R.id.imageButtonFB);
		assertEquals("http://facebook.com/recipesapppage", shadowOf(activity).getNextStartedActivity().getDataString());
		((Switch) dialog("settingsView").findViewById(R.id.switchUnits)).setChecked(false);
		assertEquals(Model.UNITS_METRIC, Model.getPrefsInt(Model.PREFS_UNITS));
	}
}
