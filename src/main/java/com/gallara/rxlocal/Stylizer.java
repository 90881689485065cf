/*
 * Applies shared styling to each screen: at creation it gives the support action bar a layered
 * background whose third layer, when present, is tiled, and once the window is attached it
 * switches the window to 32-bit RGBA with dithering. Both methods are static and are called from
 * the matching activity callbacks.
 */
package com.gallara.rxlocal;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

import com.gallara.rxlocalmobile.R;

/**
 * Stylizer
 * <pre class="prettyprint">
 * Ths Stylizer class has static methods that are used to apply aesthetics to basically every activity. 
 * 
 * Static Methods:
 * <ul>
 * <li> {@link #onCreate(ActionBarActivity)} - Customizes the ActionBar
 * <li> {@link #onAttachedToWindow(Activity)} - Sets the window pixel format and enables dithering
 * </ul>
 */
public class Stylizer {
	private static void styleActionBar(ActionBar ab, Resources resources) {
		// The casts require ab_background to be a layer list whose layer at index 2 is a bitmap;
		// any other shape throws ClassCastException.
		LayerDrawable background = (LayerDrawable) resources.getDrawable(R.drawable.ab_background);

		// Index 2 is the third layer, so three layers must exist before it is touched; tiling
		// repeats the bitmap instead of stretching it.
		if (background.getNumberOfLayers() > 2) {
			BitmapDrawable textureLayer = (BitmapDrawable) background.getDrawable(2);
			textureLayer.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}

		ab.setBackgroundDrawable(background);
	}

	/** 
	 * Applies the textured background to the action bar.
	 */
	public static void onCreate(ActionBarActivity activity) {
		Stylizer.styleActionBar(activity.getSupportActionBar(), activity.getResources());
	}

	/**
	 * Sets the window to RGBA_8888 and turns on dithering.
	 */
	public static void onAttachedToWindow(Activity activity) {
		Window activityWindow = activity.getWindow();

		// This adds a dithering effect to the window background to prevent banding
		activityWindow.setFormat(PixelFormat.RGBA_8888);

		activityWindow.addFlags(WindowManager.LayoutParams.FLAG_DITHER);

	}
}
