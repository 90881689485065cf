/*
 * Stand-in for the Google Maps v1 add-on's MapView. It draws no map tiles: a plain view that keeps
 * its overlays and its controller's centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Null until animateTo runs; the add-on returns the centre shown.
	 */
	public GeoPoint getMapCenter() {
		return controller.center;
	}
}
