package com.miravan.myowncookbookfree;

/**
 * JNI bindings to the native MOClib library, which is loaded once when this class is first
 * initialised.
 */
public class MocLib {
    static {
        // If the library can't be loaded, this throws UnsatisfiedLinkError, and the first use of
        // MocLib fails.
        System.loadLibrary("MOClib");
    }
    public native int initDb(String path, String dbName, int options);
    public native Model.RecipeHdr[] listRecipes(String category);
    public native Model.RecipeHdr[] searchRecipes(String url);
    public native Model.Recipe getRecipe(String id);
    public native String setIngredients(String id, int section, int ingredientNumber, double diff_amount);
    public native int book2Moczip(String filepath);
    public native String getMediumPhotoPathname(String photoId);
    public native String[] listCategories();
    public native String saveRecipe(Model.Recipe r, int options);
    public native int deleteRecipe(String id);
    public native String getShoppingList();
    public native int saveShoppinglist(String sl);
    public native int deleteShoppinglist();
    public native int updateShoppinglist(String sl);
    public native String makeGetThumbURL(String id);
    public native String makeGetHTMLURL(String id);
    public native int setAsFavorite(String id, int yes);
    public native String unzipAndLoadMoczip(String filepath, String recipeName, String what);
    public native int recipe2Moczip(String id, String zip_filename);
    public native int recipe2HTML(int for_email, String id, int dpx, String filename);
    public native int uploadRecipe(String id, String recipe_upname);
    public native String uploadTranslationText(String text_name);
}
