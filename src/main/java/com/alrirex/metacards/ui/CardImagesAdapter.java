/*
 * Shows a list of card image uris in a RecyclerView, followed by one trailing add slot, and passes
 * taps to a CardImagesListener. CardImageViewHolder binds each card in one of two ways. It loads a
 * device file directly, or it first resolves a download url through ImagePaths and then hands the
 * result to Picasso, sized to the laid-out image view. The uris list is shared between the adapter
 * and its holders. The delete handler shrinks it directly and addCards appends to it, and both
 * notify so that the slot stays at the last position.
 */
package com.alrirex.metacards.ui;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.utils.ImagePaths;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CardImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list, changed in place by addCards and by the delete handler. Adapter positions 0 to
     * size-1 index into it.
     */
    private List<Uri> uris;
    private CardImagesListener listener;

    public CardImagesAdapter(List<Uri> uris, CardImagesListener listener) {
        this.uris = uris;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cardImageView;
        // View type 0 is a card and any other type gets the empty-slot layout. Both are wrapped in
        // the same holder class, so the holder's findViewById lookups run on either layout.
        if(viewType == 0) {
            cardImageView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_user_card, parent, false);
        } else {
            cardImageView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_empty_slot, parent , false);
        }
        return new CardImageViewHolder(cardImageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position < uris.size()) {
            ((CardImageViewHolder) holder).bindCard(uris.get(position));
        } else {
            ((CardImageViewHolder) holder).showAddSlot();
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the add slot. With an empty list the slot is the only item, at
        // position 0.
        return uris.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The slot is the position equal to uris.size(). For example, with three uris, positions 0
        // to 2 are cards and 3 is the slot.
        if(position >= uris.size()) {
            //add slot
            return 1;
        } else {
            //card image
            return 0;
        }
    }

    /**
     * Only asks the RecyclerView to rebind the item at position. The uris list is left as it is.
     */
    public void removeCardAt(int position) {
        notifyItemChanged(position);
    }

    /**
     * New uris are appended after the existing cards, so the insert starts at the old size, where
     * the add slot was. For example, two cards plus three new ones inserts positions 2 to 4 and
     * moves the slot from 2 to 5.
     */
    public void addCards(List<Uri> newUris) {
        int start = uris.size();
        uris.addAll(newUris);
        notifyItemRangeInserted(start, newUris.size());
    }

    class CardImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView cardImage, deleteButton, statusIcon;
        /**
         * Uri this holder is currently bound to. The download-url callback compares against it to
         * detect that the holder was rebound.
         */
        private Uri uri;

        CardImageViewHolder(View itemView) {
            super(itemView);
            cardImage = itemView.findViewById(R.id.add_card_view);
            deleteButton = itemView.findViewById(R.id.delete_card);
            statusIcon = itemView.findViewById(R.id.status_card);
        }

        void bindCard(Uri uri) {
            this.uri = uri;
            // Resetting to the placeholder and cancelling any Picasso request still aimed at this
            // view keeps a recycled holder from showing or receiving the previous card's image.
            cardImage.setImageResource(R.drawable.ic_empty_image);
            cardImage.setScaleType(ImageView.ScaleType.CENTER);
            Picasso.get().cancelRequest(cardImage);
            // Uris whose text contains Android/ are loaded as local files by rewriting the scheme
            // to file. All others go through ImagePaths to resolve a download url first.
            if(this.uri.toString().contains("Android/")) {
                loadImage(uri.buildUpon().scheme("file").build());
            } else {
                // A url that comes back after the holder was bound to another card is dropped.
                ImagePaths.fetchDownloadUrl(uri.toString(), resolved -> {
                    if (uri.equals(this.uri)) loadResolvedUri(resolved);
                });
            }
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Card files follow the list, so the adapter position is the file index. The
                    // files after it shift down one index, so the names do too: the last one goes,
                    // and the cards after the removed one are bound again.
                    int position = getAdapterPosition();
                    listener.onDeleteClicked(position);
                    uris.remove(uris.size() - 1);
                    notifyItemRemoved(position);
                    // For example, with four cards and position 1 deleted, the list shrinks to
                    // three, item 1 is removed, and positions 1 and 2 are rebound.
                    notifyItemRangeChanged(position, uris.size() - position);
                }
            });
            // Card items never show the status icon here.
            statusIcon.setVisibility(View.GONE);

            // The lambda captures the uri passed to this bind, so a tap reports that uri together
            // with the holder's current adapter position.
            cardImage.setOnClickListener(v -> onCardClick(uri, v));
        }

        private void loadResolvedUri(Uri uri) {
            loadImage(uri);
        }

        private void onCardClick(Uri uri, View v) {
            // getAdapterPosition returns NO_POSITION while the holder is detached from the data,
            // and that value is passed to the listener as is.
            listener.onCardSelected(getAdapterPosition(), uri);
        }

        /**
         * Sets the holder up for the add slot. A tap on the image asks the listener to add cards,
         * and the delete and status views are hidden.
         */
        void showAddSlot() {
            cardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddClicked();
                }
            });
            deleteButton.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            cardImage.setScaleType(ImageView.ScaleType.CENTER);
        }

        /**
         * Load image into the image view.
         *
         * @param imageUri Uri to image
         */
        public void loadImage(final Uri imageUri) {
            // A width of 0 means the view has not been laid out yet, and resize needs real
            // dimensions, so the load waits for the first layout change that gives a non-zero
            // width. NO_CACHE makes Picasso skip its memory cache for both reading and writing.
            if (cardImage.getWidth() == 0) {
                cardImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        //called before image view is laid out
                        //so wait until width of image view has been set
                        if (cardImage.getWidth() == 0) {
                            // Layout passes that still report zero width are ignored, and the
                            // listener stays registered for the next one.
                            return;
                        }
                        Picasso.get().load(imageUri)
                                .placeholder(R.drawable.ic_empty_image)
                                .error(R.drawable.ic_error)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .resize(cardImage.getWidth(), cardImage.getHeight())
                                .into(cardImage);
                        //remove listener, otherwise it'd be executed multiple times
                        cardImage.removeOnLayoutChangeListener(this);
                    }
                });
            } else {
                //view already laid out, just put image directly
                Picasso.get().load(imageUri)
                        .placeholder(R.drawable.ic_empty_image)
                        .error(R.drawable.ic_error)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .resize(cardImage.getWidth(), cardImage.getHeight())
                        .into(cardImage);
            }
        }
    }

    /**
     * Callbacks for the holder's taps. onDeleteClicked and onCardSelected receive the adapter
     * position, which is also the index into uris.
     */
    public interface CardImagesListener {
        void onDeleteClicked(int index);
        void onCardSelected(int index, Uri uri);
        void onAddClicked();
    }
}
