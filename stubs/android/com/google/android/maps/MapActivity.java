/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no package registry
 * serves. It draws no map: a plain Activity that a map screen extends.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
