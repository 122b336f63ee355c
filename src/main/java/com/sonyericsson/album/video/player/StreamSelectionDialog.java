package com.sonyericsson.album.video.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.IntentHelper;
import com.sonyericsson.album.video.metadata.common.StreamData;
import com.sonyericsson.album.video.metadata.common.StreamMetadata;
import com.sonyericsson.album.video.settings.SubtitleSettingsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Video Player Stream Selection Dialog of abstract class.
 */
public abstract class StreamSelectionDialog
     extends PlayerFragmentDialog implements OnItemClickListener {

    /**
     * The same key is used for fragment arguments and for saved instance state.
     */
    protected static final String BUNDLE_STREAMMETADATA = "streammetadata";
    public static final String TAG_STREAM_SELECT_DIALOG = "StreamSelectionDialog";
    public static final String TYPE_SUBTITLE = "subtitle";
    public static final String TYPE_AUDIO = "audio";
    public static final String CALLBACK_KEY_TYPE = "type";
    public static final String CALLBACK_KEY_SELECTED_INDEX = "selected_index";
    public static final String CALLBACK_KEY_CLOSED_CAPTION_ENABLE = "closed_caption_enable";
    public static final String CALLBACK_KEY_SELECTED_INDEX_NOCHANGE = "nochange";
    /**
     * This resolves to this package's name followed by ".SELECT_STREAM". All callbacks from these
     * dialogs share this one action and are told apart by their extras.
     */
    public static final String CALLBACK_ACTION_NAME = StreamSelectionDialog.class.getPackage()
            .getName() + ".SELECT_STREAM";
    public static final String CALLBACK_KEY_GO_TO_SETTINGS = "goto_settings";

    private final List<StreamData> mShowingItems = new ArrayList<StreamData>();
    private StreamMetadata mStreamMetadata;
    /**
     * Stays -1 until updateStreamMetadata sets it to the default index.
     */
    private int mSelectedIndex = -1;
    private AlertDialog mDialog;
    private ListView mListView;
    private BaseAdapter mAdapter;

    private DialogInterface.OnClickListener mPositiveListener
            = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Confirming the already-active choice sends "no change", so the player is not reset.
            if (mSelectedIndex == getDefaultIndex()) {
                sendNotStreamSelectedIntent();
            } else {
                sendChangeIntent(mSelectedIndex);
            }
        }
    };

    private DialogInterface.OnClickListener mNegativeListener
            = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // cancel() rather than dismiss(), so that onCancel runs and the "no change" result is
            // still sent.
            dialog.cancel();
        }
    };

    private DialogInterface.OnClickListener mSettingsListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // The settings callback is broadcast before the settings screen is started.
            sendGoToSettingsIntent();
            IntentHelper.startSubtitleSettingsDirect(getActivity());
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setItemsCanFocus(true);
        mListView.setSoundEffectsEnabled(false);
        final int layoutId = R.layout.subtitle_dialog_list_item_single_choice;
        IThemeManager themeManager =
                ((IThemeManagerAccessor) getActivity().getApplication()).getThemeManager();
        int theme = R.style.Theme_Light_AlertDialog;
        if (IThemeManager.AppTheme.DARK.equals(themeManager.getTheme())) {
            theme = R.style.Theme_Dark_AlertDialog;
        }
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), theme);
        mAdapter = new ArrayAdapter<StreamData>(themeWrapper, layoutId, mShowingItems) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                parent.setFocusable(true);
                StreamData item = getItem(position);
                String language = item.getLanguage();
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(language);
                view.setEnabled(getItem(position).isEnabled());
                // The row view consumes clicks itself, so they are forwarded to the ListView to
                // keep onItemClick the single selection path. The position is also passed as the
                // id.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListView.performItemClick(view, position, position);
                    }
                });
                return view;
            }

            @Override
            public boolean isEnabled(int position) {
                return getItem(position).isEnabled();
            }
        };
        mListView.setAdapter(mAdapter);
        // The dialog must exist before the metadata is applied, because updateStreamMetadata may
        // dismiss it or look up its buttons.
        mDialog = createDialog();

        // AlertDialog buttons are not available before the dialog is shown, so the settings button
        // check is repeated here.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                setSettingsButtonDisabledIfNeeded();
            }
        });

        // Arguments take precedence. Saved state is read only when the fragment has no arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            useArguments(arguments);
        } else if (savedInstanceState != null) {
            useSaveInstanceState(savedInstanceState);
        }
        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes null when no metadata has been applied yet.
        outState.putParcelable(BUNDLE_STREAMMETADATA, mStreamMetadata);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item closes the dialog with "no change". Otherwise the choice is only remembered
        // until OK is pressed.
        Object objectAtPosition = mListView.getAdapter().getItem(position);
        if (objectAtPosition == null) {
            mDialog.dismiss();
            sendNotStreamSelectedIntent();
        } else {
            // Stores the stream index of the item, not its list position.
            mSelectedIndex = ((StreamData) objectAtPosition).getIndex();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendNotStreamSelectedIntent();
    }

    /**
     * Update StreamMetadata to check whether stream selection is possible.
     * <p/>
     * If stream selection is not possible, the dialog is dismissed and
     * a "no change" result is sent.
     *
     * @param streamMetadata StreamMetadata to be updated
     */
    public void updateStreamMetadata(StreamMetadata streamMetadata) {
        // Requires onCreateDialog to have run, since mDialog is used on both paths.
        if (streamMetadata == null) {
            throw new IllegalArgumentException("StreamMetadata should not be null!");
        }
        // The current list is left untouched when the new metadata allows no selection.
        if (!isChangeable(streamMetadata)) {
            mDialog.dismiss();
            sendNotStreamSelectedIntent();
            return;
        }
        // Order matters: items are rebuilt, setupListView computes the default, then the selection
        // is reset to that default.
        mShowingItems.clear();

        mStreamMetadata = streamMetadata;
        makeShowingItems(streamMetadata, mShowingItems);
        setupListView(streamMetadata, mShowingItems);
        mSelectedIndex = getDefaultIndex();
        setSettingsButtonDisabledIfNeeded();

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    protected ListView getListView() {
        return mListView;
    }

    /**
     * Initialization of the StreamSelectionDialog by the saved instance state.
     *
     * @param savedInstanceState saved instance state Bundle
     */
    private void useSaveInstanceState(Bundle savedInstanceState) {
        StreamMetadata metadata = savedInstanceState.getParcelable(BUNDLE_STREAMMETADATA);
        if (metadata != null) {
            updateStreamMetadata(metadata);
        }
    }

    /**
     * Initialization of the StreamSelectionDialog by ArgumentsBundle.
     *
     * @param savedInstanceState of the Arguments Bundle
     */
    private void useArguments(Bundle savedInstanceState) {
        StreamMetadata metadata = savedInstanceState.getParcelable(BUNDLE_STREAMMETADATA);
        if (metadata != null) {
            updateStreamMetadata(metadata);
        }
    }

    /**
     * Sends the intent telling that no stream was selected.
     */
    private void sendNotStreamSelectedIntent() {
        Intent intent = new Intent();
        intent.setAction(CALLBACK_ACTION_NAME);
        intent.putExtra(CALLBACK_KEY_SELECTED_INDEX_NOCHANGE, true);
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext());
        manager.sendBroadcast(intent);
    }

    private void sendGoToSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(CALLBACK_ACTION_NAME);
        intent.putExtra(CALLBACK_KEY_GO_TO_SETTINGS, true);
        LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(getActivity().getApplicationContext());
        manager.sendBroadcast(intent);
    }

    /**
     * Called when a stream type is {@link StreamSelectionDialog#TYPE_SUBTITLE}
     * and if {@link SubtitleSettingsUtils#isAvailableCustomSettings(StreamMetadata)}
     * return false, it sets subtitle settings button disabled.
     */
    private void setSettingsButtonDisabledIfNeeded() {
        // The neutral button only exists for the subtitle type.
        if (getType().equals(TYPE_SUBTITLE)) {
            Button disableButton = mDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (disableButton == null) {
                return;
            }

            // This only ever disables the button. Nothing here enables it again.
            if (!SubtitleSettingsUtils.isAvailableCustomSettings(mStreamMetadata)) {
                disableButton.setEnabled(false);
            }
        }
    }

    /**
     * Return the created {@link android.app.AlertDialog} initialized.
     *
     * @return dialog
     */
    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mListView);
        builder.setTitle(getTitle());
        builder.setPositiveButton(R.string.gui_ok_txt, mPositiveListener);
        builder.setNegativeButton(R.string.gui_cancel_txt, mNegativeListener);
        if (getType().equals(TYPE_SUBTITLE)) {
            builder.setNeutralButton(R.string.mv_option_menu_settings_txt, mSettingsListener);
        }
        return builder.create();
    }

    /**
     * Check stream select was done.
     *
     * @param intent Intent to check
     * @return true  if not stream selected
     */
    private static boolean isNotStreamSelected(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra(CALLBACK_KEY_SELECTED_INDEX_NOCHANGE, false);
    }

    /**
     * Check if a GoToSettings button is pressed.
     * @param intent Intent to check
     * @return true if a GoToSettings button is pressed.
     */
    static boolean isGoToSettingsIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra(CALLBACK_KEY_GO_TO_SETTINGS, false);
    }

    /**
     * Action of Intent handled by callbacks from dialog.
     *
     * @param videoPlayerControllerWrapper wrapper of VideoPlayer which called dialog
     * @param intent                       callback from {@link StreamSelectionDialog}
     */
    static void handleIntentAction(VideoPlayerControllerWrapper videoPlayerControllerWrapper,
                                   Intent intent) {

        if (videoPlayerControllerWrapper == null || intent == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }
        if (isNotStreamSelected(intent)) {
            return;
        }

        // Stream type codes passed to the player: 1 for subtitles, 0 for audio. A callback with
        // any other type is ignored.
        int streamType = -1;
        boolean closedCaptionEnabled = false;
        String type = intent.getStringExtra(CALLBACK_KEY_TYPE);
        int selectedIndex = intent.getIntExtra(CALLBACK_KEY_SELECTED_INDEX, -1);

        if (TYPE_SUBTITLE.equals(type)) {
            // text stream type
            streamType = 1;
            closedCaptionEnabled = intent
                    .getBooleanExtra(CALLBACK_KEY_CLOSED_CAPTION_ENABLE, false);
            // When closed captions are chosen, no subtitle stream is selected, so -1 is passed.
            if (closedCaptionEnabled) {
                selectedIndex = -1;
            }
            // Called on every subtitle callback, so a missing or false flag turns closed captions
            // off.
            videoPlayerControllerWrapper.enableClosedCaption(closedCaptionEnabled);
        } else if (TYPE_AUDIO.equals(type)) {
            // audio stream type
            streamType = 0;
        } else {
            return;
        }
        videoPlayerControllerWrapper.selectStreamAndReset(streamType, selectedIndex);
    }

    /**
     * Return the index of list item that corresponding to current selected stream.
     *
     * @return selected index
     */
    protected abstract int getDefaultIndex();

    /**
     * Return the title of the dialog.
     *
     * @return text of the title
     */
    protected abstract String getTitle();

    /**
     * Return the type of the dialog.
     *
     * @return TYPE_SUBTITLE or TYPE_AUDIO
     */
    protected abstract String getType();

    /**
     * Check whether the metadata is available.
     *
     * @param streamMetadata StreamMetadata
     * @return whether stream selection is possible
     */
    protected abstract boolean isChangeable(StreamMetadata streamMetadata);

    /**
     * Initialize metadata to metadata of items to display in the list.
     *
     * @param streamMetadata StreamMetadata
     * @param showingItems   list for initialization
     */
    protected abstract void makeShowingItems(StreamMetadata streamMetadata,
                                             List<StreamData> showingItems);

    /**
     * Send the source stream select intent.
     *
     * @param selectedIndex the index of the selected stream
     */
    protected abstract void sendChangeIntent(int selectedIndex);

    /**
     * Setup ListView with StreamMetadata for menu.
     *
     * @param streamMetadata StreamMetadata
     * @param showingItems   items to display
     */
    protected abstract void setupListView(StreamMetadata streamMetadata,
                                          List<StreamData> showingItems);
}
