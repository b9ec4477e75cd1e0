/*
 * Shows two text fields for a deck's name and description, fills them from the arguments given to
 * newInstance, and returns their current text through getters for the host to read.
 */
package com.alrirex.metacards.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alrirex.metacards.R;

public class DeckNameFragment extends Fragment {
    private EditText deckNameInput;
    private EditText descriptionInput;

    public DeckNameFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeckNameFragment.
     */
    public static DeckNameFragment newInstance(String deckName, String description) {
        Bundle args = new Bundle();
        // These keys are read back in onCreateView, and each is copied into its field with
        // setText.
        args.putString("deck_name", deckName);
        args.putString("deck_description", description);
        DeckNameFragment fragment = new DeckNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_deck_name, container, false);
        deckNameInput = view.findViewById(R.id.deck_name);
        descriptionInput = view.findViewById(R.id.description);

        // The fields are filled from the arguments every time the view is created.
        Bundle args = getArguments();
        if (args != null) {
            String previousDeckName = args.getString("deck_name");
            String description = args.getString("deck_description");
            deckNameInput.setText(previousDeckName);
            descriptionInput.setText(description);
        }
        return view;
    }

    /**
     * The fields are assigned only in onCreateView, so these getters need the view to exist. They
     * return the text as typed, with no trimming.
     */
    public String getDeckName() {
        return deckNameInput.getText().toString();
    }

    public String getDescription() {
        return descriptionInput.getText().toString();
    }
}
