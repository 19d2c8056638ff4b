/*
 * Runs the cookbook's single screen: a ViewPager whose pages SectionsPagerAdapter builds from
 * ViewState as a table-of-contents page, recipe pages and a store page. Most state is static
 * (context, activity, pager, menu, focus and search targets) so that fragments and helper classes
 * can reach it, and onCreate fills it only for the first instance. Imports, edits, deletes,
 * favorites and searches do not rebuild pages directly: resetState or setSearchState records a
 * target in sFocusedId or sSearchWhat and posts to sReloadHandler, whose handler calls setUp to
 * reload ViewState and refresh the adapter. Menu items act on the page at the pager's current
 * position, and their enabled state is staged by prepareMenuRecipeItemsEnabled and applied in
 * onPrepareOptionsMenu. Dropbox login starts lazily on the first upload and is completed in
 * onResume, which stores the token pair in preferences.
 */
package com.miravan.myowncookbookfree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

//------------------------------------------------------------------------------------------------
public class MainActivity extends FragmentActivity
	implements RecipeEditView.RecipeEditViewListener,
			   RecipeEditFullscreenView.RecipeEditFullscreenViewListener {

	//	Runs on UI thread
	//------------------------------------------------------------------------------------------------
	public enum FBState {
	    RESET,
	    AUTHENTICATING,
	    GETTING_PERMISSIONS,
	    READY
	}

	/**
	 * Created once by setUp's initial pass and reused afterwards; later setUp calls only notify it
	 * that the data changed.
	 */
	static SectionsPagerAdapter sSectionsPagerAdapter;
	private static final String TAG = "MOCMain";
	/**
	 * Bundle key under which getItem stores the pager position for a RecipeSectionFragment, read
	 * back in its onCreateView.
	 */
	public static final String ARG_PAGE_POSITION = "page_position";
	/**
	 * Sentinel focus values kept apart from recipe ids: setUp jumps to the store page for
	 * STORE_PAGE_ID and treats TOC_PAGE_ID like no focus at all.
	 */
	private static final String STORE_PAGE_ID = "STORE";
	private static final String TOC_PAGE_ID = "TOC";

	/**
	 * Key and secret build the AppKeyPair in isDropboxAuthenticationDone; APP_FOLDER is the access
	 * type passed to every AndroidAuthSession created here.
	 */
	private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	private static final Session.AccessType DBACCESS_TYPE = Session.AccessType.APP_FOLDER;
	
	/**
	 * Null means no login has been started; non-null while sDBAuthenticated is false means a login
	 * is in progress and onResume will try to finish it.
	 */
	protected static DropboxAPI<AndroidAuthSession> sDBApi;
	/**
	 * One-shot target for the next setUp: null, TOC_PAGE_ID, STORE_PAGE_ID or a recipe id. setUp
	 * clears it after reading it.
	 */
	protected static String sFocusedId = null;
	/**
	 * Search text handed from setSearchState to the reload handler; setUp clears it after use.
	 */
	protected static String sSearchWhat = null;
	/**
	 * Both set once in onCreate; the pending intent broadcasts TimerView.ALARM_INTENT, which
	 * mAlarmReceiver listens for.
	 */
	protected static PendingIntent sPendingAlarmIntent = null;
	protected static AlarmManager sAlarmManager = null;
	/**
	 * Set only by the first instance's onCreate; a non-null sContext makes every later onCreate
	 * return early.
	 */
	protected static Context sContext = null;
	protected static MainActivity sMainActivity = null;
	/**
	 * Captured in onCreateOptionsMenu; setMenuRecipeItemsEnabled looks items up in it, so it must
	 * be set before that method runs.
	 */
	protected static Menu sMenu = null;
	protected static FragmentManager sFragmentManager;
	/**
	 * Stays false until the first setUp, which keeps menu updates from running before the pager
	 * and adapter exist.
	 */
	protected static Boolean sSetupDone = false;
	protected static Boolean sIsHighResDisplay = false;
	/**
	 * True between onSaveInstanceState and the next onStart or onCreate. While true the alarm
	 * receiver only plays the sound, because showing a DialogFragment after state has been saved
	 * throws IllegalStateException.
	 */
	static Boolean sIsInSavedState;
	/**
	 * Created on the first onStart, so it is bound to the UI thread's looper. Message 0 reloads
	 * toward sFocusedId, any other value runs a search with sSearchWhat.
	 */
	static Handler sReloadHandler = null;
	protected static FBState sFBState = FBState.RESET;
	
	private static final List<String> FB_PERMISSIONS = Arrays.asList("publish_actions",
																	 "manage_pages",
																	 "user_photos", 
																	 "publish_stream", 
																	 "read_stream");
	
	/**
	 * Preference keys for the stored Dropbox token key and secret.
	 */
	private final static String DROPBOX_KEY = "DPKey";
	private final static String DROPBOX_SECRET = "DPSecret";
	
	/**
	 * Set once a session holds a usable token, from a stored pair or after onResume finishes a
	 * login.
	 */
	protected static Boolean sDBAuthenticated = false;
	/**
	 * Menu state staged by prepareMenuRecipeItemsEnabled and applied later in
	 * onPrepareOptionsMenu.
	 */
	static Boolean sMenuRecipeItemsEnabled = false;
	static Boolean sInTocView = true;
	
	/**
	 * The caller supplies the rest of the sentence, so "be edited" gives "Sorry, this purchased
	 * recipe cannot be edited".
	 */
	static void showLockedError(String str)
	{
		Popups.showToast(sContext, "Sorry, this purchased recipe cannot " + str);
	}
	
	/**
	 * An empty key or secret marks "no token": isDropboxAuthenticationDone treats either one being
	 * empty as not logged in.
	 */
	static void storeDPKeys(String DPKey, String DPSecret)
	{
		Model.setPrefsStr(DROPBOX_KEY, DPKey);
		Model.setPrefsStr(DROPBOX_SECRET, DPSecret);
	}
	
	/**
	 * Clears the in-memory flag and session as well as the stored pair, so the next upload starts
	 * a completely fresh login.
	 */
	protected static void dropboxResetAuth()
	{
		sDBAuthenticated = false;		
		sDBApi = null;
		
		storeDPKeys("", "");
	}
	
	/**
	 * Returns true only when a session with a token is ready. Otherwise it starts or waits for a
	 * login and returns false, so the caller skips the upload and the user has to choose upload
	 * again once the login is done.
	 */
	private Boolean isDropboxAuthenticationDone()
	{
		Boolean doneFlag = false;
		
		if(sDBAuthenticated)
		{
			doneFlag = true;
		}
		else
		{
	        if(sDBApi == null)
	        {
	    		AppKeyPair appKeys = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);
	    		
	    		Boolean authenticated = false;
	    		
	        	AndroidAuthSession session = null;
	        	
	        	String DPKey = Model.getPrefsStr(DROPBOX_KEY);
	        	String DPSecret = Model.getPrefsStr(DROPBOX_SECRET);
	        	
	        	// A stored pair is reused without any user interaction; an empty key or secret, as
	        	// written by dropboxResetAuth, falls to the interactive path.
	        	if(DPKey.length() > 0 && DPSecret.length() > 0)
	        	{
	        		AccessTokenPair token = new AccessTokenPair(DPKey, DPSecret);
	        		session = new AndroidAuthSession(appKeys, DBACCESS_TYPE, token);
	        		authenticated = true;
	        	}
	        	else
	        	{
	        		session = new AndroidAuthSession(appKeys, DBACCESS_TYPE);	        		
	        	}
	        	
	        	// sDBApi is kept even when no token exists yet, which is how later calls and
	        	// onResume can tell that a login is in progress.
	        	sDBApi = new DropboxAPI<AndroidAuthSession>(session);
	        	
	        	if(authenticated)
	        	{
	        		sDBAuthenticated = true;	        		
		        	doneFlag = true;
	        	}
	        	else
	        	{
	        		// Opens the Dropbox login outside this activity; the result is collected in
	        		// onResume when the user comes back.
	        		sDBApi.getSession().startAuthentication(this);
		        	Popups.showToast(sContext, "First we have to login to Dropbox, wait...");
	        	}
	        }
	        else
	        {
	        	// A session exists but has no token yet, so a login was started and not finished;
	        	// nothing new is started.
	        	Popups.showToast(sContext, "Dropbox login is still going on, wait...");
	        }
		}
		
		return doneFlag;
	}
	
	 /**
	  * Completes the login begun in isDropboxAuthenticationDone. The check repeats on every resume
	  * until it succeeds, and any IllegalStateException wipes all credentials so the next upload
	  * retries from scratch.
	  */
	 @Override
	 protected void onResume() {
		 
	     super.onResume();
	     
	     if(!sDBAuthenticated)
	     {
		     if(sDBApi != null && sDBApi.getSession().authenticationSuccessful()) {
		          try {
		              // Required to complete auth, sets the access token on the session
		              sDBApi.getSession().finishAuthentication();
	
		              AccessTokenPair tokens = sDBApi.getSession().getAccessTokenPair();
	
		              // Persisting the pair lets a later process start reuse it through the
		              // stored-token branch, with no new login.
		              storeDPKeys(tokens.key, tokens.secret);
		              
		              sDBAuthenticated = true;
		              
		              Popups.showToastLong(sContext, "You can now upload recipes to Dropbox!");
		          } catch (IllegalStateException e) {
		               Log.e(TAG, "Error in Dropbox authentication", e);
		       		   dropboxResetAuth();		       		   
		       		   Popups.showError(this, "Could not login to Dropbox, invalid username/password?");
		          }
		     }
	     }
	 }
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Boolean handled = false;
		Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
	    
	    // MocStore gets the first chance at every result and returns true when it consumed it;
	    // only unclaimed results reach the superclass.
	    if( ! MocStore.handleActivityResult(requestCode, resultCode, intent) ) {
	    	// Handle other activity results
	    	if(!handled) {
	    		super.onActivityResult(requestCode, resultCode, intent);
	    	}	    	
	    }
	}
	
	/**
	 * Imports whatever the intent points at, choosing by URI scheme: "file" goes through a decoded
	 * path, "content" through an opened stream, and anything else is passed on as a remote URL. An
	 * intent without data does nothing.
	 */
	protected void handleIntent(Intent intent)
	{
		Log.d(TAG, "Got intent : " + intent);
		
		 Uri uri = intent.getData();
		 if (uri != null) {
			 Log.d(TAG, "Got uri: " + uri);
			 String host = uri.getHost();
			 if (host != null) {
				 Log.d(TAG, "Got uri host: " + host);
			 }
    		 // Reset the ID to init state
			 sFocusedId = null;
			 String scheme = uri.getScheme();
			 
			 if(scheme.equals("file")) {
	    		// assemble the file importer
	    		String givenFilePath = uri.getEncodedPath();
	    		String inputFilePath;
				try {
					// getEncodedPath keeps percent escapes, so "/sdcard/My%20Recipes.moc" becomes
					// "/sdcard/My Recipes.moc" here.
					inputFilePath = URLDecoder.decode(givenFilePath,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					inputFilePath = givenFilePath; // try original, will probably fail
				}
				// File.getPath normalizes separators, e.g. "/sdcard//a.moc" becomes
				// "/sdcard/a.moc".
				inputFilePath = new File(inputFilePath).getPath();
	    		Log.d(TAG, "Input file name: " + inputFilePath);
	    		MocImport.importFile(MainActivity.this, inputFilePath);

			 } else if(scheme.equals("content")) {
	        		// This is an attachment, import it from the content stream
	        		InputStream attachment = null;
					try {
						// A FileNotFoundException from the resolver leaves attachment null, which
						// the branch below handles.
						attachment = getContentResolver().openInputStream(uri);
					} catch (FileNotFoundException e) {
					}
	        		
					if (attachment != null) {
		    			MocImport.importStream(MainActivity.this, attachment);
					} else {
						// A stream that cannot be opened fails the import as a failed load does.
						MocImport.showImported(false);
						// With a null id no reload is requested, but the caller still gets
						// RESULT_OK and a secondary instance is still finished.
						importReady(MainActivity.this, null);
					}
			 } else { 
		    	 // not file, no content=> must b a url
		    	 String remoteUrl = uri.toString();
		    	 // The whole URI string, not only its path, is handed to the URL importer.
		    	 MocImport.importUrl(MainActivity.this, remoteUrl);
			 }
		 }
	}

	/**
	 * Runs when the activity already exists; getIntent() still returns the launch intent, so the
	 * new one is handled directly.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		handleIntent(intent);
		Log.d(TAG, "- onNewIntent done");
	}
	
	/**
	 * Clears the saved-state flag, creates the shared reload handler once per process and imports
	 * the launch intent, if it carries data.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

		sIsInSavedState = false;
		
		if(sReloadHandler == null)
		{
			sReloadHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					Log.d(TAG, "GOT RESET MESSAGE " + msg.what);
					// resetState sends 0 and setSearchState sends 1.
					if(msg.what == 0)
					{
						// Goes through sMainActivity rather than the enclosing instance, so a
						// reload always rebuilds the pager held by the statics, even when another
						// instance posted it.
						sMainActivity.setUp(false, null);
					}
					else
					{
						sMainActivity.setUp(false, sSearchWhat);
						sSearchWhat = null;
					}
				}
			};			
		}

		// Check import intent
		Intent intent = getIntent();
		// The launch intent is handled here, once: its data is cleared so a later start does not
		// import it again. Intents for a running instance arrive through onNewIntent.
		if ( intent != null ) {
			handleIntent(intent);
			intent.setData(null);
		}
		Log.d(TAG, "- onStart done");
	}
	
	/**
	 * Sets the five recipe-related items. In the TOC view edit, delete and e-mail are always off
	 * while Dropbox and file sharing are always on; elsewhere all five follow enabled. For example
	 * enabled=false, inTocView=false, as the store page sends, disables all five.
	 */
	void setMenuRecipeItemsEnabled(Boolean enabled, Boolean inTocView)
	{
        MenuItem mi = sMenu.findItem(R.id.action_edit);
        if(inTocView) {
        	mi.setEnabled(false);
        } else {
        	mi.setEnabled(enabled);
        }
        
        mi = sMenu.findItem(R.id.action_delete);
        if(inTocView) {
        	mi.setEnabled(false);
        } else {
        	mi.setEnabled(enabled);
        }

        mi = sMenu.findItem(R.id.action_share_email);
        if(inTocView) {
        	mi.setEnabled(false);
        } else {
        	mi.setEnabled(enabled);
        }

        mi = sMenu.findItem(R.id.action_share_dropbox);
        if(inTocView) {
        	mi.setEnabled(true);
        } else {
        	mi.setEnabled(enabled);
        }

        mi = sMenu.findItem(R.id.action_share_moc_file);
        if(inTocView) {
        	mi.setEnabled(true);
        } else {
        	mi.setEnabled(enabled);
        }
	}
	
	/**
	 * Runs after invalidateOptionsMenu and applies the staged flags; before the first setUp it
	 * leaves the menu as inflated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		if(sSetupDone) {
			setMenuRecipeItemsEnabled(sMenuRecipeItemsEnabled, sInTocView);
		}
		return true;
	}
	
	/**
	 * Stages flags and asks for a menu refresh. Calls that come before onCreate or the first
	 * setUp, such as early fragment visibility hints, are dropped.
	 */
	static void prepareMenuRecipeItemsEnabled(Boolean enabled, Boolean inTocView)
	{
		if(sContext != null && sSetupDone) {

			sMenuRecipeItemsEnabled = enabled;
			sInTocView = inTocView;
			sMainActivity.invalidateOptionsMenu();
		}
	}

	/**
	 * In a search result view Back returns to the TOC; otherwise it asks before exiting.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "- onBackPressed");
		
		if(ViewState.inSearchView()) {
			// Reset to toc
			MainActivity.resetState(null);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage("\nDo you want to exit My Own Cookbook app?\n")
			       .setCancelable(false)
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
			       })
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id){
                    	    dialog.cancel();                    	    
                    	    Log.d(TAG, "- Gonna die");
                    	    
                			// Saves the current page for the next launch: a null id is stored as
                			// STORE_PAGE_ID, an empty id (TOC) as "", and any other id as is.
                			int position = sViewPager.getCurrentItem();
                			String recipeId = ViewState.getIdAtPosition(position);
                			if(recipeId == null) {
                				Model.setPrefsStr(Model.PREFS_LAST_VIEWED_RECIPE_ID, MainActivity.STORE_PAGE_ID);
                			} else {
                				if(recipeId.length() > 0) {
                					Model.setPrefsStr(Model.PREFS_LAST_VIEWED_RECIPE_ID, recipeId);
                				} else {
                					Model.setPrefsStr(Model.PREFS_LAST_VIEWED_RECIPE_ID, "");
                				}
                			}
                			
                			// Killing the process also discards every static field, so the next
                			// launch runs onCreate's full setup again.
                			android.os.Process.killProcess(android.os.Process.myPid()); 
                			System.exit(0);
                       }
                    });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
		
	/**
	 * Reloads ViewState and moves the pager to the right page. A search wins over any focus;
	 * STORE_PAGE_ID reloads unfiltered and jumps to the store page; another recipe id reloads
	 * focused on it; null or TOC_PAGE_ID reloads with no focus. The initial pass also creates the
	 * adapter, so it needs the content view to be set already.
	 */
	void setUp(Boolean isInitialSetUp, String searchWhat)
	{
		Log.d(TAG, "setUp initial=" + (isInitialSetUp ? "yes" : "no") + " searchWhat='" + ((searchWhat == null) ? "<none>" : searchWhat) + "'");
		FragmentManager fm = sFragmentManager;
		// Set up the ViewPager with the sections adapter.

		Boolean storeRequest = false;
		String reloadFocusId = null;
			    
	    if(searchWhat == null && sFocusedId != null && ! sFocusedId.equals(MainActivity.TOC_PAGE_ID)) {
	    	if(sFocusedId.equals(MainActivity.STORE_PAGE_ID)) {
	    		storeRequest = true;	    		
	    	} else {
	    		reloadFocusId = sFocusedId;
	    	}
	    }
	    
	    int initialPosition;
	    
	    if(storeRequest) {
	    	ViewState.reload(null, null);
	    	initialPosition = ViewState.getStorePageNumber(); 
	    } else {
	    	// reload returns the pager position to show, either the focused recipe's or the
	    	// default when reloadFocusId is null.
	    	initialPosition = ViewState.reload(searchWhat, reloadFocusId); 
	    }

		// Both targets are one-shot, so they are cleared before the next message can arrive.
		sFocusedId = null;
		sSearchWhat = null;
		if(isInitialSetUp) {
		    sSectionsPagerAdapter = new SectionsPagerAdapter(fm);
		    sViewPager = (ViewPager) findViewById(R.id.pager);
		    sViewPager.setAdapter(sSectionsPagerAdapter);		    
		} else {
			// Together with getItemPosition returning POSITION_NONE, this recreates every page
			// fragment from the reloaded ViewState.
			sSectionsPagerAdapter.notifyDataSetChanged();
		}
		
		sSetupDone = true;
		
		// Sets the menu for the TOC first and switches to recipe mode below only if the landing
		// page holds a recipe.
		prepareMenuRecipeItemsEnabled(true, true);

		sViewPager.setCurrentItem(initialPosition, false);
		String recipeId = ViewState.getIdAtPosition(initialPosition);
		if(recipeId != null && recipeId.length() > 0) {
			prepareMenuRecipeItemsEnabled(true, false);
		}
	}
	
	
	/**
	 * Called when an import ends, with a null id on failure. The activity can be a second instance
	 * whose onCreate returned early; its resetState still reloads the main instance through the
	 * shared handler, and the second instance then finishes.
	 */
	protected static void importReady(MainActivity activity, String newId) {
		
		Log.d(TAG, "IMPORT READY id '" + ((newId == null) ? "<null>" : newId) + "'");
		  
		// Reset state to the imported recipe
		
		if(newId != null) {
			resetState(newId);
		}

        // Send the result back to the caller
        Intent resultIntent = new Intent();
        activity.setResult(Activity.RESULT_OK, resultIntent);
        
        if(activity != sMainActivity) {
        	Log.d(TAG, "Finish import activity");
    		if(newId != null) {
    			// onCreate reads this preference, so a later process start opens the imported
    			// recipe.
    			Model.setPrefsStr(Model.PREFS_LAST_VIEWED_RECIPE_ID, newId);
    		}
        	activity.finish();
        }
	}
		
	/**
	 * A null id maps to TOC_PAGE_ID, which setUp handles like no focus. This needs sReloadHandler,
	 * so onStart must already have run; posting defers the rebuild until the current click or
	 * dialog callback has returned.
	 */
	protected static void resetState(String newId) {
		
		Log.d(TAG, "REQUEST STATE RESET to id '" + ((newId == null) ? "<null>" : newId) + "'");
		
		if(newId != null) {
			sFocusedId = newId;
		} else {
			sFocusedId = MainActivity.TOC_PAGE_ID;
		}
		
		sReloadHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Clears any focus so that setUp takes the search path; the handler recognizes this case by
	 * message 1.
	 */
	protected static void setSearchState(String searchWhat) {
		Log.d(TAG, "REQUEST SEARCH STATE '" + searchWhat + "'");

		sFocusedId = null;
		sSearchWhat = searchWhat;
		
		sReloadHandler.sendEmptyMessage(1);
	}
	
	/**
	 * A second instance returned from onCreate before registering a receiver, so its
	 * mAlarmReceiver stays null and nothing is unregistered.
	 */
	@Override
	public void onDestroy(){
		Log.d(TAG, "ON APP DESTROY");
		super.onDestroy();
		MocStore.reset();
		if(mAlarmReceiver != null) {
			unregisterReceiver(mAlarmReceiver);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "ON SAVE INSTANCE STATE");
		// Read by the alarm receiver and cleared again in onStart and onCreate.
		sIsInSavedState = true;
	}
	
	/**
	 * The single store page's view and its ad are static so refreshStoreStates can update prices
	 * from outside the fragment.
	 */
	static View sAdView;
	static View sStoreView;
	/** Registered in onCreate by the instance that sets up the app, unregistered in onDestroy. */
	BroadcastReceiver mAlarmReceiver;
	
	/**
	 * The view returned by enableAds is the one later passed back to removeAdView.
	 */
	static View setupAdView(View inView) {
		return(MocAdView.enableAds(inView));
	}
	static void removeAdView(View fromView, View adView) {
		MocAdView.disableAds(fromView, adView);
	}
	
	
	/**
	 * Only the first instance in a process does the setup; later instances log and return before
	 * setContentView. The order matters: Model must be set up before setUp reloads ViewState, and
	 * the layout must exist before setUp looks up the pager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		sIsInSavedState = false;
		
		if(sContext != null) {
			if(this == sMainActivity) {
				Log.d(TAG, "onCreate - SAME activity already created!");
			} else {
				Log.d(TAG, "onCreate - DIFFERENT activity created!");
			}
			return;
		}
		
		sContext = this;
		sMainActivity = this;
		sFragmentManager = getSupportFragmentManager();
		
		int densityScreen = getResources().getDisplayMetrics().densityDpi;
		// Only HIGH and XHIGH set the flag; any other density value, lower or higher, leaves it
		// false.
		switch (densityScreen) {
		case DisplayMetrics.DENSITY_HIGH:
		case DisplayMetrics.DENSITY_XHIGH:
			sIsHighResDisplay = true;
			Log.i(TAG, "High-Res display detected");
			break;
		}
		
		// Lifts the StrictMode checks for this thread, so disk and network calls made on the UI
		// thread are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		
        // Get device id
        String deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

		Boolean success = Model.setup(sContext, this, deviceId); 
		// A failed model load is reported, but setup carries on regardless.
		if(!success) {
			Popups.showError(this, "Could not load recipes");
		}
		
		setContentView(R.layout.activity_main);
		
		// Set up alert message display

        mAlarmReceiver = new BroadcastReceiver() {    
            @Override
            public void onReceive(Context c, Intent i) {
                // After state has been saved a dialog cannot be shown, so only the alarm sound
                // plays.
                if(sIsInSavedState) {
                	TimerView tv = new TimerView();
                	tv.playOnlyAlarm();
                } else {
                	// -1 marks a fired alarm instead of a user request; see showTimerDialogue.
                	showTimerDialogue(-1);
                }
            }
        };
        
        registerReceiver(mAlarmReceiver, new IntentFilter(TimerView.ALARM_INTENT));
    	sPendingAlarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(TimerView.ALARM_INTENT), 0);
    	sAlarmManager = (AlarmManager) (this.getSystemService( Context.ALARM_SERVICE ));
    	
		// Restores the page saved by the exit dialog. Clearing the preference means a process that
		// ends any other way starts with an empty focus id, which setUp passes to ViewState.reload
		// as is.
		sFocusedId = Model.getPrefsStr(Model.PREFS_LAST_VIEWED_RECIPE_ID);
		if(sFocusedId != null) {
			Log.i(TAG,"onCreate - got last viewed ID '" + sFocusedId + "'");
		}
		// Clear it for the current session, will be set again if needed
		Model.setPrefsStr(Model.PREFS_LAST_VIEWED_RECIPE_ID, "");		
		
		setUp(true, null);
		
		// Init the recipe book store
		MocStore.init(this);
	}

	/**
	 * Static so that fragments and menu handlers can read the current position and move the pager.
	 */
	static ViewPager sViewPager;

	/**
	 * Table-of-contents page: a list filled from ViewState.getToc, a search box that drives
	 * setSearchState and resetState, and a button that jumps to the store page.
	 */
	public static class TocSectionFragment extends Fragment {

		ListView mTocListView;
		View mRootView;
		View mAdView;
		
		/**
		 * Guarded so that a repeated call or a missing ad does nothing.
		 */
		void removeAds() {
			if(mRootView != null && mAdView != null) {
				removeAdView(mRootView, mAdView);
				mAdView = null;
			}
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			removeAds();
			mRootView = null;
		}
		
		public TocSectionFragment() {
			Log.d(TAG, "NEW TOC");
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// setMenuRecipeItemsEnabled ignores enabled when inTocView is true, so showing and
			// hiding this page produce the same menu.
			prepareMenuRecipeItemsEnabled(isVisibleToUser, true);
		}

		/**
		 * Builds a new adapter from the current TOC every time, since clicks can change the list.
		 */
		final void setupTocList() {
        	ArrayList<String> list = ViewState.getToc();
        	StableArrayAdapter adapter = new StableArrayAdapter(sContext, R.layout.toclist, list);
        	mTocListView.setAdapter(adapter);
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.d(TAG, "NEW TOC VIEW");

			mRootView = inflater.inflate(R.layout.fragment_main_toc,
					container, false);

				// Store button jumps to the last page
				ImageButton storeButton = (ImageButton) mRootView.findViewById(R.id.storeButton);
				storeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The store page is the last page, at getPageCount() - 1.
						sViewPager.setCurrentItem(ViewState.getPageCount()-1, false);
					}
				});
				
		        mTocListView = (ListView) mRootView.findViewById(R.id.listViewTOC);		        
		       
	        	setupTocList();
	 
	        	final SearchView searchView = (SearchView) mRootView.findViewById(R.id.searchView);
	        	
	        	searchView.setOnQueryTextListener(new OnQueryTextListener(){

					@Override
					public boolean onQueryTextChange(String newText) {
						boolean passToSearchView = true;
						
						// Only a box cleared while a search is active resets to the TOC; other
						// text changes leave the search untouched.
						if(ViewState.inSearchView() && newText.length() == 0) {
							// Seems like text box is cleared, close search
							
							// Remove keyboard and reset search
						    InputMethodManager imm = (InputMethodManager)sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
						    MainActivity.resetState(null);
								
						    passToSearchView = false;
						}
						return passToSearchView;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						//Remove keyboard
					    InputMethodManager imm = (InputMethodManager)sContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

					    // The search runs through the shared reload handler, which rebuilds the
					    // pages from the filtered ViewState.
					    MainActivity.setSearchState(query);
				        return false;
					}
				});
	        	
	        	mTocListView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// The return value encodes three cases: negative means the TOC changed and
						// the pager jumps to page -n (e.g. -3 goes to 3), zero means the TOC
						// changed and the pager stays put, positive is a plain jump.
						int newPosition = ViewState.getNextPageNumberAfterTocClick(position);
						if (newPosition < 0) {
				        	setupTocList();
							// Refreshing the adapter before the jump makes the target page exist
							// in the changed page set.
							sSectionsPagerAdapter.notifyDataSetChanged();
							// Go to recipe view
							sViewPager.setCurrentItem(-newPosition, false);
						} else if (newPosition == 0) {
				        	setupTocList();
							sSectionsPagerAdapter.notifyDataSetChanged();
						} else {
							// View recipe
							sViewPager.setCurrentItem(newPosition, false);
						}
					}
				});
	        	
				mAdView = setupAdView(mRootView);
	        	
	        	return mRootView;
		}
	    
	    /**
	     * Reports each item's index in the constructor's list as its id. With duplicates the last
	     * index wins: ["Soup","Cake","Soup"] maps "Soup" to 2, so positions 0 and 2 share id 2.
	     */
	    private class StableArrayAdapter extends ArrayAdapter<String> {
	

	        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	

	        public StableArrayAdapter(Context context, int textViewResourceId,
	            List<String> objects) {
	          super(context, textViewResourceId, objects);
	          for (int i = 0; i < objects.size(); ++i) {
	            mIdMap.put(objects.get(i), i);
	          }
	        }
	

	        @Override
	        public long getItemId(int position) {
	          String item = getItem(position);
	          // Every item came from the constructor's list, so the map always has an entry for
	          // it.
	          return mIdMap.get(item);
	        }
	

	        @Override
	        public boolean hasStableIds() {
	          return true;
	        }
	

	    }
	}
	
	/**
	 * One recipe page. It keeps the original serves and ingredient text so that every rescale
	 * starts from the originals instead of from an already scaled result.
	 */
	public static class RecipeSectionFragment extends Fragment {
		public int mPageNumber;
		public int mRecipeCount;
		public Model.Recipe mRecipe;
		public View mRecipeView;
		public int mOrigServes;
		public String mOrigIngredients;
		View mAdView;

		void removeAds() {
			if(mRecipeView != null && mAdView != null) {
				removeAdView(mRecipeView, mAdView);
				mAdView = null;
			}
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			removeAds();
			mRecipeView = null;
		}

		public RecipeSectionFragment() {
			Log.d(TAG, "NEW RECIPE SECTION");
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			prepareMenuRecipeItemsEnabled(isVisibleToUser, false);
		}
		
		int mUsedUnits;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View retView = null;
			
			Log.d(TAG, "NEW RECIPE VIEW");
			
			// The recipe number is the pager position minus one, e.g. position 3 is recipe index 2
			// and is shown as page 3 of mRecipeCount; indexes outside 0..mRecipeCount-1 are
			// rejected below.
			int position = getArguments().getInt(ARG_PAGE_POSITION);
			String recipeId = ViewState.getIdAtPosition(position); 
			
			if(recipeId != null && recipeId.length() != 0) {
				mRecipeCount = ViewState.getRecipeCount();
				mPageNumber = position - 1;

				if(mPageNumber >= 0 && mPageNumber <mRecipeCount) {
					Log.d(TAG, "create RecipeSectionFragment with recipe page " + mPageNumber);

					mRecipe = Model.getRecipe(recipeId);
										
					mRecipeView = inflater.inflate(R.layout.fragment_main_recipe,
							container, false);

					if(mRecipe != null) {
						mOrigServes = mRecipe.serves;
						mOrigIngredients = mRecipe.ingredients;
						// The first display passes a factor of 0.0, while the serves buttons pass
						// current/original serves.
						mRecipe.ingredients = Model.setIngredients(mOrigIngredients, mRecipe.units, 0.0);
						
						RecipeView.showRecipe(mRecipeView, mRecipe, mPageNumber+1, mRecipeCount);						
						
						Button servesPlusButton = (Button) mRecipeView.findViewById(R.id.buttonServesPlusF);
						servesPlusButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
	
								// The guard keeps the ratio from dividing by zero; with 4 original
								// serves, one press gives 5 and a factor of 1.25.
								if(mOrigServes > 0) {
									mRecipe.serves ++;
									mRecipe.ingredients = Model.setIngredients(mOrigIngredients, mRecipe.units, ((double)mRecipe.serves/(double)mOrigServes) );
									RecipeView.showRecipe(mRecipeView, mRecipe, mPageNumber+1, mRecipeCount);
								}
							}
						});
						
						Button servesMinusButton = (Button) mRecipeView.findViewById(R.id.buttonServesMinusF);
						servesMinusButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
	
								// Serves stop at 0, where the factor becomes 0.0.
								if(mOrigServes > 0 && mRecipe.serves > 0) {
									mRecipe.serves --;
									mRecipe.ingredients = Model.setIngredients(mOrigIngredients, mRecipe.units, ((double)mRecipe.serves/(double)mOrigServes) );
									RecipeView.showRecipe(mRecipeView, mRecipe, mPageNumber+1, mRecipeCount);
								}
							}
						});
						
						Button translateButton = (Button) mRecipeView.findViewById(R.id.buttonTranslateF);
						translateButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// translateRecipe returns null on failure and a URL to open
								// otherwise.
								String url = Model.translateRecipe(mRecipe.lang, mRecipe.name, mRecipe.ingredients, mRecipe.instructions);
								if(url == null) {
	    							Popups.showError(sContext, "Could not translate recipe, network problem?");
								} else {
									Log.d(TAG, "Got translate URL : " + url);
									Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(openUrlIntent);
								}
							}
						});
						
						ImageButton fullScreenButton = (ImageButton) mRecipeView
								.findViewById(R.id.imageButtonFullScreenF);
						fullScreenButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showRecipeFullscreenDialogue(mRecipe.name, mRecipe.ingredients, mRecipe.instructions);
							}
						});
						
						ImageButton favoriteButton = (ImageButton) mRecipeView
								.findViewById(R.id.imageButtonFavoriteF);
						favoriteButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggles between 0 and 1. A successful save reloads the pager
								// with this recipe kept in focus.
								if(mRecipe.isFavorite == 0) {
									mRecipe.isFavorite = 1;
								} else {
									mRecipe.isFavorite = 0;
								}
								if(Model.setRecipeIsFavorite(mRecipe.id, mRecipe.isFavorite))
								{
	    							MainActivity.resetState(mRecipe.id);
								} else {
									Popups.showError(sContext, "Could not set favorite");
								}
							}
						});
							
						ImageButton cookingTimeButton = (ImageButton) mRecipeView
								.findViewById(R.id.imageButtonCookingTimeF);
						cookingTimeButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The recipe's cooking time seeds the timer dialog.
								sMainActivity.showTimerDialogue(mRecipe.cookingTimeSecs);
							}
						});
		
						ImageButton addToCartButton = (ImageButton) mRecipeView
								.findViewById(R.id.imageButtonAddToCartF);
						addToCartButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
	    						// updateShoppingList returns 0 on success; any other value counts
	    						// as failure.
	    						int ret = Model.updateShoppingList(mRecipe.ingredients);
	    						if(ret != 0) 
	        	    			{
	        	    				Popups.showError(sContext, "Could not save ingredients to shopping list");
	        	    			} else {
	        	    				Popups.showToast(sContext, "Ingredients added to shopping list");
	        	    			}
							}
						});
						
						if(mRecipe.logoLink != null) {
							final String link = mRecipe.logoLink;
							
							ImageButton logoButton = (ImageButton) mRecipeView
									.findViewById(R.id.imageButtonLogoF);
							logoButton.setOnClickListener(new OnClickListener() {
							@Override
								public void onClick(View v) {
									String url = link;
									if (!url.startsWith("https://") && !url.startsWith("http://")){
										url = "http://" + url;
									}
									Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(openUrlIntent);
								}
							});
						}
						
						if(mRecipe.photoFileName != null) {
							final String photoFileName = mRecipe.photoFileName;
							
							ImageButton photoButton = (ImageButton) mRecipeView
									.findViewById(R.id.imageButtonF);
							photoButton.setOnClickListener(new OnClickListener() {
							@Override
								public void onClick(View v) {
									showRecipeImageDialogue(photoFileName, mRecipe.name);
								}
							});
						}
					}
					
					// Ads go on odd recipe indexes except the first and last. With 6 recipes
					// (0..5), indexes 1 and 3 get ads and 5 does not, being last.
					if(mPageNumber != 0 && mPageNumber != mRecipeCount-1 && (mPageNumber%2 == 1)) {
						// Only one ad visible at at time, show on each 2nd page
						mAdView = setupAdView(mRecipeView);
					}

					retView = mRecipeView;
				} else {
					// Returning a null view leaves this page empty.
					Log.e(TAG, "Error in onCreateView(recipe), invalid page number "  + mPageNumber + " at position " + position + ", recipe count=" + mRecipeCount);
				}
			} else {
				Log.e(TAG, "Error in onCreateView(recipe), no recipe at position " + position);				
			}

			return(retView);
		}
	}
	
	/**
	 * Store page for three books. Its view is kept in the static sStoreView so refreshStoreStates
	 * can update it; removeAds runs in three lifecycle callbacks, and because it nulls sAdView
	 * only the first call has any effect.
	 */
	public static class StoreSectionFragment extends Fragment {

		static void removeAds() {
			if(sStoreView != null && sAdView!= null) {
				removeAdView(sStoreView, sAdView);
				sAdView = null;
			}
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			removeAds();
			sStoreView = null;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			removeAds();
			sStoreView = null;
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
			removeAds();
			sStoreView = null;
		}
		
		public StoreSectionFragment() {
			Log.d(TAG, "NEW STORE");
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// Ignores visibility: the store page always disables all five recipe items.
			prepareMenuRecipeItemsEnabled(false, false);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Log.d(TAG, "NEW STORE VIEW");
			
			sStoreView = inflater.inflate(R.layout.fragment_main_store,
					container, false);
			
			setupButtonsAndPrices(sStoreView);
			
			Button buyBook1Button = (Button) sStoreView.findViewById(R.id.buttonBuyBook1);
			buyBook1Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Buttons 1 to 3 map to book indexes 0 to 2 in MocStore.
					MocStore.buy(0);
				}});			
			Button buyBook2Button = (Button) sStoreView.findViewById(R.id.buttonBuyBook2);
			buyBook2Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MocStore.buy(1);
				}});

			Button buyBook3Button = (Button) sStoreView.findViewById(R.id.buttonBuyBook3);
			buyBook3Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MocStore.buy(2);
				}});

			Button loadBook1Button = (Button) sStoreView.findViewById(R.id.buttonLoadBook1);
			loadBook1Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MocStore.load(0);
				}});			
			Button loadBook2Button = (Button) sStoreView.findViewById(R.id.buttonLoadBook2);
			loadBook2Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MocStore.load(1);
				}});

			Button loadBook3Button = (Button) sStoreView.findViewById(R.id.buttonLoadBook3);
			loadBook3Button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MocStore.load(2);
				}});
			
			// The coming-soon image and button open the same store listing.
			ImageButton comingSoonImageButton = (ImageButton) sStoreView.findViewById(R.id.imgRecipesComingSoon);	
			comingSoonImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "https://play.google.com/store/apps/details?id=com.miravan.myowncoobook";
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);
				}});
			
			Button buyComingSoonButton = (Button) sStoreView.findViewById(R.id.buttonBuyRecipesComingSoon);
			buyComingSoonButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "https://play.google.com/store/apps/details?id=com.miravan.myowncoobook";
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);
				}});

			ImageButton book1ImageButton = (ImageButton) sStoreView.findViewById(R.id.imgBook1);	
			book1ImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://www.recipe-books.example/Books/Book1.html";
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);
				}});

			ImageButton book2ImageButton = (ImageButton) sStoreView.findViewById(R.id.imgBook2);	
			book2ImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://www.recipe-books.example/Books/Book2.html";
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);
				}});
			
			ImageButton book3ImageButton = (ImageButton) sStoreView.findViewById(R.id.imgBook3);	
			book3ImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://www.recipe-books.example/Books/Book3.html";
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(openUrlIntent);
				}});
			
			sAdView = setupAdView(sStoreView);
			
			return(sStoreView);
		}
	}
	
	/**
	 * For each book index 0 to 2: purchased means Buy is grey and disabled, Load is blue and
	 * enabled, and the label reads "Purchased"; not purchased means the reverse, with the label
	 * showing MocStore's price.
	 */
	static void setupButtonsAndPrices(View v) {
		
		int cBlue = sContext.getResources().getColor(R.color.moc_blue);
		int cGray = sContext.getResources().getColor(R.color.moc_bg_gray);

		Button b = (Button) v.findViewById(R.id.buttonBuyBook1); 
		if(MocStore.isPurchased(0)) {
    		b.setEnabled(false);
    		b.setBackgroundColor(cGray);
		} else {
    		b.setEnabled(true);		    
    		b.setBackgroundColor(cBlue);
		}
		b = (Button) v.findViewById(R.id.buttonLoadBook1); 
		if(! MocStore.isPurchased(0)) {
    		b.setEnabled(false);
    		b.setBackgroundColor(cGray);
		} else {
    		b.setEnabled(true);		    
    		b.setBackgroundColor(cBlue);
		}
	    TextView tv = (TextView) v.findViewById(R.id.priceBook1);
	    if(MocStore.isPurchased(0)) {
			tv.setText("Purchased");	    	
	    } else {
			tv.setText(MocStore.getPrice(0));
		}

	    
	    b = (Button) v.findViewById(R.id.buttonBuyBook2); 
		if(MocStore.isPurchased(1)) {
    		b.setEnabled(false);
    		b.setBackgroundColor(cGray);
		} else {
    		b.setEnabled(true);		    
    		b.setBackgroundColor(cBlue);
		}
		b = (Button) v.findViewById(R.id.buttonLoadBook2); 
		if(! MocStore.isPurchased(1)) {
    		b.setEnabled(false);
    		b.setBackgroundColor(cGray);
		} else {
    		b.setEnabled(true);		    
    		b.setBackgroundColor(cBlue);
		}
	    tv = (TextView) v.findViewById(R.id.priceBook2);
	    if(MocStore.isPurchased(1)) {
			tv.setText("Purchased");	    	
	    } else {
			tv.setText(MocStore.getPrice(1));
		}

	    
	    b = (Button) v.findViewById(R.id.buttonBuyBook3); 
		if(MocStore.isPurchased(2)) {
    		b.setEnabled(false);
    		b.setBackgroundColor(cGray);
		} else {
    		b.setEnabled(true);		    
    		b.setBackgroundColor(cBlue);
		}
		b = (Button) v.findViewById(R.id.buttonLoadBook3); 
		if(! MocStore.isPurchased(2)) {
    		b.setEnabled(false);
    		b.setBackgroundColor(cGray);
		} else {
    		b.setEnabled(true);		    
    		b.setBackgroundColor(cBlue);
		}
	    tv = (TextView) v.findViewById(R.id.priceBook3);
	    if(MocStore.isPurchased(2)) {
			tv.setText("Purchased");	    	
	    } else {
			tv.setText(MocStore.getPrice(2));
		}
	}
	
	/**
	 * Does nothing while the store page's view does not exist; setupButtonsAndPrices runs again
	 * when that view is created.
	 */
	protected static void refreshStoreStates() {
		if(sStoreView != null) {
			// Refresh purchased states and prices
		    setupButtonsAndPrices(sStoreView);
		}
	}

	
	@Override
	public void onRecipeEditSave(DialogFragment dialog, String savedId) {
		dialog.dismiss();
		// An empty id means nothing was saved, so no reload is requested.
		if(savedId.length() > 0) {
			resetState(savedId);
		}
	}
	
	@Override
	public void onRecipeEditCancel(DialogFragment dialog) {
		dialog.dismiss();
	}
	/**
	 * Set by showRecipeEditDialogue; onRecipeTextEditDone writes into it, so that dialog must have
	 * been opened from this instance first.
	 */
	RecipeEditView mRev;
	
	@Override
	public void onRecipeTextEditDone(DialogFragment dialog, String text, Boolean wereInstructions) {
		mRev.updateRecipeData(text, wereInstructions);
		dialog.dismiss();
	}
	
	public void showSettingsDialogue(String currentRecipeId) {
	    // Create an instance of the settings view
		FragmentManager fragmentManager = getSupportFragmentManager();
		SettingsView tv = new SettingsView();
		tv.setCurrentRecipeId(currentRecipeId);
		tv.show(fragmentManager, "settingsView");
	}
	
	/**
	 * -1 comes from the alarm receiver, 0 from the menu and a positive count from a recipe. -1
	 * with a visible timer view only plays the alarm; otherwise a timer view that is not visible
	 * is opened with the given seconds, and a visible one with any other value is left alone.
	 */
	public void showTimerDialogue(int initWithSecs) {
	    // Create an instance of the timer view
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		TimerView tv = new TimerView();
		if(initWithSecs == -1 && tv.viewVisible()) {
			tv.playAlarm();			
		} else if (! tv.viewVisible() ){
			tv.setTimerSecs(initWithSecs);
			tv.show(fragmentManager, "timerView");
		}
	}
	
	public void showShoppinglistDialogue() {
	    // Create an instance of the shopping list view
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		ShoppinglistView slv = new ShoppinglistView();
		slv.show(fragmentManager, "shoppinglistView");
	}

	public void showRecipeEditDialogue(String id) {
	    // Create an instance of the edit view
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// An empty id asks the edit view for a new recipe, as action_add does.
		mRev = new RecipeEditView();
		mRev.setRecipeId(id);
	    mRev.show(fragmentManager, "recipeEditView");
	}
	
	/**
	 * Static and using sFragmentManager, so fragments can call it without an activity reference.
	 */
	static void showRecipeFullscreenDialogue(String name, String ingredients, String instructions) {
	    // Create an instance of the fullscreen view
		RecipeFullscreenView rfv = new RecipeFullscreenView();
		rfv.setRecipeData(name, ingredients, instructions);
	    rfv.show(sFragmentManager, "recipeFullscreenView");
	}		
	
	static void showRecipeImageDialogue(String imagePath, String name) {
	    // Create an instance of the image view
		RecipeImageView riv = new RecipeImageView();
		riv.setImage(imagePath, name);
	    riv.show(sFragmentManager, "recipeImageView");
	}
	
	/**
	 * A null id or name at the position uploads nothing; an empty id uses DPFile's no-argument
	 * upload, and any other id uploads that recipe by id and name.
	 */
	void uploadMocFileToDropbox(int position)
	{
		String recipeId = ViewState.getIdAtPosition(position);
	    if (recipeId != null) {
	    	String name = ViewState.getNameAtPosition(position);
	    	if(name != null) {
	    		if(recipeId.length() == 0) { // TOC page
	    			DPFile.upload();
	    		} else {
	    			DPFile.upload(recipeId, name);
	    		}
	    	}
	    }
	}
	
	/**
	 * Same selection as the Dropbox upload, but written to a file through MocFile.
	 */
	void saveMocFile(int position)
	{
		String recipeId = ViewState.getIdAtPosition(position);
	    if (recipeId != null) {
	    	String name = ViewState.getNameAtPosition(position);
	    	if(name != null) {
	    		if(recipeId.length() == 0) { // TOC page
	    			MocFile.save();
	    		} else {
	    			MocFile.save(recipeId, name);
	    		}
	    	}
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
		int position = sViewPager.getCurrentItem();
		final String recipeId = ViewState.getIdAtPosition(position);
		
	    switch (item.getItemId()) {
	        case R.id.action_toc:
    			resetState(null);
	        	return false;
	        	
	        case R.id.action_add:
	        	showRecipeEditDialogue("");
	        	break;
	
	        case R.id.action_cart:
	        	showShoppinglistDialogue();
	        	break;
	        	
	        case R.id.action_share_email:
				if(recipeId != null) {
	    			if(recipeId.length() != 0) {
	    				// Locked recipes are refused by e-mail, Dropbox, file save and edit, each
	    				// with its own error phrase.
	    				if(! ViewState.lockedIdAtPosition(position)) {
		    		    	Mail.send(recipeId);
	    				} else {
	    					showLockedError("be sent with e-mail");	    					
	    				}
	    			}
	    		}
	        	break;	   
	        	
	        case R.id.action_share_dropbox:
				if(ViewState.lockedIdAtPosition(position)) {
					showLockedError("be uploaded to Dropbox");	    					
				} else {
					// Uploads only if a session is ready; otherwise a login starts and the user
					// repeats the action afterwards.
					if(isDropboxAuthenticationDone()) {
						uploadMocFileToDropbox(position);
					}
				}
	        	break;	        

	        case R.id.action_share_moc_file:
				if(ViewState.lockedIdAtPosition(position)) {
					showLockedError("be saved to file");	    					
				} else {
		    		saveMocFile(position);
				}
	        	break;	        

	        case R.id.action_timer:
	        	showTimerDialogue(0);
	        	break;
	        	
	        case R.id.action_edit:
	        	if(recipeId != null && recipeId.length() != 0) {
    				if(ViewState.lockedIdAtPosition(position)) {
    					showLockedError("be edited");
    				} else {
    					showRecipeEditDialogue(recipeId);
    				}
	        	}
	        	break;
	        	
	        case R.id.action_delete:
	        	if(recipeId != null && recipeId.length() != 0) {
	            	String name = ViewState.getNameAtPosition(position);
	            	if(name != null) {
		  		    	// Ask confirmation, show yes/no question
		  				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		  				builder.setMessage("\n" + "Delete recipe " + name + "?" + "\n")
		  				       .setCancelable(false)
		  				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		  	                       public void onClick(DialogInterface dialog, int id) {
		  	                    	    dialog.cancel();
		  	
		  	                    	    // The reload is requested only if the delete succeeded;
		  	                    	    // the deleted id is passed as the focus target.
		  	                    	    if(Model.deleteRecipe(recipeId)) {
		  	                    	    	resetState(recipeId);
		  	                    	    }
		  	                       }
		  	                    })
		  				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		  								public void onClick(DialogInterface dialog, int id) {
		  									dialog.cancel();
		  								}
		  				       });
		  				AlertDialog alert = builder.create();
		  				alert.show();
	            	}
	        	}
	        	break;
	        	
	        case R.id.action_settings:
	        	showSettingsDialogue(recipeId);
	        	break;
	
        default:
            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so that setMenuRecipeItemsEnabled can find items outside the menu callbacks.
        sMenu = menu;
        return true;
    }
	
	/**
     * A {@link android.support.v4.app.FragmentStatePagerAdapter} that returns a fragment
     * representing an object in the collection.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            
            if(ViewState.isTocPage(position)) {
                fragment = new TocSectionFragment();
            } else if (ViewState.isStorePage(position)) {
            	fragment = new StoreSectionFragment();
            } else {
                Bundle args = new Bundle();
                args.putInt(MainActivity.ARG_PAGE_POSITION, position);
            	fragment = new RecipeSectionFragment();
                fragment.setArguments(args);
            }

            return fragment;
        }
        
        @Override
        public int getItemPosition(Object object){
            // Tells the pager that no old fragment keeps its place, so each notifyDataSetChanged
            // recreates all pages.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // The page count and titles come straight from ViewState, so they change only when
            // setUp reloads it.
            return(ViewState.getPageCount());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return(ViewState.getPageTitle(position));
         }
    }
}
