package com.alrirex.metacards.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;

/**
 * An item animator whose two overridden animation hooks finish at once without animating.
 */

public class NoAnimationItemAnimator extends DefaultItemAnimator {
    /**
     * Both overrides report the holder finished at once and start no animation for it.
     */
    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        dispatchAddFinished(holder);
        return false;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        dispatchMoveFinished(holder);
        return false;
    }
}
