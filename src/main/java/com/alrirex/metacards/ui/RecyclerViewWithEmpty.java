/*
 * A RecyclerView that trades visibility with a separate empty view: when the adapter reports zero
 * items the empty view is shown and the list hidden, otherwise the reverse. An observer registered
 * on the adapter rechecks this on full onChanged notifications only, and setAdapter moves that
 * observer from the old adapter to the new one. The empty view can also spin as a loading
 * indicator until the next empty-state check stops it.
 */
package com.alrirex.metacards.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * Delicious recycler view with empty state
 */
public class RecyclerViewWithEmpty extends RecyclerView {
    private View emptyView;
    Animation loadingAnimation;

    private AdapterDataObserver adapterObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };

    public RecyclerViewWithEmpty(Context context) {
        super(context);
    }

    public RecyclerViewWithEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithEmpty(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        // This does not recheck the empty state, so set the view before setAdapter or the first
        // check finds none.
        this.emptyView = emptyView;
    }

    public void clearEmptyAnimation() {
        emptyView.clearAnimation();
    }

    public void startEmptyAnimation() {
        // Before layout the width is 0 and no animation starts; the pivot is the view's centre,
        // one turn every 1.5 s, and clicks on the empty view are removed while it spins.
        if (emptyView.getWidth() != 0) {
            loadingAnimation = new RotateAnimation(0, 360, emptyView.getWidth() / 2, emptyView.getHeight() / 2);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setDuration(1500);
            emptyView.startAnimation(loadingAnimation);
            emptyView.setOnClickListener(null);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is detached first so it no longer drives visibility.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(adapterObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        super.setAdapter(adapter);
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);

            // Each check stops the loading spin, whatever the item count.
            clearEmptyAnimation();
        }
    }

}
