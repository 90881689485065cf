/*
 * Stand-in for the Google Maps v1 add-on's MapController: it keeps the centre it is given.
 */
package com.google.android.maps;

public class MapController {
	GeoPoint center;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	/**
	 * Returns the level as given and zooms nothing; the add-on's setZoom clamps it to the valid
	 * range.
	 */
	public int setZoom(int zoomLevel) {
		return zoomLevel;
	}
}
