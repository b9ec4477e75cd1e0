// Stand-in for FancyShowCaseView (not served here): a dim overlay with a hole around one view.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout {

    private static final String PREFS_NAME = "fancy_showcase_standin";
    /**
     * The dim colour is fixed here, whereas the library's Builder lets callers set it with
     * backgroundColor, which this Builder lacks.
     */
    private static final int DIM_COLOR = 0xCC000000;

    private final Activity activity;
    private final View focusView;
    private final String id;
    private final DismissListener dismissListener;
    private final boolean closeOnTouch;
    private final FocusShape focusShape;
    private final Animation enterAnimation;
    private final Animation exitAnimation;
    private final int roundRectRadius;
    private final int holePadding;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private DismissListener queueListener;
    private boolean closing;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        id = builder.id;
        dismissListener = builder.dismissListener;
        closeOnTouch = builder.closeOnTouch;
        focusShape = builder.focusShape;
        enterAnimation = builder.enterAnimation;
        exitAnimation = builder.exitAnimation;
        roundRectRadius = builder.roundRectRadius;
        holePadding = dp(8);
        dimPaint.setColor(DIM_COLOR);
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        setWillNotDraw(false);

        if (builder.layoutRes != 0) {
            View content = LayoutInflater.from(activity).inflate(builder.layoutRes, this, false);
            addView(content);
            if (builder.inflateListener != null) {
                builder.inflateListener.onViewInflated(content);
            }
        } else if (builder.title != null) {
            // The title's colour, size and centring are fixed, whereas the library's Builder
            // offers titleStyle, titleGravity and titleSize to change them.
            TextView titleView = new TextView(activity);
            titleView.setText(builder.title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(dp(24), dp(24), dp(24), dp(24));
            addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    /** True when this overlay has an id and an overlay with that id was already shown. */
    public boolean isShownBefore() {
        return id != null && prefs().getBoolean(id, false);
    }

    public void show() {
        if (getParent() != null) {
            return;
        }
        if (isShownBefore()) {
            if (dismissListener != null) {
                dismissListener.onSkipped(id);
            }
            if (queueListener != null) {
                queueListener.onSkipped(id);
            }
            return;
        }
        if (id != null) {
            prefs().edit().putBoolean(id, true).apply();
        }
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        if (root == null) {
            root = (ViewGroup) activity.getWindow().getDecorView();
        }
        closing = false;
        setVisibility(VISIBLE);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (enterAnimation != null) {
            startAnimation(enterAnimation);
        }
    }

    void setQueueListener(DismissListener listener) {
        queueListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dimPath.reset();
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        RectF hole = holeRect();
        if (hole != null) {
            if (focusShape == FocusShape.CIRCLE) {
                float radius = (float) Math.hypot(hole.width(), hole.height()) / 2f;
                dimPath.addCircle(hole.centerX(), hole.centerY(), radius, Path.Direction.CW);
            } else {
                dimPath.addRoundRect(hole, roundRectRadius, roundRectRadius, Path.Direction.CW);
            }
        }
        canvas.drawPath(dimPath, dimPaint);
    }

    /** The focused view's padded rectangle in this overlay's coordinates, or null without one. */
    private RectF holeRect() {
        if (focusView == null || focusView.getWidth() == 0 || focusView.getHeight() == 0) {
            return null;
        }
        int[] own = new int[2];
        int[] target = new int[2];
        getLocationInWindow(own);
        focusView.getLocationInWindow(target);
        float left = target[0] - own[0];
        float top = target[1] - own[1];
        return new RectF(left - holePadding, top - holePadding,
                left + focusView.getWidth() + holePadding, top + focusView.getHeight() + holePadding);
    }

    /** All touches stop here, so the screen below stays blocked while the overlay is up. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closeOnTouch && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            close();
        }
        return true;
    }

    private void close() {
        if (closing) {
            return;
        }
        closing = true;
        if (exitAnimation == null) {
            removeAndNotify();
            return;
        }
        startAnimation(exitAnimation);
        // Removed once the exit animation has had its time.
        postDelayed(this::removeAndNotify, exitAnimation.getDuration());
    }

    private void removeAndNotify() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            // A view removed while its animation is set would go on being drawn as it leaves.
            clearAnimation();
            parent.removeView(this);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss(id);
        }
        if (queueListener != null) {
            queueListener.onDismiss(id);
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {

        private final Activity activity;
        private View focusView;
        private String title;
        private String id;
        private int layoutRes;
        private OnViewInflateListener inflateListener;
        private DismissListener dismissListener;
        private boolean closeOnTouch = true;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private Animation enterAnimation;
        private Animation exitAnimation;
        private int roundRectRadius;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder showOnce(String id) {
            this.id = id;
            return this;
        }

        public Builder customView(int layoutRes, OnViewInflateListener listener) {
            this.layoutRes = layoutRes;
            inflateListener = listener;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public Builder closeOnTouch(boolean closeOnTouch) {
            this.closeOnTouch = closeOnTouch;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            focusShape = shape;
            return this;
        }

        public Builder enterAnimation(Animation animation) {
            enterAnimation = animation;
            return this;
        }

        public Builder exitAnimation(Animation animation) {
            exitAnimation = animation;
            return this;
        }

        /** Corner radius in pixels for FocusShape.ROUNDED_RECTANGLE. */
        public Builder roundRectRadius(int radius) {
            roundRectRadius = radius;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
