/*
 * Lets the user choose one JPEG or PNG image for the back of a card, crop it, show it, and report
 * the resulting Uri to the host activity. The host must implement AddBackImageListener, or
 * onAttach throws. A picker result (request 101) is cropped by CropUtils.cropToCardSize and shown.
 * The picked image is then sent to a crop activity whose result (request 103) is read with
 * UCrop.getOutput and replaces it. The current Uri lives in backUri and is saved under "url"
 * across recreation. A Uri given to newInstance is stored under "back_uri", resolved through
 * ImagePaths, and loaded with Picasso.
 */
package com.alrirex.metacards.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.alrirex.metacards.R;
import com.alrirex.metacards.utils.CropUtils;
import com.alrirex.metacards.utils.ImagePaths;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

public class AddBackImageFragment extends Fragment {
    private static final String TAG = "AddBackImageFragment";
    ImageView backImageView;
    /**
     * The last picked or cropped image. It is what onSaveInstanceState stores and what
     * onBackImageSelected receives.
     */
    private Uri backUri;
    private AddBackImageListener listener;

    public AddBackImageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AddBackImageFragment.
     */
    public static AddBackImageFragment newInstance(Uri uri) {
        AddBackImageFragment fragment = new AddBackImageFragment();
        Bundle args = new Bundle();
        // A null uri leaves the arguments empty, so onCreateView preloads nothing and backUri
        // stays null.
        if (uri != null) args.putString("back_uri", uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_back_image, container, false);
        backImageView = view.findViewById(R.id.add_back_image);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });
        Bundle args = getArguments();
        if (args != null) {
            String backUriString = args.getString("back_uri");
            if (backUriString != null) {
                backUri = Uri.parse(backUriString);
                // The stored string is resolved asynchronously, and Picasso loads the returned Uri
                // when the callback fires. backUri meanwhile holds the unresolved string parsed as
                // a Uri.
                ImagePaths.fetchDownloadUrl(backUriString, new ImagePaths.UriCallback() {
                    @Override
                    public void onGetUri(Uri uri) {
                        Picasso.get().load(uri).into(backImageView);
                    }
                });
            }

        }
        // This runs after the arguments are read, so a saved "url" overrides "back_uri" for
        // backUri. The view then shows it directly with setImageURI.
        if (savedInstanceState != null) {
            String url = savedInstanceState.getString("url");
            if (url != null) {
                backUri = Uri.parse(url);
                backImageView.setImageURI(backUri);
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (backUri != null)
            outState.putString("url", this.backUri.toString());
        super.onSaveInstanceState(outState);

    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(
                Intent.createChooser(intent, "Select back image"),
                101
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result reports an error to the host and leaves backUri unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();

            Uri croppedUri = null;
            switch (requestCode) {
                case 101:
                    // The picked image is cropped at once and shown, and then the original pick
                    // goes to the crop activity. The 103 result later replaces both the view and
                    // backUri.
                    croppedUri = CropUtils.cropToCardSize(getContext(), data.getData());
                    backImageView.setImageURI(croppedUri);
                    backUri = croppedUri;
                    startCropActivity(selectedImageUri);
                    break;
                case 103:
                    // A null crop output is reported to the host and logged to Crashlytics, and
                    // the previous backUri is kept.
                    Uri resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        backImageView.setImageURI(resultUri);
                        backUri = resultUri;
                    } else {
                        listener.onBackImageError("onActivityResult: resultUri is null");
                        Crashlytics.log(Log.ERROR, TAG, "onActivityResult: resultUri is null");
                    }
                    break;
                default:
                    listener.onBackImageError("onActivityResult: unknown resultCode");
            }
            // This is reached for every OK result, including both error branches. The host
            // therefore receives whatever backUri currently holds, which may be an earlier value
            // or null.
            listener.onBackImageSelected(backUri);
        } else {
            listener.onBackImageError("onActivityResult: result code is not ok. Bug in UCrop or user cancelled.");
        }
    }

    private void startCropActivity(Uri uri) {
        Intent cropIntent = CropUtils.createCropIntentAuto(getContext(), uri);
        // Request code 103 routes the crop result to the UCrop branch of onActivityResult.
        startActivityForResult(cropIntent, 103);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // listener is used without a null check in onActivityResult, so the host activity must
        // implement the interface. onDetach clears it.
        if (context instanceof AddBackImageListener) {
            listener = (AddBackImageListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddBackImageFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface AddBackImageListener {
        void onBackImageSelected(Uri backUri);
        void onBackImageError(String error);
    }
}
