/*
 * Fills an already inflated recipe layout from a Model.Recipe in one of two modes, chosen by the
 * page arguments. Passing -1 for both page and pages selects the edit layout ids, and any other
 * pair selects the viewer ids ending in F. The viewer mode also shows the page counter, the
 * serving buttons, the favorite icon and the logo, and it converts the oven temperature to the
 * chosen units. When needed, it also creates and saves the medium-size photo, which either mode
 * displays once it exists.
 */
package com.miravan.myowncookbookfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RecipeView {

	private static final String TAG = "MOCRecipeView" ;
	
	public static void showRecipe(View view, Model.Recipe recipe, int page, int pages) {
		
		// Only the exact pair -1, -1 means edit mode; a page of -1 with any pages value other than
		// -1 is treated as viewer mode.
		Boolean editMode = page == -1 && pages == -1 ;
		
		// Recipe name
		TextView textViewId = (TextView) view.findViewById(editMode ? R.id.textViewName : R.id.textViewNameF);
		textViewId.setText(recipe.name);

		// Recipe ingredients
		textViewId = (TextView) view.findViewById(editMode ? R.id.textViewIngredients : R.id.textViewIngredientsF);
		textViewId.setText(recipe.ingredients);
		
		// Recipe instructions
		textViewId = (TextView) view.findViewById(editMode ? R.id.textViewInstructions : R.id.textViewInstructionsF);
		textViewId.setText(recipe.instructions);
		
		if (editMode) {
			// Recipe categories
			textViewId = (TextView) view.findViewById(R.id.textViewCategories);
			textViewId.setText(recipe.categories);
		}
		
		if (!editMode) {
			// Page number
			textViewId = (TextView) view.findViewById(R.id.textViewPageNumberF);
			textViewId.setText(page + "/" + pages);
		}
			
		// Cooking time
		if (recipe.cookingTimeSecs > 59) {
	
			textViewId = (TextView) view.findViewById(editMode ? R.id.textViewCookingTime : R.id.textViewCookingTimeF);
			// Times of 59 seconds or less leave the field untouched, and times below an hour show
			// whole minutes, so 150 seconds becomes 2.
			if (recipe.cookingTimeSecs < 3600) {
				int mins = recipe.cookingTimeSecs / 60 ;
				if (!editMode) {
					textViewId.setText("" + mins + " minutes");
				} else {
					textViewId.setText("" + mins);
				}
			} else {
				// Longer times are formatted as a UTC clock time and cut to hh:mm, so 5400 seconds
				// gives 01:30:00 and then 01:30, and any seconds are dropped.
				int millis = recipe.cookingTimeSecs * 1000 ;
				TimeZone tz = TimeZone.getTimeZone("UTC");
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				df.setTimeZone(tz);
				String timeString = df.format(new Date(millis));
				timeString = timeString.substring(0, Math.min(timeString.length(), 5));
				if (!editMode) {
					textViewId.setText("" + timeString + " (hh:mm)");
				} else {
					textViewId.setText(timeString);
				}
			}
		}

		// Recipe serves
		Boolean enablePlus = false ;
		Boolean enableMinus = false ;
		// Plus is enabled for any serving count above zero, and minus only from two up. In viewer
		// mode, a disabled button also has its label cleared.
		if (recipe.serves > 0) {
			String serves = Integer.toString(recipe.serves) ;
			textViewId = (TextView) view.findViewById(editMode ? R.id.textViewServes : R.id.textViewServesF);
			textViewId.setText("" + serves);
			enablePlus = true ;
			if (recipe.serves > 1) {
				enableMinus = true ;
			}
		}
		
		if (!editMode) {
			Button button = (Button) view.findViewById(R.id.buttonServesPlusF);
			button.setEnabled(enablePlus);
			if (!enablePlus) {
				button.setText("");
			} else {
				button.setText("+");
			}
			button = (Button) view.findViewById(R.id.buttonServesMinusF);
			button.setEnabled(enableMinus);
			if (!enableMinus) {
				button.setText("");
			} else {
				button.setText("\u2013");
			}
		}

		// Oven temperature
		if (recipe.ovenTemp > 32) {
			// Only values above 32 are shown. In viewer mode, a recipe stored in the other units
			// is converted with integer arithmetic: 180 C gives 1620/5+32 = 356 F, and 350 F gives
			// 318*5/9 = 176 C.
			textViewId = (TextView) view.findViewById(editMode ? R.id.textViewOvenTemperature : R.id.textViewOvenTemperatureF);
			int temp = recipe.ovenTemp ;
			String unit = "" ;
			if (!editMode) {
				Boolean USUnits = Model.sMeasurementUnits == Model.UNITS_US ;
				if (USUnits && recipe.units != Model.UNITS_US) {
					// convert to F
					temp = (temp * 9) / 5 + 32 ;
				} else if (!USUnits && recipe.units == Model.UNITS_US) {
					// convert to C
					temp = ((temp - 32) * 5) / 9 ;
				}
				if (Model.sMeasurementUnits == Model.UNITS_US) {
					unit = " \u00b0F" ;
				} else {
					unit = " \u00b0C" ;
				}
			}
			textViewId.setText("" + temp + unit);
		}

		// Favorite status
		if (!editMode) {
			ImageButton imageButtonId = (ImageButton) view.findViewById(R.id.imageButtonFavoriteF);
			if (recipe.isFavorite > 0) {
				imageButtonId.setImageResource(R.drawable.favorites);
			} else {
				imageButtonId.setImageResource(R.drawable.favorites_gray);
			}
			
			// Generate the medium size image if we don't have it yet
			if (recipe.photoMediumSizeFileName == null && recipe.photoFileName != null) {
				// Get the medium size photo from the photo file
				Bitmap bitmap = Model.resizeImageFile(recipe.photoFileName, 0, 0) ;
				// A failed resize, a null path name or a write error leaves
				// photoMediumSizeFileName null, so the next viewer call tries again.
				if (bitmap != null) {
					// Save it as a JPEG file
					String filename = Model.getMediumPhotoPathname(recipe.id) ;
					if (filename != null) {
						FileOutputStream out = null ;
						try {
							out = new FileOutputStream(filename) ;
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.flush() ;
							out.close() ;
							// The name is recorded only when compressing, flushing and closing
							// threw no exception.
							recipe.photoMediumSizeFileName = filename ;
						} catch (Exception e) {
							e.printStackTrace() ;
						} finally {
							try { if (out != null) out.close() ; } catch (IOException e) {}
						}
					}
				}
			}
		}

		if (recipe.photoMediumSizeFileName != null) {
			// Display the recipe photo
			ImageButton imageButtonId = (ImageButton) view.findViewById(editMode ? R.id.imageButton : R.id.imageButtonF);	
			Bitmap bitmap = BitmapFactory.decodeFile(recipe.photoMediumSizeFileName);
			if (bitmap != null) {
		        imageButtonId.setImageBitmap(bitmap);
			}
		}
		
		// Viewer mode: display the logo image
		if (!editMode) {
			if (recipe.logoFileName != null) {
				ImageButton imageButtonId = (ImageButton) view.findViewById(R.id.imageButtonLogoF);	
				Bitmap bitmap = BitmapFactory.decodeFile(recipe.logoFileName);
				if (bitmap != null) {
			        imageButtonId.setImageBitmap(bitmap);
			        // The logo stays clickable only when the recipe has a link, and it is disabled
			        // only after a bitmap was decoded.
			        if (recipe.logoLink == null) {
			        	imageButtonId.setEnabled(false);
			        }
				}						
			}
		}
	}
}
