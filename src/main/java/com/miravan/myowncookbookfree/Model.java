/*
 * Wraps the MocLib recipe library behind static calls for the app's screens. Each call creates a
 * new MocLib, passes its arguments on and tidies the result, for example by sorting lists or
 * filling in empty recipe fields. setup must run first. It stores the Activity used for
 * preferences, assets and package data, and sets the base data directory. It also picks the
 * measurement units and, after an app version change, unpacks the bundled MOC.zip before asking
 * the library to initialise the database. The static sMeasurementUnits is read by saving, HTML
 * export and ingredient conversion. Preference access and photo downsampling helpers live here
 * too.
 */
package com.miravan.myowncookbookfree;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/* implements the interface to the underlying model (MocLib) */
public class Model {

	private static final String TAG = "MOCModel";
	private static Activity sActivity = null;
	/**
	 * Page template for translation; the single LANG placeholder is swapped for the source
	 * language, and the recipe body goes between this prefix and the suffix.
	 */
	private final static String sTranslatePageFormatterPrefix = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body><div id=\"google_translate_element\"></div><script>function googleTranslateElementInit() {  new google.translate.TranslateElement({    pageLanguage: 'LANG',    layout: google.translate.TranslateElement.InlineLayout.HORIZONTAL, multilanguagePage: true  }, 'google_translate_element');}</script><script src=\"//translate.google.com/translate_a/element.js?cb=googleTranslateElementInit\"></script><br />";
	private final static String sTranslatePageFormatterSuffix = "</body></html>";
	
	private static final String PREFS_NAME = "MOCPreferences";
	public static final String PREFS_VERSION_ID = "appVersion";
	public static final String PREFS_UNITS = "units";
	public static final String PREFS_LAST_VIEWED_RECIPE_ID  = "lastId";
	
	/**
	 * Set by setup to the app's data directory; unzipMoczip builds its scratch path from it, so it
	 * is null until setup has run.
	 */
	private static String sBaseDirectory = null;
	private final static String DB_DIR = "db";
	private final static String TMP_SUBDIR = "tmp";
	private final static String UNZIP_TMP_SUBDIR = TMP_SUBDIR + File.separator + "unzip" ; 

	public static final String LIST_MODE_ALL = "";
	public static final String LIST_MODE_FAVS = null;
	
	/**
	 * 0 means not yet chosen; setup replaces it with UNITS_METRIC or UNITS_US, and it persists
	 * under PREFS_UNITS.
	 */
	public static int sMeasurementUnits = 0;
	public static final int UNITS_METRIC = 1;
	public static final int UNITS_US = 2;
	
	private static String sUuid = null;
	
	
	/**
	 * Builds a translation page around the recipe text, uploads it through MocLib and returns the
	 * resulting URL, or null if the upload gives none. An empty or null lang falls back to "en".
	 */
	public static String translateRecipe(String lang, String name, String ingredients, String instructions)
	{
		String ret = null;
		if (lang == null || lang.length() == 0)
			lang = "en";
		String txt = sTranslatePageFormatterPrefix.replace("LANG", lang);
		txt = txt + name + "\n\n" + ingredients + "\n\n" + instructions + "\n" + sTranslatePageFormatterSuffix;
		// Double newlines are replaced before single ones; reversing the order would turn each
		// blank line into two "<p />" tags instead of a paragraph plus a break.
		txt = txt.replace("\n\n", "<p /><br />").replace("\n", "<p />");
		MocLib moclib = new MocLib();
		ret = moclib.uploadTranslationText(txt);
		if (ret != null)
			ret += "?r=" + SystemClock.elapsedRealtime();
		return ret;
	}

	/**
	 * Requires setup to have stored sActivity, otherwise this dereferences null; returns 0 when
	 * the key is absent.
	 */
	public static int getPrefsInt(String id)
	{
		int ret = 0;
		SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    ret = settings.getInt(id, 0);
	    return ret;
	}

	public static void setPrefsInt(String id, int value)
	{
		SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(id, value);
		// Apply the edits to the persistent storage
		editor.commit();
	}

	/**
	 * Returns "" for a missing key, which isVersionChanged relies on to treat a first run as a
	 * version change.
	 */
	public static String getPrefsStr(String id)
	{
		String ret = "";
		SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    ret = settings.getString(id, "");
	    return ret;
	}

	public static void setPrefsStr(String id, String value)
	{
		SharedPreferences settings = sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(id, value);
		// Apply the edits to the persistent storage
		editor.commit();
	}

	// update the app prefs & change global setting
	public static void setMeasurementUnits(int units)
	{
		sMeasurementUnits = units;
		setPrefsInt(PREFS_UNITS, units);
	}

	/**
	 * Must be called before any other preference, asset or directory method. Returns false if
	 * unpacking the assets or initDb fails, but still carries out every step.
	 */
	public static Boolean setup(Context context, Activity activity, String uuid)
	{
		Boolean ret = true;
		sActivity = activity;
		sUuid = uuid;
		// get preferences
		if (sMeasurementUnits == 0) {
			sMeasurementUnits = getPrefsInt(PREFS_UNITS);
			if (sMeasurementUnits != Model.UNITS_METRIC && sMeasurementUnits != Model.UNITS_US) {
		        String country = context.getResources().getConfiguration().locale.getISO3Country();
	            if (country != null && country.equals("USA"))
	            	sMeasurementUnits = UNITS_US;
	            else
	            	sMeasurementUnits = UNITS_METRIC;
			}
		}
		//get working directories
		String dataDir = sActivity.getApplicationInfo().dataDir;
		sBaseDirectory = dataDir; // e.g. "/data/data/com.miravan.myowncookbookfree";
	    Log.d(TAG, "initing in directory '" + sBaseDirectory + "'");
	    File fmd = new File(sBaseDirectory + File.separator + TMP_SUBDIR);
	    // Creates the tmp directory and any missing parents; unzipMoczip later nests its unzip
	    // directory inside it.
	    fmd.mkdirs();	// make parent's too
	    int backupMode = 0;
		// check/perform unpacking of assets
		if (isVersionChanged())
		{
			// The trailing separator on the output path matters because unpackAssetsZip joins it
			// with entry names by plain string concatenation.
			backupMode = 1; // force a rebuild after a version change
			ret &= unpackAssetsZip("MOC.zip", sBaseDirectory + File.separator);
		}
		MocLib moclib = new MocLib();
		// create a database if not exists
		int status = moclib.initDb(sBaseDirectory, sUuid, backupMode);
		if (status != 0)
		{
			Log.e(TAG, "initDb failed, status=" + status);
			ret = false;
		}
		else
			Log.i(TAG, "initDb done");
		return ret;
	}

	public static Boolean reCreateDatabase()
	{
		Boolean ret = true;
		return ret;
	}
	
	public static String unzipFile(String zipFileName) 
	{
		String ret = "";

		return ret;
	}

	/**
	 * Results are ordered by RecipeHdr.compareTo, that is case-insensitively by name; a null
	 * result is passed through unsorted.
	 */
	public static RecipeHdr[] searchRecipes(String what)
	{
		RecipeHdr[] ret = null;
		MocLib moclib = new MocLib();
		ret = moclib.searchRecipes(what);
		if (ret != null)
			Arrays.sort(ret);
		return ret;
	}
	public static RecipeHdr[] listRecipes(String catWanted)
	{
		RecipeHdr[] ret = null;
		MocLib moclib = new MocLib();
		ret = moclib.listRecipes(catWanted);
		if (ret != null)
			Arrays.sort(ret);
		return ret;
	}

	public static String[] listCategories()
	{
		String[] ret = null;
		MocLib moclib = new MocLib();
		ret = moclib.listCategories();
		// Category names use String's natural, case-sensitive order, unlike recipe headers.
		if (ret != null)
			Arrays.sort(ret);
		return ret;
	}

	public static Boolean deleteRecipe(String id)
	{
		Boolean ret = true;
		MocLib moclib = new MocLib();
		int status = moclib.deleteRecipe(id);
		ret = (status == 0);
		return ret;
	}

	// set the favorite flag
	public static Boolean setRecipeIsFavorite(String id, int isFavorite)
	{
		Boolean ret = false;
		Recipe r = getRecipe(id);
		if (r != null)
		{
			r.isFavorite = isFavorite;
			String savedId = saveRecipe(r, false);
			if (savedId != null)
				ret = true;
		}
		return ret;
	}

	/**
	 * Normalises the loaded recipe: units 0 becomes metric, and null texts become "". Each '\r'
	 * becomes '\n', so "a\r\nb" turns into "a\n\nb".
	 */
	public static Recipe getRecipe(String id)
	{
		Recipe ret = null;
		MocLib moclib = new MocLib();
		ret = moclib.getRecipe(id);
		if (ret != null)
		{
			// handle nulls, etc.
			if (ret.units == 0)
				ret.units = UNITS_METRIC;
			if (ret.ingredients == null)
				ret.ingredients = "";
			else
				ret.ingredients = ret.ingredients.replace('\r', '\n');
			if (ret.instructions == null)
				ret.instructions = "";
			else
				ret.instructions = ret.instructions.replace('\r', '\n');
		}
		return ret;
	}
	
	public static int recipe2HTML(Boolean forEmail, String id, String toFile)
	{
		int ret = 0;
		MocLib moclib = new MocLib();
		// The export uses the current global units rather than the recipe's stored units.
		ret = moclib.recipe2HTML((forEmail ? 1 : 0), id, sMeasurementUnits, toFile);
		return ret;
	}

	public static int recipe2Moczip(String id, String toFile)
	{
		int ret = 0;
		MocLib moclib = new MocLib();
		// A null id exports the whole book; otherwise only that recipe is exported.
		if (id == null)
			ret = moclib.book2Moczip(toFile);
		else
			ret = moclib.recipe2Moczip(id, toFile);
		return ret;
	}

	public static String saveRecipe(Recipe r, Boolean setPhotos)
	{
		String ret = null;
		// a new recipe will not have a units setting
		if (r.units == 0)
			r.units = sMeasurementUnits;
		MocLib moclib = new MocLib();
		ret = moclib.saveRecipe(r, (setPhotos ? 1 : 0));

		return ret;
	}

	public static String getMediumPhotoPathname(String id)
	{
		String ret = null;
		MocLib moclib = new MocLib();
		ret = moclib.getMediumPhotoPathname(id);
		return ret;
	}

	public static Boolean convertRecipeToHTML(String htmlFileName, Boolean printForPdf) 
	{
		Boolean ret = true;

		return ret;
	}

	/**
	 * Deletes depth-first, because a directory is only removed once it is empty. When listFiles
	 * returns null, as for a plain file, only f itself is deleted.
	 */
	public static void deleteFolder(File f) 
	{
		File[] files = f.listFiles();
		if (files != null) 
		{
			for (File c : files)
				if (c.isDirectory()) 
					deleteFolder(c);
				else 
					c.delete();
		}
		f.delete();
	}

	/**
	 * Extracts into tmp/unzip under the base directory, has MocLib load the contents and returns
	 * its result. The scratch directory is removed afterwards, whatever the outcome.
	 */
	public static String unzipMoczip(String zipFileName, String password)
	{
		String ret = null;
		// . create a sub-dir of TMP
		String dest = sBaseDirectory + File.separator + UNZIP_TMP_SUBDIR;
	    File fmd = new File(dest);
	    fmd.mkdirs();
	    MocLib moclib = new MocLib();
	    ret = moclib.unzipAndLoadMoczip(zipFileName, dest, password);
	    // remove the unzip sub-dir
	    deleteFolder(fmd);
	    return ret;
	}

	
	/* === private funcs === */
	

	// returns true if 'version changed since last active'
	private static boolean isVersionChanged()
	{
		boolean ret = false;
		PackageManager manager = sActivity.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(sActivity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		String prevVersion = getPrefsStr(PREFS_VERSION_ID);
		if (!prevVersion.equals(info.versionName))
		{
			setPrefsStr(PREFS_VERSION_ID, info.versionName);
			ret = true;
			Log.i(TAG, "Version change " + prevVersion + " => " + info.versionName);
		}
		return ret;
	}
	
	/**
	 * Copies each entry of the asset zip to outputPath plus the entry name. A file entry is
	 * written into its directory only if that directory already exists, for example from an
	 * earlier directory entry.
	 */
	private static Boolean unpackAssetsZip(String inputZipname, String outputPath)
	{
		Boolean ret = true;
		Log.d(TAG, "unpacking assets to '" + outputPath + "'");
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try
		{
			final int BUFF_SIZE = 4096; 
			int count;
			byte[] buffer = new byte[BUFF_SIZE];
			AssetManager am = sActivity.getAssets();
			InputStream is = am.open(inputZipname);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null)
			{
				String filename = ze.getName();
				if (ze.isDirectory())
				{
					File fmd = new File(outputPath + filename);
					fmd.mkdirs();
					continue;
				}
				fout = new FileOutputStream(outputPath + filename);
				// read returns -1 at the end of the current entry, not the whole archive, so each
				// file is copied separately.
				while ((count = zis.read(buffer)) != -1)
				{
					fout.write(buffer, 0, count);
				}
				fout.close();
				zis.closeEntry();
			}
			zis.close();
		}
		catch(IOException e)
		{
			Log.e(TAG, "failed to unzip '" + inputZipname + "' to '" + outputPath + "':" + e);
			ret = false;
		}
		finally
		{
			// Closing in finally covers streams left open when an IOException interrupts the loop.
			try { if (fout != null) fout.close(); } catch (IOException e) {}
			try { if (zis != null) zis.close(); } catch (IOException e) {}
		}
		return ret;
	}


	/**
	 * Pixel limit used when resizeImageFile is given -1: 1024, or 2048 on high-resolution
	 * displays.
	 */
	static int maxImgSize()
	{
		int ret = 1024;
		if (MainActivity.sIsHighResDisplay)
			ret = 2 * 1024;
		return ret;
	}

	// can return null
	public static Bitmap resizeImageFile(String photoPath, int maxHeight, int maxWidth)
	{
		Bitmap ret = null;
		if (maxHeight == -1)
			maxHeight = maxImgSize();
		if (maxWidth == -1)
			maxWidth = maxImgSize();
		if (maxHeight == 0)
			maxHeight = 285;
		if (maxWidth == 0)
			maxWidth = 213;
		File f = new File(photoPath);
		
		// Decode image size and type only
		BitmapFactory.Options o = new BitmapFactory.Options();
	    // The first pass reads only the image dimensions into outWidth and outHeight, without
	    // allocating pixels.
	    o.inJustDecodeBounds = true;

	    FileInputStream fis;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		BitmapFactory.decodeStream(fis, null, o);
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}

		// Find the correct scale value. It should be the power of 2.
	    int scale = 1;
		if (o.outHeight > maxHeight || o.outWidth > maxWidth)
		{
			int m = maxWidth;
			if (maxHeight > maxWidth)
				m = maxHeight;
	    	// Uses the larger of the two limits and rounds log base 1/2 of limit over the longest
	    	// side to a power of two. Example: limits 285 by 213 and a 2000-pixel side give
	    	// 285/2000 = 0.1425, log ratio 2.81, rounded to 3, so scale 8 and a 250-pixel side.
	    	scale = (int)Math.pow(2, (int) Math.round(Math.log(m / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		}
	    // Decode with inSampleSize (= scale)
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ret;
		}
		ret = BitmapFactory.decodeStream(fis, null, o2);
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}

	static int deleteShoppingList()
	{
		int ret = 0;
		MocLib moclib = new MocLib();
		ret = moclib.deleteShoppinglist();
		return ret;
	}

	static int saveShoppingList(String txt)
	{
		int ret = 0;
		MocLib moclib = new MocLib();
		ret = moclib.saveShoppinglist(txt);
		return ret;
	}

	static int updateShoppingList(String txt)
	{
		int ret = 0;
		MocLib moclib = new MocLib();
		ret = moclib.updateShoppinglist(txt);
		return ret;
	}

	static String getShoppingList()
	{
		String ret = "";
		MocLib moclib = new MocLib();
		ret = moclib.getShoppingList();
		return ret;
	}

	/**
	 * ret starts at 1, but is always replaced by the library's status.
	 */
	static int uploadRecipe(String id, String appDataDir)
	{
		int ret = 1;
		MocLib moclib = new MocLib();
		ret = moclib.uploadRecipe(id, appDataDir);
		return ret;
	}

	static String makeGetThumbURL(String id)
	{
		String ret = null;
		MocLib moclib = new MocLib();
		ret = moclib.makeGetThumbURL(id);
		return ret;
	}

	static String makeGetHTMLURL(String id)
	{
		String ret = null;
		MocLib moclib = new MocLib();
		ret = moclib.makeGetHTMLURL(id);
		return ret;
	}

	/*
	converts the ingredients from fromUnits to the current measurement units and scales them by factor
	(0.0 = no scaling); returns the original text if the conversion fails
	 */
	static String setIngredients(String ingredients, int fromUnits, double factor)
	{
		String ret = ingredients;
		if (fromUnits == 0)
			fromUnits = UNITS_METRIC;
		if (factor != 0.0 || fromUnits != sMeasurementUnits)
		{
			MocLib moclib = new MocLib();
			String s = moclib.setIngredients(ingredients, sMeasurementUnits, fromUnits, factor);
			if (s != null)
				ret = s;
		}
		return ret;
	}

	/**
	 * As a non-static inner class, each instance belongs to an enclosing Model instance. units 0
	 * means not yet set, which getRecipe and saveRecipe fill in.
	 */
	public class Recipe 
	{
		String id;
		String lang;
		String name;
		String ingredients;
		String instructions; 
		int cookingTimeSecs;
		int ovenTemp;
		int serves;
		String categories;
		int units;
		int isFavorite;
		// photos, etc.
		String photoFileName;
		String photoMediumSizeFileName;
		String logoFileName;
		String logoLink;
	}

	/**
	 * Lightweight list entry, sorted by searchRecipes and listRecipes.
	 */
	public class RecipeHdr implements Comparable<RecipeHdr> {
	    public String id;
	    public String name;
	    public String logoFileName;
	    public int locked;
	  
	    @Override
	    public int compareTo(RecipeHdr compareRecipeHdr) {
	        
	        //ascending order
	        String compareName = compareRecipeHdr.name;
	        // Both names must be non-null, since compareToIgnoreCase throws on null; "apple" sorts
	        // before "Banana".
	        return this.name.compareToIgnoreCase(compareName);
	    }
	}

} // class Model
