package com.alrirex.metacards.ui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * A DragShadow for cards that keeps the current scale of the card view.
 * The view is drawn directly, so no bitmap has to be provided.
 */

public class CardDragShadow extends View.DragShadowBuilder {
    View view;
    int touchX, touchY;
    float scale;

    public CardDragShadow(View view, float x, float y) {
        super(view);
        this.view = view;
        // Negative touch coordinates are clamped to 0, then truncated: -3.5 gives 0, 12.7 gives
        // 12.
        touchX = (int) Math.max(0, x);
        touchY = (int) Math.max(0, y);
        scale = view.getScaleX();
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        if (view != null) {
            canvas.scale(scale, scale);
            view.draw(canvas);
        }
    }

    /**
     * Size and touch point are multiplied by the scaleX read at construction, matching
     * onDrawShadow; a 200 px wide view at 0.5 gives a 100 px shadow.
     */
    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        int width = scale(view.getWidth());
        int height = scale(view.getHeight());
        int touchX = scale(this.touchX);
        int touchY = scale(this.touchY);

        size.set(width, height);
        touch.set(touchX, touchY);
    }

    private int scale(int i) {
        return (int) (i * scale);
    }
}
