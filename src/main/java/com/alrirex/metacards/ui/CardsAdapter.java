/*
 * Shows the cards of one deck in a RecyclerView, each as an ImageViewTwoState holding the shared
 * back image in slot 0 and one front image in slot 1. The constructor shuffles the list returned
 * by deck.getFrontImages() in place and starts with every card face down. bindCard then applies
 * the adapter-wide faceDown flag to each card as it is bound. Each card view gets its own gesture
 * listener, which starts a drag with a scaled CardDragShadow when a press is shown and flips every
 * visible card on a double tap. removeCard and insertRandomCard change the shared list and notify
 * the RecyclerView.
 */
package com.alrirex.metacards.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.alrirex.metacards.R;
import com.alrirex.metacards.data.ImageLoader;
import com.alrirex.metacards.data.model.Deck;

import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Adapter that manages the displayed cards of one deck.
 */

public class CardsAdapter extends RecyclerView.Adapter {

    private String tag = getClass().getSimpleName();
    private String backImage;
    private List<String> frontImages;
    /**
     * faceDown sets the state that newly bound cards take: true means state 0, the back link.
     * substrate is copied onto every bound card view.
     */
    private boolean faceDown, substrate;
    private int deckId;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createCardViewHolder(viewGroup, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((CardViewHolder) holder);
    }

    /**
     * A GestureListener that initiates drag and drop from a press and flips the cards from a double tap.
     */
    private class CardGestureListener extends GestureDetector.SimpleOnGestureListener {

        ImageViewTwoState cardView;

        public CardGestureListener(ImageViewTwoState cardView) {
            this.cardView = cardView;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // Dragging starts only once both the back and front bitmaps are present, so an earlier
            // press does nothing.
            if (cardView.hasBothBitmaps()) {
                startCardDrag(e.getX(), e.getY());
            }
        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Toggling the adapter flag as well as the visible cards makes cards bound later by
            // scrolling match the flipped ones. Every child of the parent RecyclerView is cast to
            // ImageViewTwoState, so that list may hold only card views.
            CardsAdapter.this.toggleFaceDown();
            RecyclerView recyclerView = (RecyclerView) cardView.getParent();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                ((ImageViewTwoState) recyclerView.getChildAt(i)).flip();
            }
            return true;
        }

        /**
         * Starts a drag of the card from the touch point.
         * The card is hidden once the drag has started.
         *
         * @param x x coordinate of touch point
         * @param y y coordinate of touch point
         */
        private void startCardDrag(float x, float y) {
            CardDragShadow shadow = new CardDragShadow(cardView, x, y);

            // The touch point travels as two plain-text clip items, x first and y second, so a
            // drop handler reads them back by index.
            ClipData.Item xItem = new ClipData.Item(Float.toString(x));
            ClipData.Item yItem = new ClipData.Item(Float.toString(y));
            ClipData data = new ClipData("touchPoint", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, xItem);
            data.addItem(yItem);

            // The card view itself is passed as the local state. It is hidden only if the drag
            // really started, and bindCard makes it visible again when the holder is reused.
            if (cardView.startDrag(data, shadow, cardView, 0)) {
                cardView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public CardsAdapter(Deck deck) {
        frontImages = deck.getFrontImages();
        Collections.shuffle(frontImages);
        backImage = deck.getBackImage();
        faceDown = true;
        deckId = deck.getId();
        substrate = deck.isSubstrate();
    }

    public void toggleFaceDown() {
        faceDown = !faceDown;
    }

    public boolean matchesDeck(int id) {
        return deckId == id;
    }

    public void insertRandomCard(String url) {
        // nextInt(size + 1) allows every gap, including the end. For example, with 5 cards the
        // index is 0 to 5, and 5 appends.
        int index = new Random(System.currentTimeMillis()).nextInt(frontImages.size() + 1);
        frontImages.add(index, url);
        notifyItemInserted(index);
    }

    /**
     * Creates an empty CardViewHolder.
     *
     * @param parent parent ViewGroup
     * @param viewType unused
     * @return CardViewHolder
     */
    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.element_card, parent, false);
        // The inflated root is cast directly, so element_card's root view must be an
        // ImageViewTwoState.
        ImageViewTwoState imageView = (ImageViewTwoState) cardView;
        imageView.setGestureListener(new CardGestureListener(imageView));
        return new CardViewHolder(cardView);
    }

    /**
     * Fills a CardViewHolder with all relevant fields.
     *
     * @param holder   holder to be filled
     * @param position number of viewholder
     */
    public void bindCard(CardViewHolder holder, int position) {
        ImageViewTwoState cardView = holder.cardView;
        // The old drawable is cleared and the hourglass shown before the new links are set, so a
        // recycled view does not keep showing the previous card.
        cardView.setImageDrawable(null);
        cardView.setImageResource(R.drawable.ic_hourglass_card);
        cardView.setImageLink(0, backImage);
        cardView.setImageLink(1, frontImages.get(position));
        cardView.setDeckId(deckId);
        cardView.setIsSubstrate(substrate);
        // State 0 selects the back link set above and state 1 the front link.
        cardView.setState(faceDown ? 0 : 1);
        cardView.loadImages();
        cardView.setVisibility(View.VISIBLE);
    }

    public void recycleViewHolder(CardViewHolder holder) {
        // Pending loads for this view are cancelled through ImageLoader before the holder returns
        // to the pool.
        ImageLoader.cancel(holder.cardView);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return frontImages.size();
    }

    public void removeCard(int position) {
        // NO_POSITION is logged and nothing is removed. Other out-of-range positions reach
        // List.remove and throw.
        if (position == RecyclerView.NO_POSITION) {
            Crashlytics.log("CardsAdapter.removeItem() called with index -1");
        } else {
            frontImages.remove(position);
            notifyItemRemoved(position);
        }
    }

    public int getDeckId() {
        return deckId;
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        ImageViewTwoState cardView;

        public CardViewHolder(View itemView) {
            super(itemView);
            cardView = (ImageViewTwoState) itemView;
        }
    }
}
