/*
 * Builds the action layer shown over a single photo or video. The view mode given to newInstance
 * is stored in the arguments and read back in getActions, which picks the cinema or the default
 * list of actions. getActions also creates the IntentHandler that TimeshiftAction gets and that
 * onActivityResult forwards results to, so getActions must run before any result arrives. The
 * layer starts invisible and adjusts its content margins by device type and orientation.
 */
package com.sonyericsson.album.actionlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.album.IRaterAccessor;
import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.actions.CinemaFlagAction;
import com.sonyericsson.album.actionlayer.actions.DeleteAction;
import com.sonyericsson.album.actionlayer.actions.DownloadAction;
import com.sonyericsson.album.actionlayer.actions.EditImageAction;
import com.sonyericsson.album.actionlayer.actions.EditVideoAction;
import com.sonyericsson.album.actionlayer.actions.FavoriteAction;
import com.sonyericsson.album.actionlayer.actions.LatestShareAction;
import com.sonyericsson.album.actionlayer.actions.ShareAction;
import com.sonyericsson.album.actionlayer.actions.ShareBurstPhotoAction;
import com.sonyericsson.album.actionlayer.actions.ShareSoundPhotoAction;
import com.sonyericsson.album.actionlayer.actions.TimeshiftAction;
import com.sonyericsson.album.actionlayer.actions.TitleAction;
import com.sonyericsson.album.actionlayer.actions.Viewer3DAction;
import com.sonyericsson.album.common.util.DeviceType;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that is used when browsing single images or single videos.
 * <p>
 * It shows all the actions that are available for single photo or video.
 */
public class FullscreenActionLayerFragment extends AbstractActionLayerFragment {
    private static final String KEY_MENU_MODE = "menu_mode";
    /**
     * Created in getActions, and onActivityResult forwards to it, so getActions must have run
     * before results arrive.
     */
    private IntentHandler mIntentHandler;

    /**
     * Creates a new instance of FullscreenActionLayerFragment.
     *
     * @param viewMode The view mode to set when creating a new instance.
     * @return an instance of FullscreenActionLayerFragment.
     */
    public static FullscreenActionLayerFragment newInstance(ActionLayerViewMode viewMode) {
        FullscreenActionLayerFragment fragment = new FullscreenActionLayerFragment();

        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so the mode is read back in getActions even
        // when the framework recreates the fragment from its arguments.
        args.putSerializable(KEY_MENU_MODE, viewMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected int getLayout() {
        return R.layout.fullscreen_action_layer;
    }

    @Override
    protected int getContentViewId() {
        return R.id.fullscreen_action_layer_content;
    }

    @Override
    public int getInitialVisibility() {
        return View.INVISIBLE;
    }

    @Override
    public ActionLayerType getType() {
        return ActionLayerType.CONTENT_OPTIONS;
    }

    @Override
    public void onPause() {
        // Sends the mirroring broadcast with false before the superclass pause runs.
        Utils.sendMirroringBroadcast(getActivity(), false);
        super.onPause();
    }

    /**
     * Back presses are left unhandled by this layer.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the superclass, and passes the result to whichever registered receiver claims
        // it.
        mIntentHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected List<ActionItem> getActions() {
        // Each call replaces the handler, so only receivers registered through the newest handler
        // get results that onActivityResult forwards.
        mIntentHandler = new IntentHandler(this);
        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        // Any mode other than CINEMA, including a missing one, falls through to the default list.
        ActionLayerViewMode viewMode = (ActionLayerViewMode)getArguments()
                .getSerializable(KEY_MENU_MODE);
        if (viewMode == ActionLayerViewMode.CINEMA) {
            return getCinemaActions(activity, context);
        }
        return getDefaultActions(activity, context);
    }

    @Override
    protected void onUpdateContentViewLayoutMargin(ViewGroup.MarginLayoutParams params) {
        super.onUpdateContentViewLayoutMargin(params);

        // The margin is added on some sides and replaces the existing value on others. With a
        // margin of 16 px and an existing left margin of 8 px, phone landscape gives 24 px on the
        // left, while a tablet gives 16 px.
        int margin = getResources().getDimensionPixelSize(R.dimen.action_layer_margin);
        Configuration config = getResources().getConfiguration();
        if (DeviceType.fromConfiguration(config) == DeviceType.PHONE) {
            switch (config.orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // Phone portrait clears left, top and right, and keeps only the existing
                    // bottom margin.
                    params.setMargins(0, 0, 0, params.bottomMargin);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    // Phone landscape widens both side margins and zeroes top and bottom.
                    params.setMargins(params.leftMargin + margin, 0, params.rightMargin + margin, 0);
                    break;
                default:
                    break;
            }
        } else {
            // Non-phone devices use exactly the margin on both sides, no top margin, and keep the
            // bottom margin.
            params.setMargins(margin, 0, margin, params.bottomMargin);
        }
    }

    /**
     * The default list adds a favorite action only when the activity implements IRaterAccessor,
     * because that action needs its rater. It also includes image editing.
     */
    private List<ActionItem> getDefaultActions(Activity activity, Context context) {
        List<ActionItem> items = new ArrayList<>();
        items.add(new TitleAction(activity));
        items.add(new Viewer3DAction(activity));
        items.add(new ShareAction());
        items.add(new ShareSoundPhotoAction());
        items.add(new ShareBurstPhotoAction());
        items.add(new LatestShareAction(context));
        items.add(new DeleteAction());
        if (activity instanceof IRaterAccessor) {
            items.add(new FavoriteAction(((IRaterAccessor)activity).getRater(), activity));
        }
        items.add(new EditImageAction(context));
        items.add(new EditVideoAction(context));
        items.add(new TimeshiftAction(activity, mIntentHandler));
        items.add(new DownloadAction());
        return items;
    }

    /**
     * The cinema list uses CinemaFlagAction in place of the favorite action and leaves out image
     * editing. The other actions match the default list.
     */
    private List<ActionItem> getCinemaActions(Activity activity, Context context) {
        List<ActionItem> items = new ArrayList<>();
        items.add(new TitleAction(activity));
        items.add(new Viewer3DAction(activity));
        items.add(new ShareAction());
        items.add(new ShareSoundPhotoAction());
        items.add(new ShareBurstPhotoAction());
        items.add(new LatestShareAction(context));
        items.add(new DeleteAction());
        items.add(new CinemaFlagAction(activity));
        items.add(new EditVideoAction(context));
        items.add(new TimeshiftAction(activity, mIntentHandler));
        items.add(new DownloadAction());
        return items;
    }
}
