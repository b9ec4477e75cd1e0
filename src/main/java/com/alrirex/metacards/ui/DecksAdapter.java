/*
 * Lists decks as tappable back images, with a lock layer over decks that are not available and a
 * separate info button. The constructor sorts the given list in place, first by id. Then, if the
 * second deck is not available, it sorts by availability as well, so available decks come first.
 * Taps on the image go to onDeckClicked for available decks and to onLockedDeckClicked otherwise.
 * addCardToDeck and findDeck search by id in the same list that getDecks returns.
 */
package com.alrirex.metacards.ui;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.ImageLoader;
import com.alrirex.metacards.data.model.Deck;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter for the deck entries.
 */

public class DecksAdapter extends RecyclerView.Adapter {

    private String tag = getClass().getSimpleName();
    private List<Deck> decks;
    private DeckListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DeckViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDeckViewHolder(viewGroup, viewType);
    }


    public interface DeckListener {
        void onDeckClicked(Deck deck);

        void onLockedDeckClicked(int id, String deckName);

        void onDeckInfoClicked(Deck deck);
    }

    class DeckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Deck last bound. The image and info handlers read it at tap time, so they act on the
         * current binding.
         */
        private Deck deck;
        private AppCompatImageView deckImage;
        private ImageView lockLayer;
        private AppCompatImageView infoButton;

        DeckViewHolder(View itemView) {
            super(itemView);
            deckImage = itemView.findViewById(R.id.deck);
            lockLayer = itemView.findViewById(R.id.lock_layer);
            infoButton = itemView.findViewById(R.id.info_deck_button);
            deckImage.setOnClickListener(this);
        }

        void bind(int index) {
            deck = decks.get(index);
            String backImage = deck.getBackImage();
            ImageLoader.load(deckImage, backImage);
            // The argument is the availability flag. The lock layer shows only when the deck is
            // not available and is otherwise INVISIBLE, still taking up its space.
            setLockVisible(deck.isAvailable());
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDeckInfoClicked(deck);
                }
            });
        }

        private void setLockVisible(boolean visible) {
            if (!visible) {
                lockLayer.setVisibility(View.VISIBLE);
            } else {
                lockLayer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            if (deck.isAvailable()) {
                listener.onDeckClicked(deck);
            } else {
                listener.onLockedDeckClicked(deck.getId(), deck.getName());
            }
        }
    }

    public DecksAdapter(List<Deck> decks, DeckListener listener) {
        this.decks = decks;
        this.listener = listener;
        sortById();
        //sort locked decks to the end
        if (decks.size() > 1 && !decks.get(1).isAvailable()) {
            sortAvailableFirst();
        }
    }

    private void sortById() {
        Collections.sort(decks, new Comparator<Deck>() {
            @Override
            public int compare(Deck deck1, Deck deck2) {
                return compareDecks(deck1, deck2);
            }

            // Ids above 1000 come first in ascending order, then ids of 1000 or less in ascending
            // order. For example, ids 5, 1002, 3, 1001 sort to 1001, 1002, 3, 5. Comparing 1002
            // with 5 fails the first branch, because 5 is not above 1000, and returns -1 from the
            // second.
            public int compareDecks(Deck deck1, Deck deck2) {
                if (deck1.getId() > deck2.getId() && deck2.getId() > 1000) {
                    return 1;
                } else if (deck1.getId() > deck2.getId() && deck1.getId() > 1000) {
                    return -1;
                } else if (deck1.getId() < deck2.getId()
                        && (deck1.getId() > 1000 || deck2.getId() <= 1000)) {
                    return -1;
                } else if (deck1.getId() != deck2.getId()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void sortAvailableFirst() {
        Collections.sort(decks, new Comparator<Deck>() {
            @Override
            public int compare(Deck deck1, Deck deck2) {
                return compareDecks(deck1, deck2);
            }

            public int compareDecks(Deck deck1, Deck deck2) {
                // Collections.sort is stable, so returning 0 for equal availability keeps the id
                // order from sortById within each group.
                if (deck1.isAvailable() && !deck2.isAvailable()) {
                    return -1;
                } else if (!deck1.isAvailable() && deck2.isAvailable()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    public void addCardToDeck(int deckId, ImageViewTwoState card) {
        for (Deck d : decks) {
            if (d.getId() == deckId) {
                // The card's slot 1 link, its front image, is added to every deck with a matching
                // id. Nothing is rebound, since the bound views show only back images and lock
                // state.
                d.getFrontImages().add(card.getImageLink(1));
            }
        }
    }

    public List<Deck> getDecks() {
        return decks;
    }

    public Deck findDeck(int deckId) {
        for (Deck deck : decks) {
            if (deck.getId() == deckId) {
                return deck;
            }
        }
        // null when no deck in the list has the id.
        return null;
    }

    public DeckViewHolder createDeckViewHolder(ViewGroup parent, int viewType) {
        View deckView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.element_deck, parent, false);
        return new DeckViewHolder(deckView);
    }

    public void bindViewHolder(DeckViewHolder holder, int index) {
        holder.bind(index);
    }

    @Override
    public int getItemCount() {
        return decks == null ? 0 : decks.size();
    }


}
