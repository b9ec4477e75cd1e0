// Stand-in for StepIndicator (not served here): numbered circles that follow a ViewPager's page.
package com.layer_net.stepindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a 40dp-tall row of numbered circles joined by a line, colouring every circle up to the
 * current page as done. Until setupWithViewPager runs, the step count is zero and nothing is
 * drawn. That call reads the adapter's page count once and then redraws on each page selection.
 */
public class StepIndicator extends View {

    private static final int DONE_COLOR = 0xFF3F51B5;
    private static final int TODO_COLOR = 0xFFBDBDBD;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int stepCount;
    private int currentStep;

    public StepIndicator(Context context) {
        this(context, null);
    }

    public StepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(TODO_COLOR);
        linePaint.setStrokeWidth(dp(2));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(12));
    }

    public void setupWithViewPager(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        stepCount = adapter == null ? 0 : adapter.getCount();
        currentStep = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentStep = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), dp(40));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stepCount == 0) {
            return;
        }
        float radius = dp(12);
        float centerY = getHeight() / 2f;
        float firstX = getPaddingLeft() + radius;
        float lastX = getWidth() - getPaddingRight() - radius;
        float gap = stepCount > 1 ? (lastX - firstX) / (stepCount - 1) : 0;
        if (stepCount == 1) {
            firstX = getWidth() / 2f;
        }
        canvas.drawLine(firstX, centerY, firstX + gap * (stepCount - 1), centerY, linePaint);

        float textOffset = (textPaint.ascent() + textPaint.descent()) / 2f;
        for (int step = 0; step < stepCount; step++) {
            float x = firstX + gap * step;
            boolean reached = step <= currentStep;
            circlePaint.setColor(reached ? DONE_COLOR : TODO_COLOR);
            canvas.drawCircle(x, centerY, radius, circlePaint);
            textPaint.setColor(reached ? Color.WHITE : Color.DKGRAY);
            canvas.drawText(String.valueOf(step + 1), x, centerY - textOffset, textPaint);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
