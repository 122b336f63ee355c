/*
 * Shows a dialog where the user types a name and an optional description for a new online album,
 * then creates the album and returns its id to the hosting activity. The Done button is enabled
 * only while the name field is non-empty. Pressing it hides the inputs, shows a progress indicator
 * and starts FetchAlbumIdTask. That task creates the album on the server through
 * SocialEngineUtils, takes the album id from the returned URI and records the album in the local
 * Albums provider. When the task finishes, the activity is finished with RESULT_OK and the id and
 * name as extras, or a failure toast is shown.
 */
package com.sonyericsson.album.online.upload.picker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.provider.Albums;
import com.sonyericsson.album.online.provider.AlbumsProvider;
import com.sonyericsson.album.online.upload.model.SocialEngineUtils;

/**
 * The AlbumNameDialogFragment is pop up which contains a TextEdit so the user can input a new album
 * name. The Dialog will be shown when in the list when you want to add a new album to your album
 * list which you can see in in the pop up.
 */
public class AlbumNameDialogFragment extends DialogFragment {

    private EditText mAlbumEditNameView;
    private EditText mAlbumEditDescriptionView;
    private TextView mAlbumNameTitle;
    private TextView mAlbumDescriptionTitle;
    private Button mDoneButton;
    /**
     * Made visible when Done is pressed, in place of the input fields and the button.
     */
    private ProgressBar mProgressBar;
    private TextView mProgressText;

    /**
     * Creates a new instance of the dialog.
     *
     * @return The AlbumNameDialogFragment which is a DialogFragment.
     */
    public static AlbumNameDialogFragment newInstance() {
        Bundle args = new Bundle();
        AlbumNameDialogFragment f = new AlbumNameDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.create_album_layout, container, false);
        mAlbumEditNameView = (EditText)v.findViewById(R.id.album_name_edit_text);
        mAlbumEditDescriptionView = (EditText)v.findViewById(R.id.album_description_edit_text);
        mAlbumNameTitle = (TextView)v.findViewById(R.id.album_name_text);
        mAlbumDescriptionTitle = (TextView)v.findViewById(R.id.album_description_text);
        mDoneButton = (Button)v.findViewById(R.id.create_album_button);
        getDialog().setTitle(R.string.album_dialog_title_text);
        // Starts disabled so an album cannot be created with an empty name; the watcher below
        // toggles it on each edit.
        mDoneButton.setEnabled(false);

        mProgressBar = (ProgressBar)v.findViewById(R.id.album_progress);
        mProgressText = (TextView)v.findViewById(R.id.album_progress_text);
        mAlbumEditNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked, so a name made only of spaces still enables Done.
                if (s.length() > 0) {
                    mDoneButton.setEnabled(true);
                } else {
                    mDoneButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up as soon as the dialog's view is created, so the name can be
        // typed at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing shows these views again, so Done cannot be pressed a second time to
                // start another task.
                mAlbumEditNameView.setVisibility(View.GONE);
                mAlbumEditDescriptionView.setVisibility(View.GONE);
                mAlbumNameTitle.setVisibility(View.GONE);
                mAlbumDescriptionTitle.setVisibility(View.GONE);
                mDoneButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager)getActivity()
                        .getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                // The field text is read here on the UI thread and handed to the task, because
                // doInBackground must not touch views. An empty description is still stored, since
                // createAlbum only skips a null one.
                new FetchAlbumIdTask(getActivity().getContentResolver(), mAlbumEditNameView
                        .getText()
                        .toString(), mAlbumEditDescriptionView.getText().toString()).execute();

            }
        });
        return v;
    }

    private class FetchAlbumIdTask extends AsyncTask<String, String, String> {
        private ContentResolver mContentResolver;
        private String mAlbumName;
        private String mAlbumDescription;

        public FetchAlbumIdTask(ContentResolver contentResolver, String name, String description) {
            mContentResolver = contentResolver;
            mAlbumName = name;
            mAlbumDescription = description;
        }

        @Override
        protected String doInBackground(String... params) {
            // Performs the server insert; a null URI means creation failed, which leads to the
            // failure toast.
            Uri uri = SocialEngineUtils.createAlbum(mContentResolver, mAlbumName,
                    mAlbumDescription);
            String albumId = null;
            if (uri != null) {
                // The album id is the last path segment of the returned URI; for example, a URI
                // ending in "/albums/42" yields "42".
                albumId = uri.getLastPathSegment();
                int ref_plugin = SocialEngineUtils.getPMOPluginDatabaseId(mContentResolver);
                // A zero plugin id means no plugin row was found. The local insert is then
                // skipped, but the server album id is still returned as a success.
                if (ref_plugin != 0) {
                    insertAlbum(albumId, ref_plugin);
                    mContentResolver = null;
                }
            }
            return albumId;
        }

        @Override
        protected void onPostExecute(String albumId) {
            // The activity is read before dismissing. dismissAllowingStateLoss avoids the
            // exception a plain dismiss throws once state has been saved. A fragment detached by
            // a rotation has no activity and no fragment manager, so it is not dismissed.
            Activity activity = getActivity();
            if (activity != null) {
                dismissAllowingStateLoss();
            }
            if (activity != null && !activity.isFinishing()) {
                if (albumId != null) {
                    // Copies the activity's starting intent so its extras travel back together
                    // with the added album id and name.
                    Intent data = new Intent(getActivity().getIntent());
                    data.putExtra("ALBUM_ID", albumId);
                    data.putExtra("ALBUM_NAME", mAlbumName);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                } else {
                    // Reached when createAlbum returned null, so no album id exists.
                    Toast.makeText(getActivity(), R.string.album_dialog_failed_text,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Adds a local Albums row that links the new server id to the plugin row, using the
         * standard album type and setting date_updated and sync_time to zero. It must run before
         * doInBackground clears mContentResolver.
         */
        private void insertAlbum(String albumId, int ref_plugin) {
            ContentValues dbCv = new ContentValues();
            dbCv.put("ref_plugin", ref_plugin);
            dbCv.put("online_id", albumId);
            dbCv.put("title", mAlbumName);
            dbCv.put("date_updated", 0);
            dbCv.put("type", AlbumsProvider.ALBUM_TYPE_STANDARD);
            dbCv.put("sync_time", 0);
            mContentResolver.insert(Albums.URI, dbCv);
        }
    }
}
