/*
 * Shows a single-choice dialog of play modes, checks the user's current mode and saves a newly
 * picked one before dismissing. The list is fixed in the constructor: two modes, or four when
 * sequential playback is enabled in Config. buildCustomView inflates the list under a light or
 * dark dialog theme that follows the app theme. The click listener maps a row position back into
 * mItemsList, so row order and array order must match.
 */
package com.sonyericsson.album.video.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Config;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.UserSetting.PlayMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for showing dialog to select how contents should be played.
 */
public class PlayModeSelectDialogFragment extends PlayerFragmentDialog {

    /**
     * Tag for this class.
     */
    public static final String TAG = "PlayModeSelectDialogFragment";

    /**
     * Array order is row order; a clicked position indexes straight into this array.
     */
    private final PlayModeItem[] mItemsList;
    /**
     * Assigned in buildCustomView, which runs before any row can be clicked.
     */
    private UserSetting mUserSetting;

    /**
     * Constructor for creating instance by system.
     */
    public PlayModeSelectDialogFragment() {
        // Config is read when the fragment is constructed, so a fragment recreated by the system
        // reads it again.
        if (Config.isEnablePlayModeSequential()) {
            mItemsList = new PlayModeItem[]{
                    new PlayModeItem(PlayMode.PLAY_MODE_ONE, R.string.mvp_playmode_one_txt),
                    new PlayModeItem(PlayMode.PLAY_MODE_ONE_REPEAT,
                            R.string.mvp_playmode_one_repeat_txt),
                    new PlayModeItem(PlayMode.PLAY_MODE_SEQUENTIAL,
                            R.string.mvp_playmode_sequence_txt),
                    new PlayModeItem(PlayMode.PLAY_MODE_SEQUENTIAL_REPEAT,
                            R.string.mvp_playmode_sequence_repeat_txt)
            };
        } else {
            mItemsList = new PlayModeItem[]{
                    new PlayModeItem(PlayMode.PLAY_MODE_ONE, R.string.mvp_playmode_one_txt),
                    new PlayModeItem(PlayMode.PLAY_MODE_ONE_REPEAT,
                            R.string.mvp_playmode_one_repeat_txt)
            };
        }
    }

    private static class PlayModeItem {
        private final PlayMode mMode;
        private final int mStringResId;

        private PlayModeItem(final PlayMode mode, final int stringResId) {
            mMode = mode;
            mStringResId = stringResId;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The superclass dialog is not returned; the builder's dialog is returned instead.
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.mvp_option_playoption_txt);
        builder.setView(buildCustomView());

        return builder.create();
    }

    private View buildCustomView() {
        Context context = getActivity();
        mUserSetting = UserSetting.getInstance(getActivity());
        PlayMode currentPlayMode = mUserSetting.getPlayMode();
        // The application must implement IThemeManagerAccessor, or this cast throws
        // ClassCastException.
        IThemeManager themeManager = ((IThemeManagerAccessor)getActivity().getApplication())
                .getThemeManager();
        // The light theme is the default; the dark one applies only when the theme manager reports
        // DARK.
        int themeResid = R.style.Theme_Light_AlertDialog;
        if (IThemeManager.AppTheme.DARK.equals(themeManager.getTheme())) {
            themeResid = R.style.Theme_Dark_AlertDialog;
        }
        ContextThemeWrapper dialogContext = new ContextThemeWrapper(getActivity(), themeResid);
        View view = View.inflate(dialogContext, R.layout.player_dialog_play_options, null);

        String[] playModeStrings = getPlayModeStrings(context);
        ListView listView = (ListView)view.findViewById(R.id.player_dialog_play_options_listview);
        final int paddingStart = listView.getPaddingStart();
        final int paddingTop = listView.getPaddingTop();
        final int paddingEnd = listView.getPaddingEnd();
        final int paddingBottom = listView.getPaddingBottom();

        ListAdapter adapter = new ArrayAdapter<String>(dialogContext, R.layout.play_mode_listitem,
                playModeStrings) {

            @Override
            public View getView(
                    final int position,
                    final View convertView,
                    final ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                if (null != view) {
                    view.setPaddingRelative(paddingStart, view.getPaddingTop(), paddingEnd,
                            view.getPaddingBottom());
                }
                return view;
            }

        };
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        // If the stored mode is not among the items, for example sequential mode while Config
        // disables it, getIndex returns -1.
        listView.setItemChecked(getIndex(currentPlayMode), true);
        // The mode captured here is compared at click time to decide whether anything changed.
        listView.setOnItemClickListener(createItemClickListener(currentPlayMode));
        listView.setPaddingRelative(0, paddingTop, 0, paddingBottom);

        return view;
    }

    private OnItemClickListener createItemClickListener(final PlayMode currentPlayMode) {
        return new OnItemClickListener() {

            @Override
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View viewClicked,
                    final int position,
                    final long id) {

                // A null activity means the fragment is detached; it dismisses without writing.
                if (null == getActivity()) {
                    Logger.e("Null context!");
                    dismiss();
                    return;
                }

                // Positions beyond the item array are logged and dismissed without writing.
                if (position >= mItemsList.length) {
                    Logger.e("Illegal index selected!");
                    dismiss();
                    return;
                }

                PlayMode selectedMode = mItemsList[position].mMode;

                // Tapping the already-checked mode only dismisses; no setting is written.
                if (!currentPlayMode.equals(selectedMode)) {
                    mUserSetting.writePlayModeAsync("play_mode_prefs",
                            selectedMode);
                }
                dismiss();
            }
        };
    }

    private String[] getPlayModeStrings(final Context context) {
        List<String> playModeList = new ArrayList<String>();
        for (PlayModeItem item : mItemsList) {
            playModeList.add(context.getString(item.mStringResId));
        }

        // A zero-length array makes toArray allocate one of the right size.
        return playModeList.toArray(new String[0]);
    }

    private int getIndex(final PlayMode type) {
        // Linear search returning the first matching index, or -1 when none matches.
        for (int i = 0; i < mItemsList.length; i++) {
            if (type.equals(mItemsList[i].mMode)) {
                return i;
            }
        }
        return -1;
    }
}
