package com.alrirex.metacards.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;

/**
 * An item animator whose two overridden animation hooks return true without animating.
 */

public class NoAnimationItemAnimator extends DefaultItemAnimator {
    /**
     * Both overrides return true immediately and start no animation for the holder.
     */
    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int t1, int t2, int t3, int t4) {
        return true;
    }
}
