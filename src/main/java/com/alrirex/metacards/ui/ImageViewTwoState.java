/*
 * A card view that keeps a back and a front bitmap and shows one of them according to state, where
 * 0 is the back and 1 the front. create builds a card from a Card model, starts loading both
 * sides, restores the stored mirror, rotation and child, and adds it to the container;
 * getParcelable turns the live fields back into a Card, recursing into the child. Mirroring,
 * rotating and combining replace the stored bitmaps with transformed copies, and the setters apply
 * the same transforms to bitmaps that arrive later. absoluteX and absoluteY hold the position
 * divided by the scale, so setScale can place the card again at any zoom.
 */
package com.alrirex.metacards.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.ImageLoader;
import com.alrirex.metacards.data.model.Card;

/**
 * View representing a MetaCards card
 */
public class ImageViewTwoState extends AppCompatImageView {
    private static final String TAG = "ImageViewTwoState";

    /**
     * Stays null until setGestureListener is called; onTouchEvent consumes nothing while it is
     * null.
     */
    GestureDetector gestureDetector;
    /**
     * A single slot: attachChild overwrites whatever listener was set before on this card or on
     * its child.
     */
    FrontImageLoadedListener frontImageLoadedListener;
    /**
     * Top-left offset of the child's front inside this card's front, set by combineWithChild so
     * the child sits centred.
     */
    float offsetX;
    float offsetY;
    /**
     * Set by create when a child is attached; combineWithChild otherwise falls back to the current
     * parent.
     */
    WorkContainer container;

    private String frontImageLink;
    private String backImageLink;

    private Bitmap frontImageBitmap;
    private Bitmap backImageBitmap;
    /**
     * The front as it was before the child's face was drawn onto it; restoreChild puts it back.
     */
    private Bitmap originalFrontBitmap;

    private DragCallback dragCallback;

    private int deckId;
    /**
     * Unscaled position: the overridden setX, setY, setTranslationX and setTranslationY store the
     * screen value divided by scale, and setScale multiplies it back.
     */
    private float absoluteX;
    private float absoluteY;
    /**
     * Divisor for the position overrides; it starts at 1 so positions set before any setScale call
     * are stored as given.
     */
    private float scale = 1f;
    /**
     * Substrate cards get drag enabled in create, and mirror does nothing on them.
     */
    private boolean substrate;
    private boolean dragEnabled;
    final float expandFactor;

    /**
     * showCurrentBitmap displays nothing for a value other than 0 or 1, while getCurrentBitmap
     * returns the back for any value but 1.
     */
    private int state = 0;
    /**
     * True while the front is shown mirrored; each mirror call toggles it, and setFrontImageBitmap
     * mirrors new fronts while it is set.
     */
    private boolean flipped;
    /**
     * Toggled by each rotate call; rotate and rotateBitmap both choose their matrix from it.
     */
    private boolean horizontal;
    private int rotationDegrees;

    /**
     * Kept in step with childCard: attachChild sets both and restoreChild clears both.
     */
    private boolean hasChild;
    private ImageViewTwoState childCard;


    /**
     * Listener installed by enableDrag on this card, so the view it receives is always this card.
     */
    private class DragHandler implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean handled = false;
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Returning true for the start event is what makes Android keep sending this
                    // view the later events of the same drag.
                    handled = true;
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    handled = true;
                    dragCallback.onDragEntered((ImageViewTwoState) v);
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    handled = true;
                    dragCallback.onDragExited();
                    break;

                case DragEvent.ACTION_DROP:
                    handled = true;
                    // The local state is the view passed to startDrag in startDragAt, so the
                    // callback gets the card being dragged, not this target card.
                    dragCallback.onDrop((ImageViewTwoState) event.getLocalState());
                    break;

                default:
                    break;
            }
            return handled;
        }
    }

    /**
     * create passes the WorkContainer here, so that container receives the enter, exit and drop
     * events of substrate cards.
     */
    public interface DragCallback {
        void onDragEntered(ImageViewTwoState card);

        void onDragExited();

        void onDrop(ImageViewTwoState card);
    }

    public interface FrontImageLoadedListener {
        void onFrontImageLoaded(Bitmap bitmap);
    }

    public ImageViewTwoState(Context context) {
        this(context, null);
    }

    public ImageViewTwoState(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A pivot at the top-left makes the scale set by setScale shrink the card toward getX and
     * getY, which is where setScale puts absoluteX times scale.
     */
    public ImageViewTwoState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        expandFactor = 1.3f; // Card View expands 30% when drag is enabled

        setPivotX(0);
        setPivotY(0);
    }

    /**
     * Inflating with the container as parent but not attaching gives the card layout params, which
     * enableDrag and rotate change in place.
     */
    public static ImageViewTwoState create(Context context, Card metaCard, WorkContainer container) {
        ImageViewTwoState card = (ImageViewTwoState) LayoutInflater.from(context)
                .inflate(R.layout.element_card, container, false);
        card.backImageLink = metaCard.backImageLink;
        card.frontImageLink = metaCard.frontImageLink;
        card.loadImages();

        card.setDeckId(metaCard.deckId);

        card.setIsSubstrate(metaCard.isSubstrate);
        if (card.isSubstrate()) {
            card.enableDrag(container);
        }

        card.setAbsoluteX(metaCard.absoluteX);
        card.setAbsoluteY(metaCard.absoluteY);
        // Assigned directly rather than through setState, which could call restoreChild; the side
        // is shown at showCurrentBitmap once both bitmaps exist.
        card.state = metaCard.state;
        card.rotationDegrees = metaCard.rotationDegrees;

        // With no front loaded yet, mirror only toggles flipped and animates; setFrontImageBitmap
        // then mirrors the bitmap when it arrives.
        if (metaCard.isFlipped)
            card.mirror();

        if (metaCard.hasChild) {
            // The child comes from this same method, so a chain of children is rebuilt
            // depth-first, each added to the container by its own call.
            card.attachChild(create(context, metaCard.childCard, container));
            card.container = container;
        }

        card.showCurrentBitmap();
        container.addView(card);

        // rotate toggles horizontal, so it is called once for a card stored as horizontal, with
        // the stored angle.
        if (metaCard.isHorizontal) {
            card.rotate(metaCard.rotationDegrees);
        }

        return card;
    }

    /**
     * Creates a Card Parcel
     */
    public Card getParcelable() {
        Card card = new Card();
        card.backImageLink = backImageLink;
        card.frontImageLink = frontImageLink;
        card.deckId = deckId;
        card.isSubstrate = substrate;
        card.absoluteX = absoluteX;
        card.absoluteY = absoluteY;
        card.state = state;
        card.isFlipped = flipped;
        card.isHorizontal = horizontal;
        card.hasChild = hasChild;
        card.rotationDegrees = rotationDegrees;

        if (hasChild)
            card.childCard = getChild().getParcelable();

        return card;
    }

    /**
     * Display back side image of card
     */
    public void setBackImageBitmap(Bitmap backImageBitmap) {
        this.backImageBitmap = backImageBitmap;
        // rotateBitmap runs while horizontal is true, so it takes its rotate-only branch and sizes
        // nothing from the view.
        if (horizontal) { // Keep rotation
            this.backImageBitmap = rotateBitmap(this.backImageBitmap, getWidth(), getHeight(), rotationDegrees);
        }
        showCurrentBitmap();
    }

    /**
     * Display front side image of card
     */
    public void setFrontImageBitmap(Bitmap frontImageBitmap) {
        if (flipped) { // Keep mirror state
            // mirrorBitmap is passed false here, which selects the plain negative x scale.
            this.frontImageBitmap = mirrorBitmap(frontImageBitmap, !flipped);
        } else {
            this.frontImageBitmap = frontImageBitmap;
        }
        if (horizontal) { // Keep rotation
            this.frontImageBitmap = rotateBitmap(this.frontImageBitmap, getWidth(), getHeight(), rotationDegrees);
        }
        showCurrentBitmap();
        if (frontImageLoadedListener != null) {
            // The parameter shadows the field, so the listener gets the bitmap as loaded, before
            // the mirror and rotation above.
            frontImageLoadedListener.onFrontImageLoaded(frontImageBitmap);
        }
    }

    /**
     * Shows image according to view state
     */
    public void showCurrentBitmap() {
        // Nothing is shown until both sides exist, so a half-loaded card keeps whatever image it
        // had.
        if (backImageBitmap != null && frontImageBitmap != null) {
            if (state == 0) {
                super.setImageBitmap(backImageBitmap);
            } else if (state == 1) {
                super.setImageBitmap(frontImageBitmap);
            }
        }
    }

    public void loadImages() {
        // Both links are needed; side 0 is the back and side 1 the front, the same numbering
        // setImageLink and getImageLink use.
        if (backImageLink != null && frontImageLink != null) {
            ImageLoader.loadSide(this, backImageLink, 0);
            ImageLoader.loadSide(this, frontImageLink, 1);
        }
    }

    public boolean hasBothBitmaps() {
        return backImageBitmap != null && frontImageBitmap != null;
    }

    public void setImageLink(int side, String imageUrl) {
        switch (side) {
            case 0:
                backImageLink = imageUrl;
                break;
            case 1:
                frontImageLink = imageUrl;
                break;
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    public String getImageLink(int side) {
        switch (side) {
            case 0:
                return backImageLink;

            case 1:
                return frontImageLink;

            default:
                return null;
        }
    }

    public Bitmap getFrontImageBitmap() {
        return frontImageBitmap;
    }

    public Bitmap getBackImageBitmap() {
        return backImageBitmap;
    }

    /**
     * Any state other than 1, including out-of-range values, yields the back.
     */
    public Bitmap getCurrentBitmap() {
        if (state == 1) {
            return frontImageBitmap;
        } else {
            return backImageBitmap;
        }
    }

    /**
     * Use {@link #setBackImageBitmap(Bitmap)} and {@link #setFrontImageBitmap(Bitmap)} instead
     */
    @Override
    @Deprecated
    public void setImageBitmap(Bitmap bm) {
        // This stores the bitmap for the current side without displaying it; the class itself
        // shows bitmaps through super.setImageBitmap to bypass this method.
        Log.w(TAG, "Use setBackImageBitmap and setFrontImageBitmap instead");
        switch (state) {
            case 0:
                backImageBitmap = bm;
                break;

            case 1:
                frontImageBitmap = bm;
                break;
        }
    }

    /**
     * Animate card flipping
     */
    public void flip() {
        // The Runnable runs at the midpoint of animateFlip, while the card is squeezed to zero
        // width, so the side swap is not seen.
        Runnable action = null;
        switch (state) {
            case 0:
                action = new Runnable() {
                    @Override
                    public void run() {
                        state = 1;
                        ImageViewTwoState.super.setImageBitmap(frontImageBitmap);
                    }
                };
                break;
            case 1:
                // A front-facing card with a child gives the child back at once and keeps state 1,
                // so the animation plays with a null action and the card shows its original front;
                // the next flip turns it to the back.
                if (hasChild) {
                    restoreChild();
                } else {
                    action = new Runnable() {
                        @Override
                        public void run() {
                            state = 0;
                            ImageViewTwoState.super.setImageBitmap(backImageBitmap);
                        }
                    };
                }
                break;
        }

        animateFlip(action);
    }

    /**
     * Set current card state
     *
     * @param state 0 for back side, 1 for front side
     */
    public void setState(int state) {
        this.state = state;
        if (state == 0 && hasChild) {
            restoreChild();
        }
    }

    /**
     * @return 0 for back side, 1 for front side
     */
    public int getState() {
        return this.state;
    }

    /**
     * Animate mirroring and update front bitmap
     */
    public void mirror() {
        // The front is transformed at once, but the view is redrawn only at the midpoint of the
        // animation; flipped is toggled after the transform because mirrorBitmap is passed its old
        // inverse.
        if (!substrate) {
            frontImageBitmap = mirrorBitmap(frontImageBitmap, !flipped);

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    showCurrentBitmap();
                }
            };
            animateFlip(action);
            flipped ^= true;
        }
    }

    /**
     * Both branches negate x; the second also shifts by the view width before doing so.
     * transformBitmap then builds a new bitmap from the matrix.
     */
    public Bitmap mirrorBitmap(Bitmap source, boolean mirror) {
        int w = getWidth();
        Matrix matrix = new Matrix();

        if (!mirror) {
            matrix.postScale(-1, 1);
        } else {
            matrix.preTranslate(w, 0);
            matrix.preScale(-1, 1);
        }

        return transformBitmap(matrix, source);
    }

    private void animateFlip(final Runnable action) {
        // The pivot is taken from the view's own left edge, where its translation starts, so a
        // card in the strip turns about its own centre too. Integer division happens before
        // scaling: width 101 at scale 2 gives getTranslationX() + 100.
        final float startX = getTranslationX() + (getWidth() / 2 * scale);

        // Squeezes the card horizontally to zero width over 75 ms; the listener then swaps in the
        // new image and widens it back over 75 ms, 150 ms in all.
        Animation shrinkAnimation = new ScaleAnimation(1f, 0f, 1f, 1f, startX, 0f);
        shrinkAnimation.setDuration(75);
        shrinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation expandAnimation = new ScaleAnimation(0f, 1f, 1f, 1f, startX, 0f);
                expandAnimation.setDuration(75);
                expandAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                // A null action, as in flip on a card with a child, still plays both halves
                // without changing the image.
                if (action != null)
                    action.run();

                startAnimation(expandAnimation);
            }
        });
        startAnimation(shrinkAnimation);
    }

    /**
     * Animate rotation and update bitmaps
     */
    public void rotate(int degrees) {
        this.rotationDegrees = degrees;

        // Width and height in the layout params are swapped, but getWidth and getHeight below
        // still report the size from the last layout pass, that is, the old box.
        final int width = getLayoutParams().width;
        final int height = getLayoutParams().height;

        getLayoutParams().height = width;
        getLayoutParams().width = height;

        int newWidth = getWidth();
        int newHeight = getHeight();

        final float startX = getTranslationX() + (newWidth / 2 * scale);
        final float startY = getTranslationY() + (newHeight / 2 * scale);

        // Starting at minus the angle and ending at zero makes the card appear to turn from its
        // old orientation into the new box.
        Animation animation = new RotateAnimation(-degrees, 0f, startX, startY);
        animation.setDuration(150);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        // Translate drawing to fit box
        Matrix transform = new Matrix();
        if (horizontal) {
            transform.postRotate(degrees);
            setX(getX() + ((newWidth - newHeight) / 2) * scale);
            setY(getY() - ((newWidth - newHeight) / 2) * scale);
        } else {
            transform.postRotate(degrees);
            transform.postTranslate(newWidth, newHeight);
            // Keeps the centre in place: a 100 by 140 card at (x, y) turning to horizontal moves
            // to (x - 20, y + 20) at scale 1, and the 140 by 100 box there has the same centre (x
            // + 50, y + 70).
            setX(getX() - ((newHeight - newWidth) / 2) * scale);
            setY(getY() + ((newHeight - newWidth) / 2) * scale);
        }
        horizontal ^= true;

        startAnimation(animation);

        // Both sides are turned so the image matches the swapped box whichever side is showing.
        frontImageBitmap = transformBitmap(transform, frontImageBitmap);
        backImageBitmap = transformBitmap(transform, backImageBitmap);
        // The uncombined front turns too, so restoreChild puts back a face that matches the card.
        if (hasChild) originalFrontBitmap = transformBitmap(transform, originalFrontBitmap);

        showCurrentBitmap();
    }

    /**
     * Rotate bitmap to fit inside bounds of card
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int newWidth, int newHeight, int degrees) {
        Matrix transform = new Matrix();
        if (horizontal) {
            transform.postRotate(degrees);
        } else {
            transform.postRotate(degrees);
            transform.postTranslate(newWidth, newHeight);
        }

        return transformBitmap(transform, bitmap);
    }

    /**
     * A null source gives null, which lets mirror and rotate run before the images have loaded.
     */
    private Bitmap transformBitmap(Matrix m, Bitmap src) {
        Bitmap transformed = null;
        if (src != null) {
            transformed = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
        }
        return transformed;
    }

    /**
     * Scales the card and places it at its absolute position times the scale
     */
    public void setScale(float scale) {
        this.scale = scale;

        float x = absoluteX * this.scale;
        float y = absoluteY * this.scale;

        super.setScaleX(scale);
        super.setScaleY(scale);
        super.setX(x);
        super.setY(y);
    }

    public float getAbsoluteX() {
        return absoluteX;
    }

    public void setAbsoluteX(float rawX) {
        absoluteX = rawX;
    }

    public float getAbsoluteY() {
        return absoluteY;
    }

    public void setAbsoluteY(float rawY) {
        absoluteY = rawY;
    }

    /**
     * Use {@link #setScale(float)} instead
     */
    @Override
    @Deprecated
    public void setScaleX(float scaleX) {
        Log.w(TAG, "Use setScale(float scale) instead");
        // Both axes route to setScale, so a single call sets X and Y scale to the same value and
        // moves the card too.
        setScale(scaleX);
    }

    /**
     * Use {@link #setScale(float)} instead
     */
    @Override
    @Deprecated
    public void setScaleY(float scaleY) {
        Log.w(TAG, "Use setScale(float scale) instead");
        setScale(scaleY);
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        // Example: at scale 2, setX(300) stores absoluteX 150, which setScale(1) later places at x
        // 150.
        absoluteX = x / scale;
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        absoluteY = y / scale;
    }

    @Override
    public void setTranslationX(float x) {
        super.setTranslationX(x);
        // Translation is treated as a scaled position by the same rule as setX.
        absoluteX = x / scale;
    }

    @Override
    public void setTranslationY(float y) {
        super.setTranslationY(y);
        absoluteY = y / scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a gesture detector every touch is refused, so the event passes on to views
        // behind the card.
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }

    public void setDeckId(int deckId) {
        this.deckId = deckId;
    }

    public int getDeckId() {
        return deckId;
    }

    public void setGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetector = new GestureDetector(getContext(), listener);
    }

    public boolean isSubstrate() {
        return substrate;
    }

    public void setIsSubstrate(boolean isSubstrate) {
        this.substrate = isSubstrate;
    }

    public void enableDrag(DragCallback callback) {
        // Guarded so a second call does not grow the card again; the layout grows by expandFactor,
        // 100 by 140 becoming 130 by 182, and the int cast truncates toward zero, so WRAP_CONTENT
        // and MATCH_PARENT keep their values.
        if (!dragEnabled) {
            if (frontImageBitmap != null) {
                // The copy is mutable, as combineWithChild's Canvas needs.
                frontImageBitmap = frontImageBitmap.copy(Bitmap.Config.RGB_565, true);
            }

            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            layoutParams.height *= expandFactor;
            layoutParams.width *= expandFactor;
            setLayoutParams(layoutParams);

            dragCallback = callback;
            setOnDragListener(new DragHandler());
            dragEnabled = true;
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * Sets the card's child and combines its front face
     */
    public void attachChild(final ImageViewTwoState child) {
        childCard = child;
        hasChild = true;

        Bitmap childFrontFace = child.getFrontImageBitmap();
        if (childFrontFace != null) {
            combineWithChild(child, childFrontFace);
        } else {
            child.setFrontImageLoadedListener(new FrontImageLoadedListener() {
                @Override
                public void onFrontImageLoaded(final Bitmap bitmap) {
                    if (frontImageBitmap == null) { // Wait for bitmap to be available
                        // By the time this fires, setFrontImageBitmap has already stored this
                        // card's front in the field, so only the child bitmap captured from the
                        // outer callback is needed here.
                        setFrontImageLoadedListener(new FrontImageLoadedListener() {
                            @Override
                            public void onFrontImageLoaded(Bitmap bm) {
                                combineWithChild(child, bitmap);
                            }
                        });
                    } else {
                        combineWithChild(child, bitmap);
                    }
                }
            });
        }
    }

    public void setFrontImageLoadedListener(FrontImageLoadedListener listener) {
        frontImageLoadedListener = listener;
    }

    /**
     * Needs frontImageBitmap set. Example: a 300 by 420 front and a 200 by 280 child give offsets
     * 50 and 70, centring the child.
     */
    private void combineWithChild(ImageViewTwoState child, Bitmap bitmap) {
        offsetX = (frontImageBitmap.getWidth() / 2) - (bitmap.getWidth() / 2);
        offsetY = (frontImageBitmap.getHeight() / 2) - (bitmap.getHeight() / 2);

        originalFrontBitmap = Bitmap.createBitmap(frontImageBitmap);
        // Canvas can only draw into a mutable bitmap, so the front is replaced by a mutable copy
        // before the child is drawn onto it.
        frontImageBitmap = frontImageBitmap.copy(Bitmap.Config.RGB_565, true);

        Canvas canvas = new Canvas(frontImageBitmap);
        canvas.drawBitmap(bitmap, offsetX, offsetY, null);

        if (container == null)
            container = (WorkContainer) getParent();

        if (container != null) {
            // The child leaves the container but stays referenced by childCard until restoreChild
            // adds it back.
            container.removeView(child);
        }

        // The combined front is displayed right away, whatever the current state holds.
        super.setImageBitmap(frontImageBitmap);
    }

    /**
     * Needs a child and a WorkContainer parent. The child is first taken from any parent, since
     * Android refuses to add a view that already has one, then placed at this card's position
     * above the other views.
     */
    public void restoreChild() {
        if (childCard.getParent() != null) {
            ((ViewGroup) childCard.getParent()).removeView(childCard);
        }

        ((WorkContainer) getParent()).addView(childCard);
        childCard.setVisibility(VISIBLE);
        childCard.setX(getX());
        childCard.setY(getY());
        childCard.bringToFront();
        hasChild = false;
        childCard = null;
        // Drops the combined image and shows the front as it was before the child was drawn on it.
        frontImageBitmap = originalFrontBitmap;

        super.setImageBitmap(frontImageBitmap);
    }

    public ImageViewTwoState getChild() {
        return childCard;
    }

    public boolean hasChild() {
        return hasChild;
    }

    /**
     * The touch point travels in the clip data as two plain-text items, x first, then y; any
     * exception is printed and the method returns false.
     */
    public boolean startDragAt(float rawX, float rawY) {
        boolean result = false;
        try {
            DragShadowBuilder shadow = new CardDragShadow(this, rawX, rawY);

            ClipData.Item itemX = new ClipData.Item(Float.toString(rawX));
            ClipData.Item itemY = new ClipData.Item(Float.toString(rawY));

            ClipData data = new ClipData("point", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, itemX);
            data.addItem(itemY);

            result = startDrag(data, shadow, this, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
