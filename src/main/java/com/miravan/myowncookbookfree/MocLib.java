/*
 * Every instance shares one static database handle and data folder, so initDb has to succeed
 * before any other method runs, and a later initDb closes the earlier database. Recipes live in
 * one table keyed by a text id, which is a random UUID when none is given. Photos and logos are
 * copied into the data folder as <id>.jpg and <id>.logo. Export writes each recipe as a JSON entry
 * plus its image files into a zip, and import reverses this through the same store routine used
 * for saving. Ingredient lines are rewritten with a regular expression that finds a leading amount
 * and unit.
 */
package com.miravan.myowncookbookfree;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The cookbook's core: recipes and the shopping list in an SQLite database under <data dir>/db,
 * ingredient scaling and unit conversion, recipe HTML pages and .moczip files. Status codes are 0
 * for success.
 */
public class MocLib {
	private static final String TAG = "MOCLib";
	/** Where uploadTranslationText posts a page; a system property points it elsewhere. */
	static final String TRANSLATE_URL_PROPERTY = "moc.translate.url";
	static final String TRANSLATE_URL_DEFAULT = "http://www.recipes-app.example/translate";

	private static final String RECIPES = "recipes";
	/**
	 * headers reads these columns by position: 0 id, 1 name, 2 logo, 3 locked, 4 categories, 5
	 * ingredients, 6 instructions.
	 */
	private static final String[] HDR_COLUMNS = { "id", "name", "logo", "locked", "categories", "ingredients", "instructions" };
	/** Metric unit, US unit names (singular first) and how many US units one metric unit is. */
	private static final Object[][] UNITS = {
		{ "g", new String[] { "oz" }, 1 / 28.3495 },
		{ "kg", new String[] { "lb", "lbs" }, 2.20462 },
		{ "ml", new String[] { "fl oz" }, 1 / 29.5735 },
		{ "dl", new String[] { "cup", "cups" }, 100 / 236.588 },
		{ "l", new String[] { "quart", "quarts" }, 1.05669 } };
	/**
	 * Groups are 1 leading space, 2 the amount ("1 1/2", "3/4", "2" or "1,5"), 3 space, 4 an
	 * optional unit word, 5 the rest. "  1 1/2 cups flour" gives "  ", "1 1/2", " ", "cups" and "
	 * flour". "fl oz" is tried before a single word, so it stays one unit.
	 */
	private static final Pattern AMOUNT = Pattern.compile(
		"^(\\s*)(\\d+\\s+\\d+/\\d+|\\d+/\\d+|\\d+(?:[.,]\\d+)?)(\\s*)(fl oz|[A-Za-z]+)?(.*)$");

	private static SQLiteDatabase sDb = null;
	private static String sDbDir = null;

	public int initDb(String path, String dbName, int options) {
		// The database file goes into <path>/db, and a null name gives moc.db; a failure leaves
		// sDb null and returns -1.
		sDbDir = path + File.separator + "db";
		try {
			if (sDb != null)
				sDb.close();
			sDb = SQLiteDatabase.openOrCreateDatabase(new File(sDbDir, (dbName == null ? "moc" : dbName) + ".db"), null);
			sDb.execSQL("CREATE TABLE IF NOT EXISTS " + RECIPES + " (id TEXT PRIMARY KEY, lang TEXT, name TEXT,"
				+ " ingredients TEXT, instructions TEXT, cookingTimeSecs INTEGER, ovenTemp INTEGER, serves INTEGER,"
				+ " categories TEXT, units INTEGER, isFavorite INTEGER, photo TEXT, logo TEXT, logoLink TEXT,"
				+ " locked INTEGER DEFAULT 0)");
			sDb.execSQL("CREATE TABLE IF NOT EXISTS shoppinglist (items TEXT)");
		} catch (SQLException e) {
			Log.e(TAG, "initDb: " + e);
			sDb = null;
			return -1;
		}
		return 0;
	}

	public Model.RecipeHdr[] listRecipes(String category) {
		// A null category lists only favourites; an empty one lists every recipe, because headers
		// then skips the category test.
		return headers(category == null ? "isFavorite != 0" : null, category, null);
	}

	public Model.RecipeHdr[] searchRecipes(String what) {
		// Lower-cased here because headers compares against lower-cased text.
		return headers(null, null, what.toLowerCase(Locale.ROOT));
	}

	/**
	 * Turns SQL NULL into "" so callers can concatenate and split without checks.
	 */
	private static String text(Cursor c, int column) {
		String s = c.getString(column);
		return (s == null ? "" : s);
	}

	private static Set<String> categories(String categories) {
		// Splits on commas, trims, drops empty names and keeps first-seen order without
		// duplicates: "Soup, ,Dinner,Soup" gives [Soup, Dinner].
		Set<String> set = new LinkedHashSet<String>();
		for (String s : categories.split(",")) {
			s = s.trim();
			if (s.length() > 0)
				set.add(s);
		}
		return set;
	}

	/** Headers of the rows that match where, hold the category (unless null or "") and contain what (unless null). */
	private Model.RecipeHdr[] headers(String where, String category, String what) {
		// The SQL query applies only where; the category and text tests run per row in Java. A
		// category must match one whole name exactly, while what is searched for in the name,
		// ingredients, instructions and categories joined by newlines.
		Model model = new Model();
		List<Model.RecipeHdr> hdrs = new ArrayList<Model.RecipeHdr>();
		Cursor c = sDb.query(RECIPES, HDR_COLUMNS, where, null, null, null, null);
		try {
			while (c.moveToNext()) {
				if (category != null && category.length() > 0 && !categories(text(c, 4)).contains(category))
					continue;
				if (what != null && !(text(c, 1) + "\n" + text(c, 5) + "\n" + text(c, 6) + "\n" + text(c, 4))
						.toLowerCase(Locale.ROOT).contains(what))
					continue;
				Model.RecipeHdr hdr = model.new RecipeHdr();
				hdr.id = c.getString(0);
				hdr.name = text(c, 1);
				hdr.logoFileName = c.getString(2);
				hdr.locked = c.getInt(3);
				hdrs.add(hdr);
			}
		} finally {
			c.close();
		}
		return hdrs.toArray(new Model.RecipeHdr[hdrs.size()]);
	}

	public String[] listCategories() {
		// Collects names over all rows in order of first appearance, each once.
		Set<String> names = new LinkedHashSet<String>();
		Cursor c = sDb.query(RECIPES, new String[] { "categories" }, null, null, null, null, null);
		try {
			while (c.moveToNext())
				names.addAll(categories(text(c, 0)));
		} finally {
			c.close();
		}
		return names.toArray(new String[names.size()]);
	}

	public Model.Recipe getRecipe(String id) {
		Cursor c = sDb.query(RECIPES, null, "id = ?", new String[] { id }, null, null, null);
		try {
			if (!c.moveToFirst())
				return null;
			Model.Recipe r = new Model().new Recipe();
			r.id = id;
			r.lang = c.getString(c.getColumnIndex("lang"));
			r.name = c.getString(c.getColumnIndex("name"));
			r.ingredients = c.getString(c.getColumnIndex("ingredients"));
			r.instructions = c.getString(c.getColumnIndex("instructions"));
			r.cookingTimeSecs = c.getInt(c.getColumnIndex("cookingTimeSecs"));
			r.ovenTemp = c.getInt(c.getColumnIndex("ovenTemp"));
			r.serves = c.getInt(c.getColumnIndex("serves"));
			r.categories = c.getString(c.getColumnIndex("categories"));
			r.units = c.getInt(c.getColumnIndex("units"));
			r.isFavorite = c.getInt(c.getColumnIndex("isFavorite"));
			r.photoFileName = c.getString(c.getColumnIndex("photo"));
			r.logoFileName = c.getString(c.getColumnIndex("logo"));
			r.logoLink = c.getString(c.getColumnIndex("logoLink"));
			// The medium-size photo path is set only when that file exists.
			String medium = getMediumPhotoPathname(id);
			if (new File(medium).exists())
				r.photoMediumSizeFileName = medium;
			return r;
		} finally {
			c.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16384];
		int len;
		while ((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
	}

	/** Copies the file into the data folder under the given name, and returns the copy's path. */
	private static String copyIn(String fromPath, String name) throws IOException {
		File to = new File(sDbDir, name);
		// Skipped when source and target are the same file, because opening the target for writing
		// would first empty the file being read.
		if (!to.getPath().equals(fromPath)) {
			InputStream in = new FileInputStream(fromPath);
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
		}
		return to.getPath();
	}

	public String saveRecipe(Model.Recipe r, int options) {
		// Any non-zero option makes store replace the stored photo; locked -1 leaves the lock flag
		// as stored.
		return store(r, options != 0, -1);
	}

	/** Inserts or updates the recipe; locked -1 keeps the stored flag. Returns the id, or null. */
	private String store(Model.Recipe r, boolean setPhotos, int locked) {
		String id = (r.id == null || r.id.length() == 0) ? UUID.randomUUID().toString() : r.id;
		try {
			// The medium photo is deleted so it cannot go with an old picture. A null photo also
			// deletes the stored <id>.jpg; otherwise the given file is copied in under that name,
			// and the row points to the copy.
			if (setPhotos) {
				new File(getMediumPhotoPathname(id)).delete();
				if (r.photoFileName == null)
					new File(sDbDir, id + ".jpg").delete();
				else
					r.photoFileName = copyIn(r.photoFileName, id + ".jpg");
			}
			ContentValues v = new ContentValues();
			v.put("id", id);
			v.put("lang", r.lang);
			v.put("name", r.name);
			v.put("ingredients", r.ingredients);
			v.put("instructions", r.instructions);
			v.put("cookingTimeSecs", r.cookingTimeSecs);
			v.put("ovenTemp", r.ovenTemp);
			v.put("serves", r.serves);
			v.put("categories", r.categories);
			v.put("units", r.units);
			v.put("isFavorite", r.isFavorite);
			v.put("photo", r.photoFileName);
			v.put("logo", r.logoFileName);
			v.put("logoLink", r.logoLink);
			// With -1 the column is left out, so an update keeps the stored flag and an insert
			// takes the column default 0.
			if (locked != -1)
				v.put("locked", locked);
			// Updates first and inserts only when no row had this id, so saving works for new and
			// existing recipes alike.
			if (sDb.update(RECIPES, v, "id = ?", new String[] { id }) == 0)
				sDb.insertOrThrow(RECIPES, null, v);
		} catch (IOException e) {
			Log.e(TAG, "saveRecipe: " + e);
			return null;
		} catch (SQLException e) {
			Log.e(TAG, "saveRecipe: " + e);
			return null;
		}
		// The id is written back to the recipe only on success, so a new recipe keeps its empty id
		// after a failure.
		r.id = id;
		return id;
	}

	public int deleteRecipe(String id) {
		Model.Recipe r = getRecipe(id);
		// 1 means no such recipe; 0 means deleted.
		if (r == null)
			return 1;
		sDb.delete(RECIPES, "id = ?", new String[] { id });
		// Only files inside the data folder are removed, so a photo path elsewhere is left alone.
		for (String path : new String[] { r.photoFileName, r.logoFileName, getMediumPhotoPathname(id) })
			if (path != null && path.startsWith(sDbDir))
				new File(path).delete();
		return 0;
	}

	public String getMediumPhotoPathname(String id) {
		return sDbDir + File.separator + id + "_medium.jpg";
	}

	private static double parseAmount(String amount) {
		// Sums the space-separated parts, each a number or a fraction: "1 1/2" gives 1 + 0.5 =
		// 1.5, and "1,5" gives 1.5.
		String[] parts = amount.replace(',', '.').trim().split("\\s+");
		double value = 0;
		for (String part : parts) {
			int slash = part.indexOf('/');
			if (slash < 0)
				value += Double.parseDouble(part);
			else
				value += Double.parseDouble(part.substring(0, slash)) / Double.parseDouble(part.substring(slash + 1));
		}
		return value;
	}

	private static String formatAmount(double value, boolean decimalComma) {
		// Rounds to two decimals and strips trailing zeros and a bare point: 4.5 gives "4.50" and
		// then "4.5", and 2.0 gives "2".
		String s = String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
		return (decimalComma ? s.replace('.', ',') : s);
	}

	/**
	 * Scales each line's leading amount by factor (0.0 = unscaled) and, when the units differ,
	 * converts the amount and its unit. Lines without an amount stay as written.
	 */
	public String setIngredients(String ingredients, int toUnits, int fromUnits, double factor) {
		// Factor 0.0 counts as 1, so only unit conversion happens.
		double scale = (factor == 0.0 ? 1.0 : factor);
		// Only Model.UNITS_US converts metric to US; any other target converts US unit names to
		// metric.
		boolean toUS = (toUnits == Model.UNITS_US);
		StringBuilder out = new StringBuilder();
		// The -1 limit keeps trailing empty strings, so a final newline survives the rebuild.
		String[] lines = ingredients.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			Matcher m = AMOUNT.matcher(line);
			if (m.matches()) {
				double value = parseAmount(m.group(2)) * scale;
				String unit = m.group(4);
				boolean converted = false;
				if (unit != null && toUnits != fromUnits) {
					for (Object[] row : UNITS) {
						String[] usNames = (String[]) row[1];
						if (!toUS && Arrays.asList(usNames).contains(unit.toLowerCase(Locale.ROOT))) {
							// Example to metric: "2 cups" gives 2 / (100 / 236.588) = 4.73 dl.
							value /= (Double) row[2];
							unit = (String) row[0];
							converted = true;
							break;
						}
						if (toUS && unit.equalsIgnoreCase((String) row[0])) {
							value *= (Double) row[2];
							// The plural is used above 1 when the row has one: 5 dl gives 5 *
							// 0.4227 = 2.11 "cups", and 200 g gives 7.05 "oz".
							unit = usNames[(value > 1 && usNames.length > 1) ? 1 : 0];
							converted = true;
							break;
						}
					}
				}
				// Lines that are neither scaled nor converted keep their original text, so "1,50"
				// is not rewritten as "1,5"; a comma in the amount keeps a decimal comma in the
				// output.
				if (converted || scale != 1.0)
					line = m.group(1) + formatAmount(value, m.group(2).contains(",")) + m.group(3)
						+ (unit == null ? "" : unit) + m.group(5);
			}
			out.append(line);
			if (i < lines.length - 1)
				out.append('\n');
		}
		return out.toString();
	}

	private static String html(String s) {
		return (s == null ? "" : TextUtils.htmlEncode(s).replace("\n", "<br />\n"));
	}

	/** Writes the recipe as an HTML page in the given units; the e-mail page has no photo. */
	public int recipe2HTML(int for_email, String id, int units, String filename) {
		Model.Recipe r = getRecipe(id);
		if (r == null)
			return 1;
		// Units 0 is read as metric.
		int recipeUnits = (r.units == 0 ? Model.UNITS_METRIC : r.units);
		String ingredients = (r.ingredients == null ? "" : r.ingredients);
		if (units != recipeUnits)
			ingredients = setIngredients(ingredients, units, recipeUnits, 0.0);
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\" /><title>" + html(r.name)
			+ "</title></head><body>\n<h1>" + html(r.name) + "</h1>\n");
		if (for_email == 0 && r.photoFileName != null)
			page.append("<img src=\"file://" + html(r.photoFileName) + "\" />\n");
		if (r.serves > 0)
			page.append("<p>Serves: " + r.serves + "</p>\n");
		// Cooking time appears from one minute on and is rounded down to whole minutes, so 90
		// seconds shows as 1.
		if (r.cookingTimeSecs > 59)
			page.append("<p>Cooking time: " + (r.cookingTimeSecs / 60) + " minutes</p>\n");
		// Oven temperatures of 32 or below are not shown.
		if (r.ovenTemp > 32) {
			int temp = r.ovenTemp;
			// Integer arithmetic: 180 °C gives 180 * 9 / 5 + 32 = 356 °F, and 350 °F gives (318 *
			// 5) / 9 = 176 °C.
			if (units == Model.UNITS_US && recipeUnits != Model.UNITS_US)
				temp = (temp * 9) / 5 + 32;
			else if (units != Model.UNITS_US && recipeUnits == Model.UNITS_US)
				temp = ((temp - 32) * 5) / 9;
			page.append("<p>Oven temperature: " + temp + (units == Model.UNITS_US ? " &deg;F" : " &deg;C") + "</p>\n");
		}
		page.append("<h2>Ingredients</h2>\n<p>" + html(ingredients) + "</p>\n<h2>Instructions</h2>\n<p>"
			+ html(r.instructions) + "</p>\n");
		if (r.categories != null && r.categories.length() > 0)
			page.append("<p>Categories: " + html(r.categories) + "</p>\n");
		page.append("</body></html>\n");
		try {
			OutputStream out = new FileOutputStream(filename);
			out.write(page.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "recipe2HTML: " + e);
			return -1;
		}
		return 0;
	}

	/** Adds the recipe's data entry and its photo and logo files to the zip. */
	private void addToZip(ZipOutputStream zip, Model.Recipe r, int locked) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		json.put("id", r.id);
		json.put("lang", r.lang);
		json.put("name", r.name);
		json.put("ingredients", r.ingredients);
		json.put("instructions", r.instructions);
		json.put("cookingTimeSecs", r.cookingTimeSecs);
		json.put("ovenTemp", r.ovenTemp);
		json.put("serves", r.serves);
		json.put("categories", r.categories);
		json.put("units", r.units);
		json.put("isFavorite", r.isFavorite);
		json.put("logoLink", r.logoLink);
		json.put("locked", locked);
		// Only files that exist are stored, as <id>.photo and <id>.logo, and only then does the
		// JSON name them, so the JSON never names an entry missing from the zip.
		String[][] files = { { "photo", r.photoFileName }, { "logo", r.logoFileName } };
		for (String[] file : files) {
			if (file[1] == null || !new File(file[1]).exists())
				continue;
			String name = r.id + "." + file[0];
			json.put(file[0], name);
			zip.putNextEntry(new ZipEntry(name));
			InputStream in = new FileInputStream(file[1]);
			try {
				copy(in, zip);
			} finally {
				in.close();
			}
			zip.closeEntry();
		}
		zip.putNextEntry(new ZipEntry(r.id + ".json"));
		zip.write(json.toString().getBytes("UTF-8"));
		zip.closeEntry();
	}

	/** Zips the recipes with the given ids; a null id list means every recipe but the locked ones. */
	private int toMoczip(String id, String zip_filename) {
		List<String> ids = new ArrayList<String>();
		List<Integer> locks = new ArrayList<Integer>();
		// A null id selects every unlocked row, and rows come out sorted by name.
		Cursor c = sDb.query(RECIPES, new String[] { "id", "locked" }, (id == null ? "locked = 0" : "id = ?"),
			(id == null ? null : new String[] { id }), null, null, "name");
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
				locks.add(c.getInt(1));
			}
		} finally {
			c.close();
		}
		// A given id without a row returns 1 and writes no file. With a null id and no unlocked
		// recipes, an empty zip is still written and 0 returned.
		if (id != null && ids.isEmpty())
			return 1;
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zip_filename));
			try {
				for (int i = 0; i < ids.size(); i++)
					addToZip(zip, getRecipe(ids.get(i)), locks.get(i));
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "toMoczip: " + e);
			return -1;
		} catch (JSONException e) {
			Log.e(TAG, "toMoczip: " + e);
			return -1;
		}
		return 0;
	}

	public int book2Moczip(String filepath) {
		return toMoczip(null, filepath);
	}

	public int recipe2Moczip(String id, String zip_filename) {
		return toMoczip(id, zip_filename);
	}

	private static String optString(JSONObject json, String key) {
		// An explicit JSON null or a missing key gives null rather than the text "null".
		return (json.isNull(key) ? null : json.optString(key));
	}

	/**
	 * Unzips the .moczip into dir and loads each recipe in it; a recipe with the same id is
	 * replaced. Returns the first recipe's id, or null when nothing could be loaded.
	 */
	public String unzipAndLoadMoczip(String filepath, String dir, String password) {
		List<String> entries = new ArrayList<String>();
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(filepath));
			try {
				ZipEntry e;
				while ((e = zip.getNextEntry()) != null) {
					// Directory parts of entry names are dropped, so every file lands directly in
					// dir, and entries with the same name overwrite each other.
					String name = new File(e.getName()).getName();
					if (e.isDirectory() || name.length() == 0)
						continue;
					OutputStream out = new FileOutputStream(new File(dir, name));
					try {
						copy(zip, out);
					} finally {
						out.close();
					}
					entries.add(name);
				}
			} finally {
				zip.close();
			}
			String firstId = null;
			Model model = new Model();
			// Everything is extracted before any JSON is read, so the image files a JSON names are
			// already on disk.
			for (String name : entries) {
				if (!name.endsWith(".json"))
					continue;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = new FileInputStream(new File(dir, name));
				try {
					copy(in, bytes);
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Model.Recipe r = model.new Recipe();
				r.id = optString(json, "id");
				r.lang = optString(json, "lang");
				r.name = optString(json, "name");
				r.ingredients = optString(json, "ingredients");
				r.instructions = optString(json, "instructions");
				r.cookingTimeSecs = json.optInt("cookingTimeSecs");
				r.ovenTemp = json.optInt("ovenTemp");
				r.serves = json.optInt("serves");
				r.categories = optString(json, "categories");
				r.units = json.optInt("units");
				r.isFavorite = json.optInt("isFavorite");
				r.logoLink = optString(json, "logoLink");
				String photo = optString(json, "photo");
				r.photoFileName = (photo == null ? null : new File(dir, photo).getPath());
				String logo = optString(json, "logo");
				// A missing id is replaced here rather than in store, because the logo copy below
				// is named after it.
				if (r.id == null || r.id.length() == 0)
					r.id = UUID.randomUUID().toString();
				// The logo is copied into the data folder here because store copies only the
				// photo, which it does with setPhotos true.
				r.logoFileName = (logo == null ? null : copyIn(new File(dir, logo).getPath(), r.id + ".logo"));
				String id = store(r, true, json.optInt("locked"));
				// A failed save stops the loop and returns the first id stored so far; an
				// exception anywhere returns null even when earlier recipes were already stored.
				if (id == null)
					return firstId;
				if (firstId == null)
					firstId = id;
			}
			return firstId;
		} catch (IOException e) {
			Log.e(TAG, "unzipAndLoadMoczip: " + e);
		} catch (JSONException e) {
			Log.e(TAG, "unzipAndLoadMoczip: " + e);
		}
		return null;
	}

	public String getShoppingList() {
		Cursor c = sDb.query("shoppinglist", new String[] { "items" }, null, null, null, null, null);
		try {
			// No row, or a null value, gives an empty list.
			return (c.moveToFirst() ? text(c, 0) : "");
		} finally {
			c.close();
		}
	}

	public int saveShoppinglist(String sl) {
		try {
			// The table is emptied before the insert, so it holds at most one row.
			sDb.delete("shoppinglist", null, null);
			ContentValues v = new ContentValues();
			v.put("items", sl);
			sDb.insertOrThrow("shoppinglist", null, v);
		} catch (SQLException e) {
			Log.e(TAG, "saveShoppinglist: " + e);
			return -1;
		}
		return 0;
	}

	public int deleteShoppinglist() {
		sDb.delete("shoppinglist", null, null);
		return 0;
	}

	/** Appends the lines to the shopping list. */
	public int updateShoppinglist(String sl) {
		String items = getShoppingList();
		// Keeps old and new lines apart and makes the result end with a newline: "milk" plus
		// "eggs" gives "milk\neggs\n".
		if (items.length() > 0 && !items.endsWith("\n"))
			items += "\n";
		return saveShoppinglist(items + sl + (sl.endsWith("\n") ? "" : "\n"));
	}

	public native String makeGetThumbURL(String id);
	public native String makeGetHTMLURL(String id);
	public native int setAsFavorite(String id, int yes);
	public native int uploadRecipe(String id, String appDataDir);

	/** Posts the page to the app's server, and returns the address where it answers it, or null. */
	public String uploadTranslationText(String page) {
		try {
			// The system property, when set, replaces the default address.
			HttpURLConnection con = (HttpURLConnection) new URL(
				System.getProperty(TRANSLATE_URL_PROPERTY, TRANSLATE_URL_DEFAULT)).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/html; charset=utf-8");
			OutputStream out = con.getOutputStream();
			out.write(page.getBytes("UTF-8"));
			out.close();
			// Any status but 200 returns null; otherwise the trimmed body is the answer, and an
			// empty body also gives null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = con.getInputStream();
			copy(in, answer);
			in.close();
			String url = answer.toString("UTF-8").trim();
			return (url.length() > 0 ? url : null);
		} catch (IOException e) {
			Log.e(TAG, "uploadTranslationText: " + e);
			return null;
		}
	}
}
