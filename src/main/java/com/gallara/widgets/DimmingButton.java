package com.gallara.widgets;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A clickable LinearLayout that darkens its background while pressed and keeps a lighter tint
 * while it has focus, by multiplying the background's colours with a LightingColorFilter.
 * onTouchEvent and onFocusChanged pick the shade, clearColor chooses between the focused tint and
 * none, and changeColorFilter applies or removes the filter on the background drawable.
 */
public class DimmingButton extends LinearLayout {

	/**
	 * As a LightingColorFilter multiplier, this scales each channel by 0xE6/0xFF, about 90%. The
	 * pressed value scales by 0x9E/0xFF, about 62%.
	 */
	private Integer COLOR_STATE_FOCUSED = 0xE6E6E6;
	private Integer COLOR_STATE_PRESSED = 0x9E9E9E;

	public DimmingButton(Context context)	 {
		super(context);	
		setClickable(true);
	}

	public DimmingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)	 {
	    // A disabled button still takes the gesture but neither tints nor clicks.
	    if (!isEnabled()) {
	        return true;
	    }
	    switch (event.getAction())
	    {
	    case MotionEvent.ACTION_DOWN:
	        changeColorFilter(COLOR_STATE_PRESSED);
	        break;
	    case MotionEvent.ACTION_MOVE:
	        // getLocalVisibleRect works in the view's own coordinates, which match event.getX and
	        // getY, so a finger that leaves the visible area drops the pressed tint.
	        Rect r = new Rect();
	        this.getLocalVisibleRect(r);
	        if (!r.contains((int)event.getX(), (int)event.getY()))
	        {
	            // User moved outside bounds
	            changeColorFilter(null);
	        }
	        break;
	    case MotionEvent.ACTION_CANCEL:
	    case MotionEvent.ACTION_OUTSIDE:
	        clearColor(isFocused());
	        break;
	    case MotionEvent.ACTION_UP:
	        clearColor(isFocused());
	        // Trigger click event
	        performClick();
	        break;
	    }
	    // Returning true keeps the gesture's later MOVE, UP and CANCEL events coming to this view.
	    return true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
	    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	    clearColor(gainFocus);
	}

	private void clearColor(boolean isFocused)
	{
	    if (isFocused)
	        changeColorFilter(COLOR_STATE_FOCUSED);
	    else
	        changeColorFilter(null);
	}

	private void changeColorFilter(View view, Integer color)
	{
	    if (view != null)
	    {
	        if (color == null)
	        {
	            Drawable drawable = view.getBackground();
	            if (drawable != null)
	            	drawable.clearColorFilter();
	        }
	        else
	        {
	            // An add value of zero leaves only the multiply, so a white background takes
	            // exactly the tint colour.
	            LightingColorFilter filter = new LightingColorFilter(color, 0x000000);
	            Drawable drawable = view.getBackground();

	            if (drawable != null)
	            	drawable.setColorFilter(filter);
	        }
	        
	        // invalidateSelf asks the drawable to redraw, so the new or cleared filter shows.
	        Drawable drawable = view.getBackground();
	        if (drawable != null) {
	        	drawable.invalidateSelf();
	        }
	    }
	}

	private void changeColorFilter(Integer color)
	{
	    changeColorFilter(this, color);
	}
}
