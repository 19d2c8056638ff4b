/*
 * Holds, in static fields, the recipe lists and open or closed states behind a pager: page 0 is a
 * table of contents, pages 1 to n are the recipes of the current list, and the page after them is
 * the store. reload fetches all lists from Model in one pass, either search results or the all,
 * favorites and per-category lists. The other methods read that state, and TOC clicks toggle
 * headers or change the current list. The current list is picked by the main state and
 * sMainListMode: "" for all recipes, Model.LIST_MODE_FAVS for favorites, or a category name. A
 * closed list counts as zero recipes, so its pages collapse to the TOC and the store.
 */
package com.miravan.myowncookbookfree;

import com.miravan.myowncookbookfree.Model.RecipeHdr;

import java.util.ArrayList;

// This class makes sure Model is only called once when needed and then sustain the
//  state of the app and get other classes the state of the app as they navigate the UI.
public class ViewState
{
	private static final String TAG = "MOCViewState";
	
	/**
	 * Padding put around page titles and in front of recipe rows of the TOC.
	 */
	private static final String sIndent = "       ";

	
	/**
	 * Marks a TOC header as opened (down arrow) or closed (right arrow).
	 */
	private static final String sOpenedHeaderPrefix = ("\u25BC" + " ");
	private static final String sClosedHeaderPrefix = ("\u25B6" + " ");
    private static final String sTocHdr = (sIndent + "Table of Contents" + sIndent);
    private static final String sStoreHdr = (sIndent + "Store" + sIndent);
    private static final String sSearchHdr = (sIndent + "Search Results" + sIndent);

    private enum MainState
    {
        LIST,
        SEARCHRESULTS
    }

    private static RecipeHdr[] sRecipeHdrs;
    private static Boolean sIsAllOpened;                                       // default to opened
    private static RecipeHdr[] sFavoriteRecipeHdrs;
    private static Boolean sIsFavoritesOpened;                                 // default to closed
    private static String[] sCategoryNames;
    private static RecipeHdr[][] sCategoryRecipeHdrs;
	private static Boolean[] sIsCategoryOpened;                                // default to closed
	/**
	 * LIST shows favorites, categories and ALL; SEARCHRESULTS shows a single search list held in
	 * sRecipeHdrs.
	 */
	private static MainState sMainState = MainState.LIST;
	/**
	 * "" means ALL, Model.LIST_MODE_FAVS means favorites, and any other value is a category name
	 * matched against sCategoryNames.
	 */
	private static String sMainListMode = "";
	
	/**
	 * Restores the defaults: ALL opened, favorites closed, no categories, list mode ALL.
	 */
	private static void resetData()
	{
		sRecipeHdrs = null;
		sIsAllOpened = true;
		
		sFavoriteRecipeHdrs = null;
		sIsFavoritesOpened = false;
		sCategoryNames = null;
		sCategoryRecipeHdrs = null;
		sIsCategoryOpened = null;
		
		sMainState = MainState.LIST;
		sMainListMode = "";
	}

    static Boolean inSearchView()
    {
        if (sMainState == MainState.SEARCHRESULTS)
            return true;
        return false;
    }
    
    // Returns the recipehdrs in the state we are currently in toc.
    private static RecipeHdr[] getRecipeHdrsInCurrentState()
    {
    	if (inSearchView())
    		return sRecipeHdrs;
	    // Compared by reference; this matches because sMainListMode is assigned the Model constant
	    // itself.
	    if (sMainListMode == Model.LIST_MODE_FAVS)
	    	return sFavoriteRecipeHdrs;
	    
	    if (!sMainListMode.equals(""))
    	{
    		for (int i = 0; i < sCategoryNames.length; i++)
    		{
    			if (sCategoryNames[i].equals(sMainListMode))
    				return sCategoryRecipeHdrs[i];
    		}
    	}
    	// A category name that matches no category falls back to ALL.
    	return sRecipeHdrs;
    }

    private static Boolean recipesOpenedInCurrentState()
    {
    	if (inSearchView())
    		return sIsAllOpened;
	    if (sMainListMode == Model.LIST_MODE_FAVS)
	    	return sIsFavoritesOpened;
	    
	    if (!sMainListMode.equals(""))
    	{
    		for (int i = 0; i < sCategoryNames.length; i++)
    		{
    			if (sCategoryNames[i].equals(sMainListMode))
    				return sIsCategoryOpened[i];
    		}
    	}
    	return sIsAllOpened;
    }
    
    /**
     * A closed list counts as zero recipes, which removes its recipe pages from the pager.
     */
    private static int recipesInCurrentState()
    {
    	Boolean opened = recipesOpenedInCurrentState();
    	
    	if (opened)
    	{
    		RecipeHdr[] hdrs = getRecipeHdrsInCurrentState();
    		
    		return (hdrs != null ? hdrs.length : 0);
    	}
    	return 0;
    }
    
    
    static String getIdAtPosition(int position)
    {
    	// Page 0 is the TOC and gives ""; a page past the current count is the store and gives
    	// null. Example: with three opened recipes, page 2 gives hdrs[1].id and page 4 gives null.
    	if (position == 0)
    		return "";
    	
    	RecipeHdr[] hdrs = getRecipeHdrsInCurrentState();
    	if (hdrs == null)
    		return null;

    	position -= 1;
    	
    	int cnt = recipesInCurrentState();
    	if (position >= cnt)
    		return null;
    	return hdrs[position].id;
    }
	
    static String getNameAtPosition(int position)
    {
    	if (position == 0)
    		return "";
    	
    	RecipeHdr[] hdrs = getRecipeHdrsInCurrentState();
    	if (hdrs == null)
    		return null;

    	position -= 1;
    	
    	int cnt = recipesInCurrentState();
    	if (position >= cnt)
    		return null;
    	return hdrs[position].name;
    }
    
    static Boolean lockedIdAtPosition(int position)
    {
    	// The TOC, the store and a missing list all report unlocked.
    	if (position == 0)
    		return false;
    	
    	RecipeHdr[] hdrs = getRecipeHdrsInCurrentState();
    	if (hdrs == null)
    		return false;
    	
    	position -= 1;
    	
    	int cnt = recipesInCurrentState();
    	if (position >= cnt)
    		return false;
    	return (hdrs[position].locked != 0);
    }
    
    // We have to return the new page number where to place the pager.
    static int reload(String searchWhat, String focusedId)
    {
    	int initialPageNumber = 0;
    	
    	// Search results drop the focus. The focused recipe's page is looked up in the reloaded
    	// list. Where it is no longer there (a deleted recipe), the page it had in the list shown
    	// before the reset stays, so the recipe that followed it is shown.
    	if (searchWhat != null || focusedId == null)
    		focusedId = null;
    	else
    		initialPageNumber = recipePagePosition(focusedId);
    	
    	// The old lists, mode and open states are dropped; afterwards favorites and categories are
    	// closed and ALL is the current list.
    	resetData();
    	
    	if (searchWhat != null)
    	{
    		sMainState = MainState.SEARCHRESULTS;
        	
    		// Search results go into sRecipeHdrs, the same field that holds ALL in list mode.
    		sRecipeHdrs = Model.searchRecipes(searchWhat);
    	}
    	else
    	{
    		sMainState = MainState.LIST;
    		
    		sRecipeHdrs = Model.listRecipes("");
    		
    		sFavoriteRecipeHdrs = Model.listRecipes(Model.LIST_MODE_FAVS);
    		
    		sCategoryNames = Model.listCategories();
    		if (sCategoryNames != null)
    		{
    			int categoryCount = sCategoryNames.length;

    			sIsCategoryOpened = new Boolean[categoryCount];
    			sCategoryRecipeHdrs = new RecipeHdr[categoryCount][];
    			for (int i = 0; i < categoryCount; i++)
    			{
    				sCategoryRecipeHdrs[i] = Model.listRecipes(sCategoryNames[i]);
    				sIsCategoryOpened[i] = false;
    			}
    		}
    		
        	if (focusedId != null)
        	{
        		int reloadedPageNumber = recipePagePosition(focusedId);
        		if (reloadedPageNumber != 0)
        			initialPageNumber = reloadedPageNumber;
        	}
    	}
    	
    	// A page past the end is clamped to the store page: a saved page 5 with three recipes
    	// becomes 4.
    	if (initialPageNumber > 0)
    	{
			int recipeCount = recipesInCurrentState();
    		if (initialPageNumber > recipeCount)
    			initialPageNumber = recipeCount + 1;
    	}
    	return initialPageNumber;
    }
    
    static Boolean inSearchMode()
    {
    	return (sMainState == MainState.SEARCHRESULTS);
    }
    
    // Returns the new page to go to, and also modifies the toc state.
    static int getNextPageNumberAfterTocClick(int tocPosition)
    {
    	int newPage = 0;

    	// Row 0 is the results header and toggles it; with the list closed any other row returns
    	// page 1, and with it open row r of a recipe returns page r.
    	if (sMainState == MainState.SEARCHRESULTS)
    	{
    		if (tocPosition == 0)
    		{
    			sIsAllOpened = !sIsAllOpened;
    		}
    		else if (!sIsAllOpened)
    		{
    			newPage = 1;
    		}
    		else
    		{
    			int recipeIx = tocPosition - 1;
    			int cnt = (sRecipeHdrs != null ? sRecipeHdrs.length : 0);

    			if (recipeIx < cnt)
    				newPage = recipeIx + 1;
    			else
    				newPage = cnt + 1 + 1;
    		}
    	}
    	else
    	{
    		// Rows here must follow getToc's order: the favorites header and rows, each category
    		// header and rows, the ALL header and rows, then STORE. The row is reduced past each group
    		// in turn.
    		if (tocPosition == 0)
    		{
    			sIsFavoritesOpened = !sIsFavoritesOpened;
    			sMainListMode = "";
    		}
    		else
    		{
    			// Example: favorites opened with 2 recipes and one opened category with 3 give
    			// rows 0 favorites header, 1-2 favorites, 3 category header, 4-6 its recipes, 7
    			// ALL. Clicking row 5 gives row 4, then 2 after the favorites and 1 after the
    			// header, so that category becomes current and -2 is returned.
    			int row = tocPosition - 1;
    			int cnt = 0;
    			
    			if (sFavoriteRecipeHdrs != null && sIsFavoritesOpened)
    			{
    				cnt = sFavoriteRecipeHdrs.length;
    				if (row < cnt)
    				{
    					// A negative page means the click also switched the current list; a click
    					// in the list already current gets a positive page.
    					if (sMainListMode != Model.LIST_MODE_FAVS)
    					{
    						sMainListMode = Model.LIST_MODE_FAVS;
    						return -(row + 1);
    					}
    					return row + 1;
    				}
    			}
    			// cnt stays 0 for closed favorites, which then take no rows.
    			row -= cnt;
    			
    			if (sCategoryNames != null && sCategoryNames.length > 0)
    			{
    				for (int i = 0; i < sCategoryNames.length; i++)
    				{
    					if (row == 0)
    					{
    						sIsCategoryOpened[i] = !sIsCategoryOpened[i];
    						sMainListMode = "";
    						return newPage;
    					}
    					row -= 1;
    					if (sIsCategoryOpened[i])
    					{
    						// skip past the listed recipes of an opened category
    						int catCnt = (sCategoryRecipeHdrs[i] != null ? sCategoryRecipeHdrs[i].length : 0);
    						if (row < catCnt)
    						{
    							sMainListMode = sCategoryNames[i];
    							return -(row + 1);
    						}
    						row -= catCnt;
    					}
    				}
    			}

    			// Row 0 at this point is the ALL header.
    			if (row == 0)
    			{
    				sIsAllOpened = !sIsAllOpened;
    				sMainListMode = "";
    				return newPage;
    			}
    			else if (!sIsAllOpened)
    			{
    				// The STORE row. A shown favorites or category list goes back to ALL, whose
    				// closed list puts the store on page 1.
    				if (!"".equals(sMainListMode))
    				{
    					sMainListMode = "";
    					return -row;
    				}
    				return row;
    			}
    			
    			cnt = (sRecipeHdrs != null ? sRecipeHdrs.length : 0);

    			// Rows 1..cnt are the recipes of ALL and equal their page numbers.
    			if (row <= cnt)
    			{
    				newPage = row;
    				if (!"".equals(sMainListMode))
    				{
    					sMainListMode = "";
    					newPage = -row;
    				}
    			}
    			else
    			{
    				// Rows past the ALL recipes are the STORE row; the value is negated when the
    				// current list switches back to ALL.
    				if (!"".equals(sMainListMode))
    				{
    					sMainListMode = "";
        				newPage = -(recipesInCurrentState() + 1 + 1);
    				}
    				else
    					newPage = recipesInCurrentState() + 1 + 1;
    			}
    		}
    	}
    	return newPage;
    }
    
    static String nameToHeader(String name)
    {
    	return (sIndent + name + sIndent);
    }
    
    // Get the title of the page at the given position.
    static String getPageTitle(int position)
    {
    	// With the results closed, or past their end, every page after the first is titled as the
    	// store.
    	if (sMainState == MainState.SEARCHRESULTS)
    	{
    		if (position == 0)
    			return sSearchHdr;
    		if (!sIsAllOpened || (position > recipesInCurrentState()))
    			return sStoreHdr;
            String s = sRecipeHdrs[position - 1].name;
            return nameToHeader(s);
    	}
    	
		if (position == 0)
			return sTocHdr;
		
		position -= 1;
		int cnt = recipesInCurrentState();
		
		// Titles follow the same current list as recipeIdAtPage, so page n is titled with the
		// recipe shown there.
		if (sMainListMode == Model.LIST_MODE_FAVS)
		{
			if (position >= cnt)
				return sStoreHdr;
			
            String s = sFavoriteRecipeHdrs[position].name;
            return nameToHeader(s);
		}
	    
	    if (!sMainListMode.equals(""))
    	{
    		for (int i = 0; i < sCategoryNames.length; i++)
    		{
    			if (sCategoryNames[i].equals(sMainListMode))
    			{
    				if (position >= cnt)
    					return sStoreHdr;
    				String s = sCategoryRecipeHdrs[i][position].name;
    				return nameToHeader(s);
    			}
    		}
    		// With an unknown category name, every page after the TOC is titled as the store.
    		return sStoreHdr;
    	}
	    
		if (position >= cnt)
			return sStoreHdr;
		
        String s = sRecipeHdrs[position].name;
        return nameToHeader(s);
    }	
    
	static ArrayList<String> getToc()
	{
		int cnt;
		
		ArrayList<String> list = new ArrayList<String>();
		
		// The row order built here is what getNextPageNumberAfterTocClick decodes, so adding or
		// moving a row needs the same change there.
		if (sMainState == MainState.SEARCHRESULTS)
		{
			cnt = (sRecipeHdrs != null ? sRecipeHdrs.length : 0);

			if (sIsAllOpened)
			{
				list.add(sOpenedHeaderPrefix + "SEARCH RESULTS" + " (" + cnt + ")");
			
				for (int i = 0; i < cnt; i++)
				{
					list.add(sIndent + sRecipeHdrs[i].name);
				}
			}
			else
			{
				list.add(sClosedHeaderPrefix + "SEARCH RESULTS" + " (" + cnt + ")");
			}
			list.add(sClosedHeaderPrefix + "STORE" + " (3)");
		}
		else
		{
			cnt = (sFavoriteRecipeHdrs != null ? sFavoriteRecipeHdrs.length : 0);
			
			if (sIsFavoritesOpened)
			{
				list.add(sOpenedHeaderPrefix + "FAVORITES" + " (" + cnt + ")");
				for (int i = 0; i < cnt; i++)
				{
					list.add(sIndent + sFavoriteRecipeHdrs[i].name);
				}
			}
			else
				list.add(sClosedHeaderPrefix + "FAVORITES" + " (" + cnt + ")");
			
			cnt = (sCategoryNames != null ? sCategoryNames.length : 0);
			for (int i = 0; i < cnt; i++)
			{
				// Expects sIsCategoryOpened and sCategoryRecipeHdrs to have an entry for each
				// name, as reload sets them up.
				if (sIsCategoryOpened[i])
				{
					list.add(sOpenedHeaderPrefix + sCategoryNames[i] + " (" + sCategoryRecipeHdrs[i].length + ")");
					for (int j = 0; j < sCategoryRecipeHdrs[i].length; j++)
					{
						list.add(sIndent + sCategoryRecipeHdrs[i][j].name);
					}
				}
				else
					list.add(sClosedHeaderPrefix + sCategoryNames[i] + " (" + sCategoryRecipeHdrs[i].length + ")");
			}

			cnt = (sRecipeHdrs != null ? sRecipeHdrs.length : 0);
			if (sIsAllOpened)
			{
				list.add(sOpenedHeaderPrefix + "ALL" + " (" + cnt + ")");
				for (int i = 0; i < cnt; i++)
				{
					list.add(sIndent + sRecipeHdrs[i].name);
				}
			}
			else
				list.add(sClosedHeaderPrefix + "ALL (" + cnt + ")");

			list.add(sClosedHeaderPrefix + "STORE (3)");
		}	 
		return list;
	}
	
    static int recipePagePosition(String id)
    {
        RecipeHdr hdrs[] = getRecipeHdrsInCurrentState();
        if (hdrs == null)
            return 0;
        int cnt = hdrs.length;

        // Gives the recipe's 1-based page in the current list, whether that list is open or not,
        // or 0 when absent, which is the same number as the TOC page.
        int pos = -1;
        for (int i = 0; i < cnt; i++)
        {
            if (id.equals(hdrs[i].id))
            {
                pos = i;
                break;
            }
        }
        return (pos != -1 ? (pos + 1) : 0);
    }
    
	static int getRecipeCount()
	{
		return recipesInCurrentState();
	}
	
	static int getPageCount()
	{
		int cnt;
		
		// toc, store pages
		cnt = recipesInCurrentState();
		
		// Adds the TOC and store pages: three opened recipes give 5 pages, and a closed list gives
		// 2.
		cnt += 2;
		return cnt;
	}
	
	static Boolean isTocPage(int position)
	{
		if (position == 0)
			return true;
		return false;
	}
	
	static int getStorePageNumber()
	{
		return (recipesInCurrentState() + 1);
	}
	
	static Boolean isStorePage(int position)
	{
		// Every page from count + 1 onward counts as the store.
		if (position >= recipesInCurrentState() + 1)
			return true;
		return false;
	}

	static String recipeIdAtPage(int position)
	{
		String id;
		
		if (isTocPage(position) || isStorePage(position))
			id = "";
		else
		{
			RecipeHdr[] hdrs = getRecipeHdrsInCurrentState();
			
			if (hdrs == null)
				id = "";
			else
			{
				int cnt = hdrs.length;
				position -= 1;
				
				// Positions past the list length also give "".
				id = ((position < cnt) ? hdrs[position].id : "");
			}
		}
		return id;
	}

}
