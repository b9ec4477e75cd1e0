/*
 * Shows a user's decks after headerCount leading slot items. Each slot adds a deck or, at position
 * 0 when the demo slot is enabled, opens the demo. Deck items show the deck's name and back image.
 * The image is loaded from a resolved download url for ids below 2000 and from a local file path
 * otherwise. Taps and delete taps go to the listener with the bound deck. Position p at or after
 * headerCount maps to decks[p - headerCount], and setDecks swaps the whole list and rebinds every
 * item.
 */
package com.alrirex.metacards.ui;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.utils.ImagePaths;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UserDecksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Number of slot items before the first deck. getItemCount and the position-to-index mapping
     * both add or subtract it.
     */
    private int headerCount;
    private boolean demoSlotEnabled;
    private List<Deck> decks;
    private UserDecksListener listener;

    public interface UserDecksListener {
        void onDeckClicked(Deck deck);
        void onDeleteDeck(int deckId);
        void onAddSlotClicked();
        void onDemoSlotClicked();
    }

    public UserDecksAdapter(UserDecksListener listener, int headerCount, List<Deck> decks) {
        this.headerCount = headerCount;
        this.decks = decks;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 1 (add slot) and 3 (demo slot) share the empty-slot layout. Keeping them as
        // separate view types means a holder changed by showDemoSlot is only reused for the demo
        // slot.
        if(viewType == 1 || viewType == 3) {
            View emptySlotView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty_slot, parent, false);
            holder =  new EmptySlotViewHolder(emptySlotView);
        } else {
            View userDeckView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_deck, parent, false);
            holder = new UserDeckViewHolder(userDeckView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(demoSlotEnabled && position == 0) {
            ((EmptySlotViewHolder) holder).showDemoSlot();
        }

        // Add slots need no binding, because their click listener is set once in the holder's
        // constructor.
        if(position >= headerCount) {
            Deck deck = decks.get(position - headerCount);
            ((UserDeckViewHolder) holder).bindDeck(deck);
        }
    }

    @Override
    public int getItemCount() {
        // For example, headerCount 1 and three decks gives four items, and position 2 shows
        // decks[1].
        return decks.size() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {
        if(position >= headerCount) {
            //DeckView
            return 2;
        } else {
            //HeaderView
            if(demoSlotEnabled && position == 0) {
                //demo slot
                return 3;
            } else {
                //add button
                return 1;
            }
        }
    }

    class UserDeckViewHolder extends RecyclerView.ViewHolder {
        private ImageView backImageView, deleteButton;
        private TextView nameView;
        private Deck deck;

        UserDeckViewHolder(View itemView) {
            super(itemView);
            backImageView = itemView.findViewById(R.id.back_image);
            nameView = itemView.findViewById(R.id.deck_name);
            deleteButton = itemView.findViewById(R.id.delete_deck);

            // Both listeners are set once here and read the deck field at tap time, so they follow
            // each rebinding.
            itemView.setOnClickListener(view -> onItemClick(view));
            deleteButton.setOnClickListener(view -> onDeleteClick(view));
        }

        private void onItemClick(View v) {
            listener.onDeckClicked(deck);
        }

        private void onDeleteClick(View v) {
            listener.onDeleteDeck(deck.getId());
        }

        public void bindDeck(Deck deck) {
            this.deck = deck;
            nameView.setText(this.deck.getName());

            String backImage = this.deck.getBackImage();
            if(this.deck.getId() < 2000) {
                //remote deck
                // The placeholder shows until the url comes back, and a url that comes back after
                // the holder was bound to another deck is dropped.
                Picasso.get().cancelRequest(backImageView);
                backImageView.setImageResource(R.drawable.ic_hourglass_card);
                ImagePaths.fetchDownloadUrl(backImage, uri -> {
                    // The check compares references, so it passes only while this holder is still
                    // bound to the same Deck object.
                    if (deck == this.deck) loadBackImage(uri);
                });
            } else {
                //local deck
                Picasso.get().load("file://" + backImage)
                        .placeholder(R.drawable.ic_hourglass_card)
                        .error(android.R.drawable.stat_notify_error)
                        .into(backImageView);
            }

        }

        /**
         * Uses the same placeholder and error drawable as the local-file path.
         */
        private void loadBackImage(Uri uri) {
            Picasso.get().load(uri)
                    .placeholder(R.drawable.ic_hourglass_card)
                    .error(android.R.drawable.stat_notify_error)
                    .into(backImageView);
        }

    }

    class EmptySlotViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView addSlotView;
        EmptySlotViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddSlotClicked();
                }
            });
            titleView = itemView.findViewById(R.id.slot_title);
            addSlotView = itemView.findViewById(R.id.add_slot);
        }

        /**
         * Replaces the title, icon and click listener set by the constructor, so this holder then
         * opens the demo instead of adding a deck.
         */
        void showDemoSlot() {
            titleView.setText(R.string.demo_slot);
            addSlotView.setImageResource(R.drawable.ic_giftcard);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDemoSlotClicked();
                }
            });
        }
    }

    /**
     * The whole list is replaced and every item is rebound. headerCount stays as it was.
     */
    public void setDecks(List<Deck> decks) {
        this.decks = decks;
        notifyDataSetChanged();
    }
}
