/*
 * Provides a zoomable, pannable board of card views (ImageViewTwoState) that lives inside a
 * vertical and a horizontal scroll view given through setters. One finger pans by scrolling both
 * scroll views. A two-finger pinch rescales the board and every card between 1x and 5x, then
 * re-scrolls around the pinch. Cards arrive by drag and drop: onDragEvent places them at the drop
 * point, cloning cards dragged from a RecyclerView. The DragCallback methods let a card dropped
 * onto a hovered substrate card be attached to it. Each card also gets a gesture listener for
 * flip, drag start, mirror and rotation.
 */
package com.alrirex.metacards.ui;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alrirex.metacards.R;
import com.alrirex.metacards.data.model.Card;
import com.alrirex.metacards.ui.activities.MainActivity;
import com.alrirex.metacards.ui.scrollViews.HScroll;
import com.alrirex.metacards.ui.scrollViews.VScroll;

import java.util.ArrayList;

public class WorkContainer extends RelativeLayout implements ImageViewTwoState.DragCallback {
    final private static String TAG = WorkContainer.class.getSimpleName();
    private final float minScale = 1f;
    /**
     * setScale clamps scaleFactor to the range from minScale to maxScale.
     */
    private final float maxScale = 5f;
    /**
     * The product of the scale ratios applied during the current pinch. It is reset to 1 when a
     * finger lifts, and syncScrollToZoom reads it.
     */
    private float relativeScale = 1.f;
    private float scaleFactor = 1.f;
    private VScroll verticalScroll;
    private HScroll horizontalScroll;
    /**
     * The page size in dp, converted to pixels in the constructor. The drawn board is this size
     * multiplied by scaleFactor.
     */
    private int pageWidth = 2000;
    private int pageHeight = 1500;
    /**
     * 0 means idle, 1 means a one-finger pan that ACTION_MOVE turns into scrolling, and 2 means a
     * pinch that ACTION_MOVE turns into scaling.
     */
    int touchMode = 0;
    private int reserved = 0;
    /**
     * The first finger's position in view coordinates. Pan offsets are always measured from this
     * point, not from the previous move.
     */
    PointF touchDownPoint = new PointF();
    /**
     * The pinch midpoint in view coordinates at pinch start. zoomMidpoint is measured in screen
     * coordinates.
     */
    PointF zoomStartMidpoint = new PointF();
    PointF zoomMidpoint = new PointF();
    PointF dragStartPoint = new PointF();
    /**
     * The distance between the first two pointers at the last pinch step. It is the divisor for
     * the next scale ratio.
     */
    float fingerSpacing = 1f;
    Paint borderPaint;
    private FirebaseAnalytics analytics;
    View.OnDragListener dragListener;
    WorkContainerDragListener dragCallback;
    ImageViewTwoState selectedCard;

    public WorkContainer(Context context) {
        this(context, null);
    }

    public WorkContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        Point displaySize = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = ((WindowManager) (getContext().getSystemService(Context.WINDOW_SERVICE)));
        if (wm != null) {
            wm.getDefaultDisplay().getSize(displaySize);
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        float displayWidth = displaySize.x;
        float displayHeight = displaySize.y;
        // Converts the dp page size to pixels; a density of 2 gives a 4000 by 3000 page.
        pageWidth *= metrics.density;
        pageHeight *= metrics.density;

        analytics = FirebaseAnalytics.getInstance(context);
        // Reports the screen size and density to analytics as "heightxwidth:density".
        analytics.setUserProperty("displayParams",
                displayHeight + "x" + displayWidth + ":" + metrics.density);

        borderPaint = new Paint();
        borderPaint.setColor(getResources().getColor(R.color.border));
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.work_container_frame_width));
        // ViewGroups skip onDraw by default, so without this call the border below would never be
        // drawn.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border frames the scaled page. At scale 2 on a 4000 by 3000 page it reaches 8000 by
        // 6000.
        float right = this.pageWidth * this.scaleFactor;
        float bottom = this.pageHeight * this.scaleFactor;

        canvas.drawLine(0,    0,     right, 0,    borderPaint);
        canvas.drawLine(right,0,     right, bottom, borderPaint);
        canvas.drawLine(right,bottom, 0,     bottom, borderPaint);
        canvas.drawLine(0,    bottom, 0,     0,    borderPaint);

        super.onDraw(canvas);
    }

    public void setVerticalScrollView(VScroll view) {
        verticalScroll = view;
    }

    public void setHorizontalScrollView(HScroll view) {
        horizontalScroll = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.set(ev.getX(), ev.getY());
                dragStartPoint.set(getScreenTouchPoint(ev));
                touchMode = 1;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
                // Any lifted finger ends the pan or pinch and resets relativeScale, so later moves
                // do nothing until a new down event.
                touchMode = 0;
                relativeScale = 1.0f;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                fingerSpacing = getFingerSpacing(ev);
                // A pinch starts only when the two fingers are more than 10 pixels apart. This
                // keeps the ratio in ACTION_MOVE from dividing by a near-zero spacing.
                if (fingerSpacing > 10f) {
                    setMidpoint(zoomStartMidpoint, ev);
                    setDragMidpoint(zoomMidpoint, ev);
                    touchMode = 2;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    // If the finger moves from x 300 to x 280, dx is 20 and the view scrolls 20
                    // pixels to the right.
                    int dx = (int)(touchDownPoint.x - ev.getX());
                    int dy = (int)(touchDownPoint.y - ev.getY());
                    scrollByOffset(dx, dy);
                    return true;
                } else if (touchMode == 2) {
                    float fingerSpacingNew = getFingerSpacing(ev);
                    if (fingerSpacingNew > 10f) {
                        // The ratio is incremental: a spacing change from 100 to 110 scales by
                        // 1.1. The next step then compares against 110.
                        float scale = fingerSpacingNew / fingerSpacing;
                        fingerSpacing = fingerSpacingNew;
                        setScale(scale);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setMidpoint (PointF point, MotionEvent event) {
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.set(x, y);
    }

    private PointF getScreenTouchPoint (MotionEvent ev) {
        // Shifting the action gives the index of the pointer that caused it. That is 0 for
        // ACTION_DOWN and the new finger for ACTION_POINTER_DOWN.
        int index = ev.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int[] screenPosition = new int[]{0, 0};
        this.getLocationOnScreen(screenPosition);
        // Adding the view's screen position turns view coordinates into screen coordinates, which
        // do not shift as the board scrolls.
        return new PointF(
                (int)ev.getX(index) + screenPosition[0],
                (int)ev.getY(index) + screenPosition[1]
        );
    }

    private void setDragMidpoint (PointF point, MotionEvent ev) {
        PointF current = getScreenTouchPoint(ev);

        // Averages the first finger's screen position at touch-down with the second finger's
        // screen position.
        float x = (dragStartPoint.x + current.x) / 2;
        float y = (dragStartPoint.y + current.y) / 2;
        point.set(x, y);
    }

    public void setScale (float multiplier) {

        float zoomStart = scaleFactor;
        scaleFactor *= multiplier;

        // At scaleFactor 4.8, a multiplier of 1.1 gives 5.28, which is clamped to 5. The applied
        // ratio is then 5 / 4.8, about 1.042.
        scaleFactor = Math.max(minScale, Math.min(scaleFactor, maxScale));
        float scaleRatio = scaleFactor/zoomStart;
        // Only the ratio actually applied is accumulated, so steps cut off by the clamp add
        // nothing.
        relativeScale *= scaleRatio;

        // The cards are rescaled first, then the board is resized, then the scroll views are moved
        // to follow the pinch.
        applyScaleToChildren(scaleFactor);
        resizeToScale(scaleFactor);
        syncScrollToZoom();
    }

    private void applyScaleToChildren (float scale) {
        for (int i=0; i<getChildCount(); i++) {
            // The cast assumes every child is an ImageViewTwoState; addView(View) admits no other
            // kind.
            ImageViewTwoState view = (ImageViewTwoState) getChildAt(i);
            view.setScale(scale);
        }
    }

    private void resizeToScale(float scale) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Rounds the scaled page size to whole pixels; a 4000-pixel width at scale 1.5 becomes
        // 6000.
        params.height = Math.round(pageHeight * scale);
        params.width = Math.round(pageWidth * scale);
        setLayoutParams(params);
    }
    
    private void syncScrollToZoom () {
        // Panning and pinch scrolling do nothing until both scroll views have been set.
        if (horizontalScroll == null || verticalScroll == null) return;
        
        // With a start midpoint x of 500, relativeScale 2 and a zoomMidpoint x of 300, the new
        // scrollX is 700.
        int newScrollX = Math.round(zoomStartMidpoint.x * relativeScale - zoomMidpoint.x);
        int newScrollY = Math.round(zoomStartMidpoint.y * relativeScale - zoomMidpoint.y);
        
        horizontalScroll.scrollTo(newScrollX, 0);
        verticalScroll.scrollTo(0, newScrollY);
    }

    private void scrollByOffset (int deltaX, int deltaY) {
        if (horizontalScroll == null || verticalScroll == null) return;
        verticalScroll.scrollBy(0, deltaY);
        horizontalScroll.scrollBy(deltaX, 0);
    }

    public float getScaleFactor(){
        return scaleFactor;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down and pointer-down are recorded here as well as in onTouchEvent, because a child card
        // may take those events first.
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        Log.d(TAG, "onInterceptTouchEvent: " + actionCode);
        Log.d(TAG, "count: " + ev.getPointerCount());
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.set(ev.getX(), ev.getY());
                dragStartPoint.set(getScreenTouchPoint(ev));
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                fingerSpacing = getFingerSpacing(ev);
                if (fingerSpacing > 10f) {
                    setMidpoint(zoomStartMidpoint, ev);
                    setDragMidpoint(zoomMidpoint, ev);
                    touchMode = 2;
                }
                break;
        }

        // The board intercepts only multi-touch events. Single-finger touches go to the cards, and
        // a pinch goes to the board even when it starts on a card.
        if(ev.getPointerCount() > 1)return true;
        else return false;
    }

    @Override
    public void addView(View child) {
        try {
            // Views that are not ImageViewTwoState are dropped silently when the cast fails.
            ImageViewTwoState view = (ImageViewTwoState) child;
            // A new card takes the current zoom so it matches the cards already on the board.
            view.setScale(scaleFactor);
            view.setGestureListener(new CardGestureListener(view));
            super.addView(view);
        } catch (ClassCastException e) {
        }
    }

    private class CardGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final String tag = this.getClass().getSimpleName();
            ImageViewTwoState card;

            public CardGestureListener(ImageViewTwoState card){
                this.card = card;
            }
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap turns the card over.
                card.flip();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // A press starts a drag from the touch point. If the drag starts, the card is
                // hidden until a drop or a failed drag shows it again.
                if(card.startDragAt(e.getX(), e.getY())){
                    card.setVisibility(View.INVISIBLE);
                }
                super.onShowPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // A horizontally dominant fling mirrors the card; a 200-pixel sideways and
                // 50-pixel vertical fling mirrors it. When both distances are equal, neither
                // branch runs.
                if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {
                    card.mirror();
                }

                if (Math.abs(e1.getY() - e2.getY()) > Math.abs(e1.getX() - e2.getX())) {
                    // A fling that ends higher on screen than it started rotates by 90; a downward
                    // fling rotates by -90.
                    if (e1.getY() > e2.getY()) {
                        card.rotate(90);
                    } else {
                        card.rotate(-90);
                    }
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        }

    public ArrayList<Card> getParcelableChildren() {
        // The cards come out in child order, each converted to its Card form.
        ArrayList<Card> cards = new ArrayList<Card>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            ImageViewTwoState card = (ImageViewTwoState) getChildAt(i);
            cards.add(card.getParcelable());
        }
        return cards;
    }

    @Override
    public void setOnDragListener(OnDragListener l) {
        dragListener = l;
        super.setOnDragListener(l);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        return super.dispatchDragEvent(event);
    }

    public void setWorkContainerDragListener(WorkContainerDragListener l) {
        dragCallback = l;
    }

    @Override
    public void onDragEntered(ImageViewTwoState substrate) {
        // The substrate card that a dragged card currently hovers. onDrop and ACTION_DROP try to
        // attach the dragged card to it.
        selectedCard = substrate;
    }

    @Override
    public void onDragExited() {
        selectedCard = null;
    }

    @Override
    public void onDrop(ImageViewTwoState card) {
        // A card dropped onto another card. A source from outside this container is cloned in
        // here only when the selected card takes it.
        ImageViewTwoState v = card;
        if (selectedCard != null) {
            if (card.getParent() != this && selectedCardTakesCard()) {
                v = cloneCardIntoContainer(card);
            }
            if (!tryAttachCard(v)) {
                // If the attach fails, the source view is shown again where it was.
                card.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean selectedCardTakesCard() {
        // Callers must check that selectedCard is non-null before calling this.
        return !selectedCard.hasChild() && selectedCard.getState() == 1;
    }

    private boolean tryAttachCard(ImageViewTwoState v) {
        // Returns false when the selected card already has a child, its state is not 1, or v is
        // null. The caller then restores visibility or continues placing the card.
        if (selectedCardTakesCard()) {
            if (v != null) {
                selectedCard.attachChild(v);
                return true;
            }
        }
        return false;
    }

    private ImageViewTwoState cloneCardIntoContainer(ImageViewTwoState v) {
        try {
            // Expects v to sit in a RecyclerView with a CardsAdapter. The card is removed from
            // that list before it is copied here.
            RecyclerView recycler = (RecyclerView)v.getParent();
            CardsAdapter adapter = (CardsAdapter)recycler.getAdapter();
            adapter.removeCard(recycler.getLayoutManager().getPosition(v));

            LayoutInflater inflater = LayoutInflater.from(getContext());
            ImageViewTwoState clone = (ImageViewTwoState) inflater.inflate(R.layout.element_card, this, false);
            clone.setImageDrawable(v.getDrawable());
            // Copies both image links, the state, both bitmaps, the substrate flag and the deck
            // id, so the clone stands in fully for the dragged view.
            clone.setImageLink(1, v.getImageLink(1));
            clone.setImageLink(0, v.getImageLink(0));
            clone.setState(v.getState());
            clone.setFrontImageBitmap(v.getFrontImageBitmap());
            clone.setBackImageBitmap(v.getBackImageBitmap());
            clone.setIsSubstrate(v.isSubstrate());
            clone.setDeckId(v.getDeckId());
            // Goes through this class's addView, so the clone also gets the current scale and a
            // gesture listener.
            addView(clone);
            return clone;
        } catch (OutOfMemoryError err) {
            // On OutOfMemoryError, an "OutOfMemory" event is logged with the current child count
            // and the original view is returned instead.
            Bundle params = new Bundle();
            params.putInt("children", getChildCount());
            analytics.logEvent("OutOfMemory", params);
        }
        return v;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        ImageViewTwoState view;
        switch(event.getAction()){
            case DragEvent.ACTION_DRAG_ENDED:
                View elem = (View) event.getLocalState();
                // A card from this board whose drop failed is shown again. Views from elsewhere
                // are left alone here.
                if(elem.getParent() == this) {
                    if(!event.getResult()){
                        elem.setVisibility(View.VISIBLE);
                    }
                }
                // dragCallback is used without a null check, so setWorkContainerDragListener must
                // be called before any drag reaches this view.
                dragCallback.onDragEnded();
                break;
            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true for ACTION_DRAG_STARTED is what makes Android deliver the rest of
                // this drag's events to this view.
                dragCallback.onDragStarted();
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                return true;
            case DragEvent.ACTION_DROP:
                view = (ImageViewTwoState) event.getLocalState();
                float x = event.getX();
                float y = event.getY();

                ClipData data = event.getClipData();
                // A card dragged in from outside is cloned into the board first, so it is the
                // clone that gets placed.
                if(view.getParent()!=this) {
                    view = cloneCardIntoContainer(view);
                }
                PointF selectionOffset = readDropOffset(data);
                placeCard(view, x, y, selectionOffset);
                // A substrate card is placed and has dragging enabled once. Any other card is
                // attached to the hovered substrate if possible. A successful attach returns
                // false, which skips the visibility change and the tutorial.
                if (view.isSubstrate()){
                    if (view.isDragEnabled() == false) {
                        view.enableDrag(this);
                    }
                } else {
                    if(selectedCard != null) {
                        if(tryAttachCard(view)) {
                            return false;
                        }
                    }
                }
                view.setVisibility(VISIBLE);
                ((MainActivity)getContext()).showCardTutorial(view);
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            default:
                return false;
        }
        // ACTION_DRAG_ENDED breaks out of the switch and returns false here.
        return false;
    }

    private void placeCard(ImageViewTwoState card, float x, float y, PointF selectionOffset) {
        // A drop at (500, 400) with an offset of (40, 60) places the card at (460, 340). The point
        // where it was grabbed therefore lands under the finger.
        float dx = x - selectionOffset.x;
        float dy = y - selectionOffset.y;
        card.setX(dx);
        card.setY(dy);
        // Places the dropped card above the other cards.
        card.bringToFront();
    }

    private PointF readDropOffset(ClipData data) {
        if (data == null) return new PointF(0f, 0f);
        // Expects two clip items holding the grab offset's x and y as text, in unscaled units.
        String sx = data.getItemAt(0).getText().toString();
        String sy =  data.getItemAt(1).getText().toString();
        float dx = 0f;
        float dy = 0f;
        try {
            // With offsets "20" and "30" at scale 2 the result is (40, 60). A value that fails to
            // parse leaves the remaining offsets at 0.
            dx = Float.parseFloat(sx)*getScaleFactor();
            dy = Float.parseFloat(sy)*getScaleFactor();
        } catch (Exception e) {
        }
        return new PointF(dx, dy);
    }

    public interface WorkContainerDragListener {
        void onDragStarted();
        void onDragEnded();
    }
}
