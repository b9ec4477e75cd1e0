/*
 * Lists images picked by the user as PendingImage entries behind a fixed add button at position 0,
 * so adapter position p shows cards[p - 1]. When Picasso finishes loading a card, the bitmap is
 * checked for a two-thirds ratio. The card is then framed, marked ready or not, and the listener
 * gets the combined readiness of all cards. Positions reach the listener in two forms: onCardSet
 * and setCardUri use the list index, while onDeleteClicked reports, and removeCard expects, the
 * adapter position. Readiness is reported again after every successful load and every removal.
 */
package com.alrirex.metacards.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.alrirex.metacards.R;
import com.alrirex.metacards.data.model.PendingImage;
import com.alrirex.metacards.utils.CropUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for user cards, with an add button at position 0.
 */

public class UserCardsAdapter extends RecyclerView.Adapter {
    /**
     * One entry per user image, holding its uri and ready flag. Index i is shown at adapter
     * position i + 1.
     */
    private List<PendingImage> cards;
    private UserCardsListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((UserCardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createUserCardViewHolder(viewGroup, viewType);
    }

    public interface UserCardsListener {
        void onCardSet(int index, Uri uri);

        void onDeleteClicked(int index);

        void onAddClicked();

        void onReadyChanged(boolean ready);
    }

    class UserCardViewHolder extends RecyclerView.ViewHolder {
        private ImageView addButton, deleteButton, statusIcon;

        UserCardViewHolder(View itemView) {
            super(itemView);
            // Both item types inflate the same layout, so the add button is the same image view
            // that shows a card's picture.
            addButton = itemView.findViewById(R.id.add_card_view);
            deleteButton = itemView.findViewById(R.id.delete_card);
            statusIcon = itemView.findViewById(R.id.status_card);
        }

        /**
         * Used for position 0. A tap asks the listener to add cards, and the delete and status
         * views are hidden.
         */
        void showAddButton() {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddClicked();
                }
            });
            deleteButton.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            addButton.setScaleType(ImageView.ScaleType.CENTER);
        }

        void bindCard(final Uri uri) {
            // The image is resized to fit inside 500 by 750 pixels, itself a 2:3 box, and the
            // callback then judges the loaded bitmap's proportions.
            Picasso.get()
                    .load(uri)
                    .centerInside()
                    .resize(500, 750)
                    .into(addButton, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The holder may have been unbound before the load finished;
                            // NO_POSITION would otherwise read cards[-2].
                            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return;
                            }
                            // The loaded image is read back from the view as a BitmapDrawable to
                            // check its ratio.
                            Bitmap b = ((BitmapDrawable) addButton.getDrawable()).getBitmap();
                            if (CropUtils.isTwoThirdsRatio(b)) {
                                // setForeground needs API 23 (M). Older versions show only the
                                // status icon.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    addButton.setForeground(addButton.getContext().getDrawable(R.drawable.frame_green_card));
                                }
                                statusIcon.setImageResource(R.drawable.ic_check_circle);
                                // The flag is stored at adapter position minus one, the list index
                                // of this card.
                                cards.get(getAdapterPosition()-1).setReady(true);
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    addButton.setForeground(addButton.getContext().getDrawable(R.drawable.frame_red_card));
                                }
                                statusIcon.setImageResource(R.drawable.ic_warning);
                                cards.get(getAdapterPosition()-1).setReady(false);
                            }
                            // Every successful load updates the overall state, so a single card
                            // outside the ratio keeps the reported value false.
                            listener.onReadyChanged(allReady());
                        }

                        @Override
                        public void onError(Exception e) {
                            Crashlytics.log(Log.ERROR, "UserCardsAdapter", e.getMessage());
                            e.printStackTrace();
                        }
                    });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the adapter position, not the list index. removeCard takes this same
                    // value and subtracts one.
                    listener.onDeleteClicked(getAdapterPosition());
                }
            });
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the list index, matching setCardUri, which adds the offset back when
                    // notifying.
                    listener.onCardSet(getAdapterPosition()-1, uri);
                }
            });
        }
    }

    public UserCardsAdapter(List<Uri> uris, UserCardsListener listener) {
        cards = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            cards.add(new PendingImage(uri));
        }

        this.listener = listener;
    }

    public UserCardViewHolder createUserCardViewHolder(ViewGroup parent, int viewType) {
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_card, parent, false);
        return new UserCardViewHolder(cardView);
    }

    public void bindViewHolder(UserCardViewHolder holder, int position) {
        // Type 0 is given only to position 0, so every other holder maps to cards[position - 1].
        if(holder.getItemViewType() == 0){
            holder.showAddButton();
        } else {
            holder.bindCard(cards.get(position-1).getUri());
        }
    }

    @Override
    public int getItemCount() {
        if (cards != null) {
            //add 1 for add button in recyclerview
            return cards.size() + 1;
        } else {
            return 1;
        }
    }

    public void setCardUri(int index, Uri uri) {
        cards.get(index).setUri(uri);
        notifyItemChanged(index + 1);
    }

    public void addCards(List<Uri> newUris) {
        for (Uri uri: newUris) {
            cards.add(new PendingImage(uri));
        }
        // The start is the old list size plus one for the button. For example, two cards plus
        // three new ones gives size 5 and start 5 - 3 + 1 = 3, so positions 3 to 5 are inserted.
        notifyItemRangeInserted(cards.size() - newUris.size() + 1, newUris.size());
    }

    public void removeCard(int position) {
        cards.remove((position - 1)); //offset for the add button at position 0
        notifyItemRemoved(position);
        // Removing the only card that failed the ratio check can make all remaining cards ready,
        // so readiness is reported again.
        listener.onReadyChanged(allReady());
    }

    /**
     * Builds a new list of the current uris in display order, without the add button.
     */
    public List<Uri> getUris() {
        List<Uri> uris = new ArrayList<>(cards.size());
        for (PendingImage image : cards) {
            uris.add(image.getUri());
        }
        return uris;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * True for an empty list, and otherwise true only if every entry's isReady() returns true.
     */
    private boolean allReady() {
        boolean ready = true;
        for (PendingImage image : cards) {
            ready &= image.isReady();
        }
        return ready;
    }
}
