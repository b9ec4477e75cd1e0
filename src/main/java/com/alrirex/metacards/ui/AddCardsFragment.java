/*
 * Builds a list of card front images in a RecyclerView backed by UserCardsAdapter, and sends the
 * whole list to the host activity as a Uri array after each change. The adapter calls back into
 * this fragment through UserCardsListener. Add opens a multi-select image picker, setting a card
 * opens a crop activity for that position, and readiness toggles a warning. Both kinds of result
 * return through onActivityResult, where the request code separates picker results from crop
 * results. The list survives recreation as strings under "front_uris".
 */
package com.alrirex.metacards.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.utils.CropUtils;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.List;

public class AddCardsFragment extends Fragment implements UserCardsAdapter.UserCardsListener {
    private RecyclerView recyclerView;
    /**
     * The adapter's Uris as last sent to the host. It is re-read from the adapter after every
     * change.
     */
    private List<Uri> selectedUris;
    private AddCardsListener listener;
    private LinearLayout warningLayout;

    public AddCardsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AddCardsFragment.
     */
    public static AddCardsFragment newInstance() {
        return new AddCardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_cards, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        warningLayout = view.findViewById(R.id.warning_message);
        final TextView counterView = view.findViewById(R.id.counter);

        // The adapter starts empty, and the observer below keeps the counter text in step with its
        // inserts, removals and changes.
        final UserCardsAdapter adapter = new UserCardsAdapter(new ArrayList<Uri>(), this);
        recyclerView.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // The counter shows the item count minus one, so an adapter holding 4 items
                // displays "3". onChanged does not refresh the counter; only the range
                // notifications do.
                String count = Integer.toString(adapter.getItemCount() - 1);
                counterView.setText(count);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                String count = Integer.toString(adapter.getItemCount() - 1);
                counterView.setText(count);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                String count = Integer.toString(adapter.getItemCount() - 1);
                counterView.setText(count);
            }

            @Override
            public void onChanged() {
                super.onChanged();
            }
        });

        // Restores the saved strings as Uris in their saved order and hands them to the adapter in
        // one addCards call.
        if (savedInstanceState != null) {
            ArrayList<String> front = savedInstanceState.getStringArrayList("front_uris");
            List<Uri> uris = new ArrayList<>(front.size());
            for (String uriString : front) {
                uris.add(Uri.parse(uriString));
            }
            adapter.addCards(uris);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the adapter's current Uris as strings. Nothing is stored when the adapter returns
        // null.
        List<Uri> uris = ((UserCardsAdapter)recyclerView.getAdapter()).getUris();
        if (uris != null) {
            ArrayList<String> front = new ArrayList<>(uris.size());
            for (Uri uri : uris) {
                front.add(uri.toString());
            }
            outState.putStringArrayList("front_uris", front);
        }
        super.onSaveInstanceState(outState);
    }

    public void openImagePicker () {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // EXTRA_ALLOW_MULTIPLE lets the picker return several images through ClipData. Request
        // code 102 stays below 10000, so its result takes the picker branch.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(
                Intent.createChooser(intent, "Select front images"),
                102
        );
    }

    private void startCropActivity(int cardPosition, Uri uri) {
        Intent cropIntent = CropUtils.createCropIntentAuto(getContext(), uri);
        // The card position is encoded in the request code by adding 10000, so position 3 becomes
        // 10003. onActivityResult subtracts 10000 to get 3 back.
        startActivityForResult(cropIntent, cardPosition + 10000);
    }

    @Override
    public void onCardSet(int cardPosition, Uri uri) {
        startCropActivity(cardPosition, uri);
    }

    @Override
    public void onAddClicked() {
        openImagePicker();
    }

    @Override
    public void onDeleteClicked(int position) {
        // NO_POSITION is -1, so only real positions from 0 upward remove a card and notify the
        // host.
        if (position > RecyclerView.NO_POSITION) {
            ((UserCardsAdapter)recyclerView.getAdapter()).removeCard(position);
            // Re-read after the removal, so the host gets the cards that are left.
            selectedUris = ((UserCardsAdapter)recyclerView.getAdapter()).getUris();
            Uri[] allCards = new Uri[selectedUris.size()];
            listener.onCardsSelected(selectedUris.toArray(allCards));
        }
    }

    @Override
    public void onReadyChanged(boolean ready) {
        // The warning stays visible for as long as the adapter reports that the cards are not
        // ready.
        setWarningVisible(!ready);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement AddCardsListener, because listener is called without a
        // null check after picks, crops and deletes.
        if (context instanceof AddCardsListener) {
            listener = (AddCardsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddBackImageFragmentListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            // A crop result stores its output Uri at the position decoded from the request code.
            if (requestCode >= 10000) {
                Uri croppedUri = UCrop.getOutput(data);
                int cardPosition = requestCode - 10000;
                ((UserCardsAdapter)recyclerView.getAdapter()).setCardUri(cardPosition, croppedUri);
            } else {
                ArrayList<Uri> selection = new ArrayList<>();
                ClipData clipData = data.getClipData();
                UserCardsAdapter adapter = ((UserCardsAdapter)recyclerView.getAdapter());
                // totalUris starts at 1 so that a single pick returned without ClipData passes the
                // check below. With ClipData it becomes the item count, so picking 3 images adds 3
                // Uris. An empty ClipData returns early and the host is not notified.
                int totalUris = 1;
                if (clipData != null) {
                    totalUris = clipData.getItemCount();
                    for (int i = 0; i < totalUris; i++) {
                        selectedImageUri = clipData.getItemAt(i).getUri();
                        selection.add(selectedImageUri);
                    }
                }
                if (totalUris <= 0) return;
                // With no ClipData, the one Uri from getData is added on its own.
                if (clipData == null) selection.add(selectedImageUri);
                adapter.addCards(selection);
            }

            // In both branches the host receives the entire adapter list, not only the new or
            // cropped entries.
            selectedUris = ((UserCardsAdapter)recyclerView.getAdapter()).getUris();

            Uri[] allCards = new Uri[selectedUris.size()];
            listener.onCardsSelected(selectedUris.toArray(allCards));
        }
    }

    private void setWarningVisible (boolean visible) {
        // GONE rather than INVISIBLE, so a hidden warning also takes up no layout space.
        if (visible) {
            warningLayout.setVisibility(View.VISIBLE);
        } else {
            warningLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface AddCardsListener {
        void onCardsSelected(Uri[] uris);
    }
}
