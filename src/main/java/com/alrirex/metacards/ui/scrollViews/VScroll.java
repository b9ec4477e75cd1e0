/*
 * Turns a ScrollView into a view that is scrolled only by code, because it refuses every touch
 * event the framework offers it.
 */
package com.alrirex.metacards.ui.scrollViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view around the work area. WorkContainer scrolls it by code and takes the
 * touches itself, so this view neither intercepts nor handles them.
 */
public class VScroll extends ScrollView {

    public VScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false means a vertical drag is never taken away from the child views inside.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves every touch unconsumed, so the event goes back up to the parent
        // and finger drags never move this view.
        return false;
    }
}
