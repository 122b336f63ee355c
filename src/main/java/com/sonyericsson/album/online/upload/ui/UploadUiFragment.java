/*
 * Lets the user choose a target album and then start an upload. newInstance copies the album id
 * and name from an intent into the fragment arguments. onCreateView finds the spinner and button,
 * and onActivityCreated then fills the spinner's list and attaches the listeners. Releasing a
 * touch on the spinner, or pressing center or enter on it, opens AlbumPicker when a network is
 * available. The picker's result replaces the stored id and the list's single entry. The share
 * button asks the host UploadActivity for an upload intent, starts that service and finishes the
 * activity.
 */
package com.sonyericsson.album.online.upload.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.upload.UploadActivity;
import com.sonyericsson.album.online.upload.picker.AlbumPicker;
import com.sonyericsson.album.tracker.TrackingUtil;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;

public class UploadUiFragment extends Fragment {
    /**
     * Tags the AlbumPicker launch so that onActivityResult can match the result to it; results
     * with any other request code are ignored.
     */
    private static final int ALBUM_REQUEST_CODE = 74;

    private String mAlbumId;
    private Spinner mAlbumSpinner;
    private ArrayAdapter<String> mSpinnerAdapter;
    private ArrayList<String> mList = new ArrayList<String>();
    private Button mShareButton;

    /**
     * data must not be null. A missing extra is stored as a null argument, and a null ALBUM_ID
     * later shows the library-only label.
     */
    public static UploadUiFragment newInstance(Intent data) {
        UploadUiFragment f = new UploadUiFragment();

        Bundle args = new Bundle();
        args.putString("ALBUM_ID", data.getStringExtra("ALBUM_ID"));
        args.putString("ALBUM_NAME", data.getStringExtra("ALBUM_NAME"));
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; if they are absent, getArguments() returns null
        // and this line throws.
        mAlbumId = getArguments().getString("ALBUM_ID");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the spinner and button that setupButtons wires are already
        // set.
        setupButtons(getArguments());
    }

    @Override
    public void onDestroy() {
        // Drops the touch listener, whose anonymous class holds a reference to this fragment.
        mAlbumSpinner.setOnTouchListener(null);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.upload_ui_fragment, null);
        mAlbumSpinner = (Spinner)v.findViewById(R.id.album_spinner);
        mShareButton = (Button)v.findViewById(R.id.share_button);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so any returned intent with this request code replaces the
        // album.
        if (requestCode == ALBUM_REQUEST_CODE && data != null) {
            mAlbumId = data.getStringExtra("ALBUM_ID");
            mList.clear();
            mList.add(data.getStringExtra("ALBUM_NAME"));
            // mSpinnerAdapter wraps mList itself, so clearing and re-adding entries shows up once
            // the adapter is notified.
            mSpinnerAdapter.notifyDataSetChanged();
        }
    }

    private void setupButtons(Bundle arguments) {
        // An entry that is already present is kept, so a repeat call on the same instance does not
        // add a second one. Each path leaves exactly one entry, which the share button reads at
        // index 0.
        if (mList.size() == 0) {
            if (mAlbumId != null) {
                mList.add(arguments.getString("ALBUM_NAME"));
            } else {
                mList.add(getString(R.string.album_library_only));
            }
        }
        mSpinnerAdapter = new ArrayAdapter<String>(
                getActivity().getApplicationContext(),
                android.R.layout.simple_spinner_item, mList);
        mAlbumSpinner.setAdapter(mSpinnerAdapter);

        mAlbumSpinner.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key release opens the picker, so one press launches it once. The
                // key-down event returns false and is passed on to the spinner.
                if (((KeyEvent.KEYCODE_DPAD_CENTER == keyCode) || (KeyEvent.KEYCODE_ENTER == keyCode))
                        && (KeyEvent.ACTION_UP == event.getAction())) {
                    boolean connected = Utils.hasNetworkConnectivity(getActivity());
                    if (connected) {
                        Intent intent = new Intent().setClass(getActivity(), AlbumPicker.class);
                        intent.putExtra("ALBUM_ID", mAlbumId);
                        startActivityForResult(intent, ALBUM_REQUEST_CODE);
                    } else {
                        showNetworkErrorToast();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        mAlbumSpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                // Down and move events return false and reach the spinner's default handling. Only
                // the release opens the picker.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    boolean connected = Utils.hasNetworkConnectivity(getActivity());
                    if (connected) {
                        Intent intent = new Intent().setClass(getActivity(), AlbumPicker.class);
                        intent.putExtra("ALBUM_ID", mAlbumId);
                        startActivityForResult(intent, ALBUM_REQUEST_CODE);
                    } else {
                        showNetworkErrorToast();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean connected = Utils.hasNetworkConnectivity(getActivity());
                if (connected) {
                    TrackingUtil.trackEvent("UPLOAD_SERVICE", "upload", "", 0);
                    // Holds either the picked album name or the library-only label; mAlbumId stays
                    // null in the library-only case.
                    String albumName = mList.get(0);
                    // The host activity must be an UploadActivity, otherwise this cast throws
                    // ClassCastException.
                    Intent uploadIntent = ((UploadActivity)getActivity())
                            .getUploadImageIntent(getActivity().getApplicationContext(), mAlbumId,
                                    albumName);
                    getActivity().startService(uploadIntent);
                    Toast.makeText(getActivity(), R.string.uploading_toast_text, Toast.LENGTH_LONG)
                            .show();
                    // The upload runs in the started service, so closing the activity here does
                    // not stop it.
                    getActivity().finish();
                } else {
                    showNetworkErrorToast();
                }
            }
        });
    }

    private void showNetworkErrorToast() {
        Toast.makeText(getActivity(), R.string.album_online_update_no_network_toast_txt,
                Toast.LENGTH_SHORT).show();
    }
}
