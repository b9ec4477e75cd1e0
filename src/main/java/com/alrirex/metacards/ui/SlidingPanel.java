/*
 * A LinearLayout panel that slides along one edge and carries its own arrow toggle button. toggle
 * alternates between translation 0 and a translation that leaves only a button-sized strip over
 * the panel's bounds, flipping expanded as the animation is requested. The panel listens to its
 * own animation to report opening and closing and to swap the arrow. It intercepts touches before
 * its children: a tap while expanded toggles back, and in slide modes 0 and 1 a mostly vertical
 * scroll in the matching direction toggles.
 */
package com.alrirex.metacards.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrirex.metacards.R;

/**
 * Delightful sliding panel
 */
public class SlidingPanel extends LinearLayout implements Animator.AnimatorListener {
    private static final String TAG = "SlidingPanel";
    private boolean expanded;
    private int buttonPadding;
    private int buttonSize;
    private ImageButton toggleButton;
    /**
     * Milliseconds for each slide.
     */
    private final int animationDuration = 200;
    private OnHideShowListener hideShowListener;
    // Direction of the first slide: 0 up, 1 down, 2 left, 3 right
    private int slideMode;
    private int orientation = VERTICAL;


    public interface OnHideShowListener {
        void onPanelOpened();

        void onPanelClosed();
    }

    GestureDetectorCompat gestureDetector;

    private class SlidingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float dX = e2.getX() - e1.getX();
            float dY = e2.getY() - e1.getY();
            // Only a mostly vertical scroll counts, so modes 2 and 3 never react to swipes; mode 1
            // toggles on a downward drag when not expanded and on an upward one when expanded, and
            // mode 0 the reverse.
            boolean dragVertically = Math.abs(dY) > Math.abs(dX);
            boolean draggingUp = dragVertically && dY < 0;
            boolean draggingDown = dragVertically && dY > 0;

            if (slideMode == 1 && draggingUp && expanded) {
                toggle();
                return true;
            } else if (slideMode == 1 && draggingDown && !expanded) {
                toggle();
                return true;
            } else if (slideMode == 0 && draggingUp && !expanded) {
                toggle();
                return true;
            } else if (slideMode == 0 && draggingDown && expanded) {
                toggle();
                return true;
            }

            return false;
        }
    }

    public SlidingPanel(Context context) {
        this(context, null);
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        expanded = false;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel);
        // Defaults are 5 px and 25 px.
        slideMode = a.getInt(R.styleable.SlidingPanel_panelSlideMode, 0);
        buttonPadding = (int) a.getDimension(R.styleable.SlidingPanel_panelButtonPadding, 5);
        buttonSize = (int) a.getDimension(R.styleable.SlidingPanel_panelButtonSize, 25);
        // Read after the superclass has applied the XML attributes, and before createToggleButton,
        // which sizes and places the button by it.
        orientation = getOrientation();
        a.recycle();

        createToggleButton(context);
        gestureDetector = new GestureDetectorCompat(getContext(), new SlidingGestureListener());
    }

    /**
     * The button is 1.36 times longer across the slide axis; buttonSize 25 in a vertical panel
     * gives 25 high and 34 wide, with a margin equal to that 34.
     */
    private void createToggleButton(Context context) {
        int imageId;
        int width;
        int height;

        if (orientation == HORIZONTAL) {
            imageId = R.drawable.right_arrow;
            width = buttonSize;
            height = (int) (width * 1.36);
        } else {
            imageId = R.drawable.down_arrow;
            height = buttonSize;
            width = (int) (height * 1.36);
        }

        toggleButton = new ImageButton(context);

        LayoutParams lp = new LayoutParams(width, height);
        if (orientation == HORIZONTAL) {
            lp.gravity = Gravity.TOP;
            lp.topMargin = height;
        } else {
            lp.gravity = Gravity.LEFT;
            lp.leftMargin = width;
        }
        toggleButton.setLayoutParams(lp);
        toggleButton.setBackgroundResource(android.R.color.transparent);
        toggleButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        toggleButton.setScaleType(ImageView.ScaleType.FIT_XY);
        toggleButton.setImageResource(imageId);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(toggleButton);
    }

    /**
     * Example for mode 0: a 300 high panel with a 34 high button moves to translation -266 and
     * later back to 0. An unknown slide mode starts no animation but still flips expanded.
     */
    public void toggle() {
        switch (slideMode) {
            case 0: {
                int viewHeight = toggleButton.getHeight();
                int translation = (!expanded) ? viewHeight - getHeight() : 0;
                animateSlide(false, translation);
                break;
            }

            case 1: {
                int viewHeight = toggleButton.getHeight();
                int translation = (!expanded) ? getHeight() - viewHeight : 0;
                animateSlide(false, translation);
                break;
            }

            case 2: {
                int viewWidth = toggleButton.getWidth();
                int translation = (!expanded) ? viewWidth - getWidth() : 0;
                animateSlide(true, translation);
                break;
            }

            case 3: {
                int viewWidth = toggleButton.getWidth();
                int translation = (!expanded) ? getWidth() - viewWidth : 0;
                animateSlide(true, translation);
                break;
            }
        }
        // Flipped right after the animation is requested, so the animator callbacks read the new
        // value.
        expanded ^= true;
    }

    /**
     * Each call replaces the running property animation, and this panel is its listener.
     */
    public void animateSlide(boolean isHorizontal, int translation) {
        if (isHorizontal) {
            animate().translationX(translation).setDuration(animationDuration).
                    setInterpolator(new DecelerateInterpolator()).setListener(this);
        } else {
            animate().translationY(translation).setDuration(animationDuration).
                    setInterpolator(new DecelerateInterpolator()).setListener(this);
        }
    }

    /**
     * @return maximum height data view can have to fit in sliding panel
     */
    public int getDataViewHeight() {
        // Example: a 300 high panel with button size 25 and padding 5 leaves 265.
        return getHeight() - buttonSize - buttonPadding * 2;
    }

    /**
     * Opens/Closes panel to match tab position
     */
    public void toggleIfNeeded(int tabPosition) {
        // Tab 0 wants the panel expanded and tab 1 not; any other position changes nothing.
        if ((!expanded && tabPosition == 0) || (expanded && tabPosition == 1)) {
            toggle();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (hideShowListener != null && expanded) {
            // Opening is reported as the slide starts, closing only when it ends.
            hideShowListener.onPanelOpened();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        updateButtonImage();

        if (hideShowListener != null && !expanded) {
            hideShowListener.onPanelClosed();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    private void updateButtonImage() {
        int imageId = -1;

        // The arrow is picked after the slide ends, from the already flipped expanded flag.
        if (orientation == VERTICAL)
            imageId = (expanded) ? R.drawable.up_arrow : R.drawable.down_arrow;
        if (orientation == HORIZONTAL)
            imageId = (expanded) ? R.drawable.left_arrow : R.drawable.right_arrow;

        toggleButton.setImageResource(imageId);
    }

    public void setOnHideShowListener(OnHideShowListener onHideShowListener) {
        this.hideShowListener = onHideShowListener;
    }

    /**
     * Intercept touch events to prevent clicks behind the panel
     * from happening. Close the panel if it's open.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewGroup parent = (ViewGroup) getParent();

            /* Move the sliding panel up the stack, just below the topmost view */
            int topViewIndex = parent.getChildCount() - 1;
            // If the panel is already the top child, topView is the panel itself and it simply
            // stays on top.
            View topView = parent.getChildAt(topViewIndex);
            // Bringing the panel forward and then the former top child again leaves the panel
            // second from the top.
            parent.bringChildToFront(this);
            parent.bringChildToFront(topView);
            parent.invalidate();

            /* If the panel is expanded, a tap toggles it */
            if (expanded) {
                toggle();
                return true;
            }
        }

        // Every event is fed to the detector so a scroll can be recognised; returning true takes
        // the rest of the gesture away from the children.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
