/*
 * Asks for a name and description for a new collection and hands them back as the host activity's
 * result. Done stays disabled until the name field holds text. Pressing Done swaps the form for
 * progress views, hides the soft keyboard and dismisses the dialog. It then finishes the host with
 * RESULT_OK and a copy of the launching intent, with the collection id removed and the name,
 * description and create flag added. onPause records which edit field holds the input method, and
 * onResume gives it focus again, so that field keeps the keyboard across a pause.
 */
package com.sonyericsson.album.online.playmemories.collections;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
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

import com.sonyericsson.album.R;

public class CollectionNameDialogFragment extends DialogFragment {

    private EditText mCollectionEditNameView;

    private EditText mCollectionEditDescriptionView;

    private TextView mCollectionNameTitle;

    private TextView mCollectionDescriptionTitle;

    private ProgressBar mProgressBar;

    private Button mDoneButton;

    private TextView mProgressText;

    /**
     * Field that held the input method at the last pause, or null when neither did; read by
     * onResume.
     */
    private EditText mCurrentInputMethodTarget;

    public static CollectionNameDialogFragment newInstance() {
        Bundle args = new Bundle();

        CollectionNameDialogFragment fragment = new CollectionNameDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void onResume() {
        super.onResume();
        if (mCurrentInputMethodTarget != null) {
            mCurrentInputMethodTarget.requestFocus();
        }
    }

    public void onPause() {
        super.onPause();
        // Only the two edit fields are checked; when focus is elsewhere the remembered target is
        // cleared, so onResume requests no focus.
        if (mCollectionEditNameView.isInputMethodTarget()) {
            mCurrentInputMethodTarget = mCollectionEditNameView;
        } else if (mCollectionEditDescriptionView.isInputMethodTarget()) {
            mCurrentInputMethodTarget = mCollectionEditDescriptionView;
        } else {
            mCurrentInputMethodTarget = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_album_layout, container, false);

        mCollectionEditNameView = (EditText) v.findViewById(R.id.album_name_edit_text);

        mCollectionEditDescriptionView =
                (EditText) v.findViewById(R.id.album_description_edit_text);

        mCollectionNameTitle = (TextView) v.findViewById(R.id.album_name_text);

        mCollectionDescriptionTitle = (TextView) v.findViewById(R.id.album_description_text);

        mDoneButton = (Button) v.findViewById(R.id.create_album_button);

        getDialog().setTitle(R.string.album_dialog_title_text);

        // Disabled at start because the name field begins empty; the watcher below sets it again
        // on every text change.
        mDoneButton.setEnabled(false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.album_progress);
        mProgressText = (TextView) v.findViewById(R.id.album_progress_text);

        mCollectionEditNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the name length counts, so the description may stay empty; deleting the
                // last name character disables Done again.
                if (s.length() > 0) {
                    mDoneButton.setEnabled(true);
                } else {
                    mDoneButton.setEnabled(false);
                }
            }
        });

        InputMethodManager inputMethodManager=
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open when the dialog's view is created. It is hidden again
        // on Done.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The form is hidden and the progress views are shown before the dialog is
                // dismissed below.
                mCollectionEditNameView.setVisibility(View.GONE);
                mCollectionEditDescriptionView.setVisibility(View.GONE);
                mCollectionNameTitle.setVisibility(View.GONE);
                mCollectionDescriptionTitle.setVisibility(View.GONE);
                mDoneButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.VISIBLE);

                InputMethodManager imm=
                        (InputMethodManager) getActivity().getApplicationContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard that onCreateView forced open, using the window token of the
                // clicked button.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Dismisses even when the activity's state has already been saved, where a plain
                // dismiss would throw.
                dismissAllowingStateLoss();

                Activity activity = getActivity();
                // getActivity returns null once the fragment is detached, and a host that is
                // already finishing gets no result.
                if (activity != null && !activity.isFinishing()) {
                    // Copying the launching intent keeps its other extras in the result.
                    Intent data = new Intent(activity.getIntent());
                    // The id is removed so that only the new name, the description and the create
                    // flag describe the target collection.
                    data.removeExtra("COLLECTION_ID");
                    data.putExtra("COLLECTION_NAME",
                            mCollectionEditNameView.getText().toString());
                    data.putExtra("COLLECTION_DESCRIPTION",
                            mCollectionEditDescriptionView.getText().toString());
                    data.putExtra("CREATE_NEW_COLLECTION",
                            true);

                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            }
        });
        return v;
    }

}
