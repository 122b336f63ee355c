/*
 * Shows an overlay for one online album item: the owner name and date, a summary, a service badge,
 * and action-bar buttons that open comments and likes panels, with a like toggle and a comment
 * box. setData stores the item and marks it dirty. show() then calls invalidate, which fills the
 * texts, loads the owner picture and badge, and asks the OnlineUiManager to fetch comments and
 * likes. The manager reports back through the listener callbacks, which refresh the buttons,
 * adapters and panel headers. Opening one panel hides the other, and back presses close an open
 * panel before leaving.
 */
package com.sonyericsson.album.actionlayer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.Comment;
import com.sonyericsson.album.online.Like;
import com.sonyericsson.album.online.LikesData;
import com.sonyericsson.album.online.OnlineDataUpdateListener;
import com.sonyericsson.album.online.OnlineImageCache;
import com.sonyericsson.album.online.OnlineMetadata;
import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.album.util.DeviceType;
import com.sonyericsson.album.util.NavigationBarUtils;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.WindowUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Action Layer for online contents
 */
public class OnlineActionLayerFragment extends Fragment implements ActionLayer, OnlineDataUpdateListener {

    /**
     * Empty text used to clear views, and used as the date text when the item has no taken date.
     */
    private static final String EMPTY_TEXT = "";
    /**
     * Placeholder shown on the comments and likes buttons while their counts are unknown;
     * setNumberOfCommentsHeader compares the button text against it.
     */
    private static final String NONE = "-";
    private static final int ONE_COMMENT = 1;
    private static final String SPACE = " ";
    /**
     * Counts above MAX_NB_COMMENTS are shown as this capped label, so 101 comments reads "100+"
     * while exactly 100 reads "100".
     */
    private static final String MAX_NB_COMMENTS_TEXT = "100+";
    private static final int MAX_NB_COMMENTS = 100;

    /**
     * Starts empty and not liked by me, so the like handlers and the grid adapter have data before
     * the first fetch returns; onLikesUpdated replaces it as a whole.
     */
    private LikesData mLikesData = new LikesData(new ArrayList<Like>(0), false);
    private View mButtonsView;
    private Button mCommentsButton;
    private ImageButton mLikeButton;
    private Button mLikesButton;
    /**
     * Replaced by the list delivered to onCommentsUpdated; it never becomes null, because a null
     * delivery is swapped for an empty list.
     */
    private List<Comment> mComments = new ArrayList<Comment>(0);
    private RelativeLayout mView;
    private View mTextsView;
    private TextView mMessage;
    private TextView mOwnerText;
    private ImageView mOwnerView;
    private ImageView mBadgeView;
    private AlbumItem mItem;
    /**
     * Set by setData and consumed by show(), which reruns invalidate once for a newly set item.
     */
    private boolean mIsDirty;
    /**
     * Service badge decoded by the plugin icon task; the main and panel badge views share it, and
     * onDestroy recycles it.
     */
    private Bitmap mBadge;
    private AnimationHelper mAnimationHelper;
    private OnlineUiManager mOnlineUiManager;
    /**
     * Medium date style for the current locale, used for the owner line and handed to the comments
     * adapter.
     */
    private DateFormat mFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private View mCommentsPanel;
    private EditText mCommentEditText;
    private View mPostCommentButton;
    private TextView mCommentsPanelHeaderOwnerText;
    private ListView mCommentsList;
    private OnlineCommentsAdapter mCommentsAdapter;
    private ActionLayerFragmentManager.ScenicViewFocusController mScenicViewFocusController;
    private ProgressBar mCommentsPanelLoading;
    private TextView mCommentsPanelHeaderNumberOfComments;
    private ImageView mCommentsPanelHeaderProfileImage;
    private ImageView mBadgeViewCommentList;
    protected ImageView mBadgeViewLikesList;
    private TextView mCommentsPanelHeaderDescription;
    private OnlineImageCache mImageDownloader;
    private GridView mLikesPanelGrid;
    private View mLikesPanel;
    private ProgressBar mLikesPanelLoading;
    private TextView mLikesPanelNbrOfLikesText;
    private OnlineLikesGridAdapter mLikesPanelGridAdapter;
    private TextView mLikesPanelHeaderOwnerText;
    private TextView mLikesPanelHeaderDescription;
    private ImageView mLikesPanelHeaderProfileImage;
    private ImageButton mLikesPanelLikeButton;
    /**
     * Background badge loader; it is never reset once assigned, so invalidate starts at most one
     * such task per fragment.
     */
    private AsyncTask<Void, Void, Bitmap> mIconTask;
    // Device type 1 uses the full-screen panel layout
    private int mDeviceType = 1;

    /**
     * @return a new instance of OnlineActionLayer.
     */
    public static Fragment newInstance() {
        return new OnlineActionLayerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // The fragment passes itself as the listener that receives comment and like results.
        mOnlineUiManager = new OnlineUiManager(activity, this);
        mImageDownloader = new OnlineImageCache();
        // Selects the layout behavior used throughout: type 1 gets panel headers with owner,
        // summary and badge, plus a like button inside the likes panel.
        mDeviceType = DeviceType.getType(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.online_action_layer, container, false);
        mView = (RelativeLayout)rootView.findViewById(R.id.action_layer);
        mAnimationHelper = new AnimationHelper(mView);
        mTextsView = rootView.findViewById(R.id.action_layer_bottom_row);
        mMessage = (TextView)mView.findViewById(R.id.description);
        mOwnerText = (TextView)mView.findViewById(R.id.owner);
        mBadgeView = (ImageView)mView.findViewById(R.id.service_badge);
        mOwnerView = (ImageView)mView.findViewById(R.id.action_layer_profile_image);
        mLikeButton = (ImageButton)mView.findViewById(R.id.like_button);
        // Both adapters are built before the panels, because createCommentsPanel and
        // createLikesPanel attach them to their list and grid.
        mCommentsAdapter = new OnlineCommentsAdapter(inflater, mFormatter, mImageDownloader);
        mLikesPanelGridAdapter = new OnlineLikesGridAdapter(inflater, this.getResources(), mImageDownloader);
        createCommentsPanel(inflater);
        createLikesPanel(inflater);
        // The action-bar buttons live in a separate custom view installed on the activity's action
        // bar below; it must be inflated before createCommentsButton and createLikesButton look up
        // their buttons.
        mButtonsView = getActivity().getLayoutInflater().inflate(R.layout.action_bar_online_fullscreen, null);
        createCommentsButton();
        createLikesButton();
        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        actionBar.setCustomView(mButtonsView);
        actionBar.setDisplayShowCustomEnabled(true);
        // Without that soft navigation bar, the layer starts with the action and navigation bars
        // hidden; show() brings them back.
        if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
            actionBar.hide();
            WindowUtils.hideNavigationBar(activity);
        }
        return rootView;
    }

    @Override
    public void setScenicViewFocusController(ActionLayerFragmentManager.ScenicViewFocusController scenicViewFocusController) {
        mScenicViewFocusController = scenicViewFocusController;
    }

    /**
     * Wires the comments button to toggle the comments panel and labels it with the current count,
     * which is 0 at creation because mComments starts empty.
     */
    private void createCommentsButton() {
        mCommentsButton = (Button) mButtonsView.findViewById(R.id.action_comment);
        mCommentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short-circuit order matters here. If the panel is already open,
                // closeCommentsIfVisible closes it and the click ends there. The network check,
                // and its toast, runs only when opening.
                if (isShowing() && !closeCommentsIfVisible()
                        && hasNetworkConnectivity(getActivity())) {
                    if (mLikesPanel != null && mLikesPanel.getVisibility() == View.VISIBLE) {
                        mLikesPanel.setVisibility(View.INVISIBLE);
                    }

                    // On type 1 the panel takes the place of the bottom texts and the like button,
                    // which closeCommentsPanel restores.
                    if (mDeviceType == 1) {
                        mTextsView.setVisibility(View.INVISIBLE);
                        mLikeButton.setVisibility(View.INVISIBLE);
                    }

                    mCommentsPanel.setVisibility(View.VISIBLE);
                    // Keeps focus away from the scene behind the panel until a close call gives it
                    // back.
                    mScenicViewFocusController.setScenicViewFocusability(false);

                    // Refreshes the panel header from the item's metadata each time the panel
                    // opens.
                    updateCommentsData();

                    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        });

        // Same cap as onCommentsUpdated: for example, 150 comments show "100+".
        if (mComments != null) {
            int nbrOfComments = mComments.size();
            if (nbrOfComments > MAX_NB_COMMENTS) {
                mCommentsButton.setText(MAX_NB_COMMENTS_TEXT);
            } else {
                mCommentsButton.setText(String.valueOf(nbrOfComments));
            }
        }
    }

    /**
     * Likes counterpart of createCommentsButton; unlike the comments count, the likes count label
     * is not capped.
     */
    private void createLikesButton() {
        mLikesButton = (Button) mButtonsView.findViewById(R.id.action_likes);
        mLikesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the comments button: a second click on an open likes panel closes
                // it without checking the network.
                if (isShowing() && !closeLikesIfVisible() && hasNetworkConnectivity(getActivity())) {
                    if (mCommentsPanel != null && mCommentsPanel.getVisibility() == View.VISIBLE) {
                        mCommentsPanel.setVisibility(View.INVISIBLE);
                    }

                    if (mDeviceType == 1) {
                        mTextsView.setVisibility(View.INVISIBLE);
                        mLikeButton.setVisibility(View.INVISIBLE);
                    }

                    mLikesPanel.setVisibility(View.VISIBLE);
                    mScenicViewFocusController.setScenicViewFocusability(false);
                    // Focus moves into the panel so key navigation reaches the grid rather than
                    // the scene.
                    mLikesPanel.requestFocus();

                    // The grid is given the current mLikesData on every open, so it shows the last
                    // onLikesUpdated result even if that result arrived while the panel was
                    // closed.
                    mLikesPanelGridAdapter.setLikesData(mLikesData);
                    mLikesPanelGridAdapter.notifyDataSetChanged();

                    if (mDeviceType == 1) {
                        // The header reads owner name, a space, then the medium date; the date
                        // part is empty when the item has no taken date.
                        mLikesPanelHeaderOwnerText.setText(mItem.getOnlineMetadata().getOwnerName()
                                + SPACE + getFormattedDate());
                        mLikesPanelHeaderDescription.setText(mItem.getOnlineMetadata()
                                .getSummary());
                        mBadgeViewLikesList.setImageBitmap(mBadge);
                    }

                    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        });

        // mLikesData starts as an empty list, so the label starts at "0" until setData or
        // invalidate puts "-" there.
        if (mLikesData != null) {
            int nbrOfLikes = mLikesData.getLikes().size();
            mLikesButton.setText(String.valueOf(nbrOfLikes));
        }
    }

    /**
     * Returns the connectivity result from Utils and, when offline, shows a long toast, so every
     * caller that stops early has told the user why.
     */
    private static boolean hasNetworkConnectivity(Context context) {
        boolean hasNetworkConnectivity = Utils.hasNetworkConnectivity(context);
        if (!hasNetworkConnectivity) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.album_online_update_no_network_toast_txt),
                    Toast.LENGTH_LONG).show();
        }
        return hasNetworkConnectivity;
    }

    /**
     * Inflating with mView as the root attaches the panel to the layer and returns mView, so the
     * lookups below search the whole layer.
     */
    private void createCommentsPanel(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.comments_panel, mView);
        mCommentsPanel = rootView.findViewById(R.id.comments_panel);
        mCommentsPanelHeaderDescription = (TextView)mCommentsPanel
                .findViewById(R.id.comments_panel_header_description);
        mCommentsPanelHeaderOwnerText = (TextView)mCommentsPanel
                .findViewById(R.id.comments_panel_header_owner_txt);
        mCommentsList = (ListView)mCommentsPanel.findViewById(R.id.comments_panel_list);
        mCommentsList.setAdapter(mCommentsAdapter);
        mCommentsPanelHeaderProfileImage = (ImageView)rootView
                .findViewById(R.id.comments_panel_header_owner_img);
        mBadgeViewCommentList = (ImageView)mCommentsPanel
                .findViewById(R.id.comments_panel_service_badge);
        mCommentsPanelHeaderNumberOfComments = (TextView)mCommentsPanel
                .findViewById(R.id.comments_panel_nof_comments);
        mCommentsPanelLoading = (ProgressBar)mCommentsPanel
                .findViewById(R.id.comments_panel_nof_comments_progress);
        mCommentEditText = (EditText)mCommentsPanel.findViewById(R.id.online_comment_edit_text);
        mPostCommentButton = mCommentsPanel.findViewById(R.id.online_comment_post_button);
        mPostCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input made only of whitespace is ignored and nothing is posted.
                String comment = mCommentEditText.getText().toString().trim();
                if (!comment.isEmpty()) {
                    // The result comes back through onCommentPosted; the box is cleared and the
                    // keyboard hidden right away, without waiting for that result.
                    mOnlineUiManager.executeMyCommentsTask(mItem, comment);
                    mCommentEditText.setText(null);
                    InputMethodManager imm = (InputMethodManager)getActivity()
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
                }
            }
        });
        mCommentsPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirrors createCommentsPanel. The panel's like button is wired only on type 1, matching the
     * type-1 checks wherever else that button is touched.
     */
    private void createLikesPanel(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.likes_panel, mView);
        mLikesPanel = rootView.findViewById(R.id.likes_panel);
        mLikesPanelNbrOfLikesText = (TextView)mLikesPanel.findViewById(R.id.likes_panel_nof_likes);
        mLikesPanelLoading = (ProgressBar)mLikesPanel
                .findViewById(R.id.likes_panel_nof_likes_progress);
        mLikesPanelGrid = (GridView)mLikesPanel.findViewById(R.id.likes_panel_grid);
        mLikesPanelGrid.setAdapter(mLikesPanelGridAdapter);
        mLikesPanelHeaderOwnerText = (TextView)mLikesPanel
                .findViewById(R.id.likes_panel_header_owner_txt);
        mLikesPanelHeaderDescription = (TextView)mLikesPanel
                .findViewById(R.id.likes_panel_header_description);
        mLikesPanelHeaderProfileImage = (ImageView)rootView
                .findViewById(R.id.likes_panel_header_owner_img);
        mBadgeViewLikesList = (ImageView)mLikesPanel
                .findViewById(R.id.likes_panel_service_badge);
        mLikesPanelLikeButton = (ImageButton)mLikesPanel
                .findViewById(R.id.like_button);
        if (mDeviceType == 1) {
            mLikesPanelLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the liked-by-me flag at click time, so it uses whatever mLikesData
                    // holds after the latest onLikesUpdated.
                    mOnlineUiManager.executeMyLikeTask(mItem, mLikesData.isLikedByMe());
                }
            });
        }
        mLikesPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels pending manager requests and detaches listeners and adapters, so the torn-down views
     * stop referring to this fragment's handlers. The navigation bar hidden in onCreateView or
     * hide() is shown again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mOnlineUiManager.cancelRequests();
        mLikesButton.setOnClickListener(null);
        mCommentsButton.setOnClickListener(null);
        mLikesPanelGrid.setAdapter(null);
        mCommentsList.setAdapter(null);
        mPostCommentButton.setOnClickListener(null);
        mLikeButton.setOnClickListener(null);
        if (mDeviceType == 1) {
            mLikesPanelLikeButton.setOnClickListener(null);
        }
        if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
            WindowUtils.showNavigationBar(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLikesData.clear();
        mComments.clear();
        mOnlineUiManager.destroy();
        mImageDownloader.destroy();
        mOnlineUiManager = null;
        // A cancel(true) makes isCancelled true inside the task, so the decode is skipped if the
        // cancel arrives before that check.
        if (mIconTask != null) {
            mIconTask.cancel(true);
        }
        // The badge views are cleared before recycle, so none of them keeps drawing the recycled
        // bitmap.
        if (mBadge != null) {
            if(mDeviceType == 1) {
                mBadgeViewLikesList.setImageBitmap(null);
                mBadgeViewCommentList.setImageBitmap(null);
            }
            mBadgeView.setImageBitmap(null);
            mBadge.recycle();
            mBadge = null;
        }
    }

    /**
     * Acts only while the layer is visible, so repeated calls do not restart the hide animation.
     */
    @Override
    public void hide() {
        if (isShowing() && mAnimationHelper != null) {
            mAnimationHelper.startHideAnimation();
            if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
                Activity activity = getActivity();
                activity.getActionBar().hide();
                WindowUtils.hideNavigationBar(activity);
            }
        }
    }

    @Override
    public void show() {
        if (!isShowing() && mAnimationHelper != null) {
            mAnimationHelper.startShowAnimation();
            // An item set through setData is rendered here, after the show animation starts; if no
            // new item is pending, the earlier content stays.
            if (mIsDirty) {
                invalidate();
                mIsDirty = false;
            }
            if (!NavigationBarUtils.hasSemcSoftNavigationBar()) {
                Activity activity = getActivity();
                activity.getActionBar().show();
                WindowUtils.showNavigationBar(activity);
            }
        }

    }

    /**
     * Visible means the layer view exists, is VISIBLE, and the fragment is not detached; before
     * onCreateView this is always false.
     */
    @Override
    public boolean isShowing() {
        return mView != null
                && mView.getVisibility() == View.VISIBLE
                && !isDetached();
    }

    /**
     * Local items are rejected with an exception. For online items, the item is stored and marked
     * dirty. When the manager exists, pending requests are cancelled and all counts and panel
     * texts are reset before the comments header is refilled.
     */
    @Override
    public void setData(AlbumItem item) {
        if (item.isLocal()) {
            throw new IllegalArgumentException("Can't set local albumitem in " + this.getClass().getName());
        } else {
            mItem = item;
            mIsDirty = true;
            if (mOnlineUiManager != null) {
                mOnlineUiManager.cancelRequests();
                clearCommentsData();
                clearLikesData();
                clearTextView(mLikesPanelNbrOfLikesText);
                clearTextView(mLikesPanelHeaderOwnerText);
                clearTextView(mLikesPanelHeaderDescription);
                clearTextView(mCommentsPanelHeaderOwnerText);
                clearTextView(mCommentsPanelHeaderDescription);
                clearTextView(mCommentsPanelHeaderNumberOfComments);
                // This runs after clearCommentsData. So on devices other than type 1,
                // setNumberOfCommentsHeader finds the "-" placeholder and leaves the count header
                // blank until comments arrive.
                updateCommentsData();
            }
        }
    }

    /**
     * Placeholder contact photo, shown before a downloaded owner picture and in place of one.
     */
    private static void setDefaultOwnerResource(ImageView view) {
        view.setImageResource(R.drawable.fbi_contact_photo_default);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * Renders the current item only when the fragment is added, an item is set and the layer is
     * showing; otherwise it returns without changes.
     */
    @Override
    public void invalidate() {
        if (isAdded()) {
            if (mItem != null && isShowing()) {
                String owner = mItem.getOnlineMetadata().getOwnerName();
                // An empty owner name gives just the date, with no leading space; a zero date
                // gives the name followed by a trailing space.
                if (owner.length() > 0) {
                    mOwnerText.setText(owner + SPACE + getFormattedDate());
                } else {
                    mOwnerText.setText(getFormattedDate());
                }

                // The badge load starts only once, because mIconTask stays set after the task
                // ends; a failed decode is therefore not retried.
                if (mBadge == null && mIconTask == null && mItem.getOnlineMetadata().getPluginId() != null) {
                    executeGetPluginIconTask();
                }

                if (mBadge != null) {
                    mBadgeView.setImageBitmap(mBadge);
                    mBadgeView.setVisibility(View.VISIBLE);

                }

                // The placeholder is set first, so it stays visible while a download runs or if
                // the download returns no bitmap.
                setDefaultOwnerResource(mOwnerView);
                mOwnerView.setVisibility(View.VISIBLE);

                String ownerThumbUrl = mItem.getOnlineMetadata().getOwnerThumbUrl();
                Drawable ownerThumbDrawable = mItem.getOnlineMetadata().getOwnerThumbDrawable();


                // Sources are tried in order: a drawable already on the metadata, then a download
                // from the thumb URL, else the owner picture is hidden.
                if (ownerThumbDrawable != null) {
                    mOwnerView.setImageDrawable(ownerThumbDrawable);
                    if (mDeviceType == 1) {
                        mCommentsPanelHeaderProfileImage.setImageDrawable(ownerThumbDrawable);
                        mLikesPanelHeaderProfileImage.setImageDrawable(ownerThumbDrawable);
                    }

                } else if (!TextUtils.isEmpty(ownerThumbUrl)) {
                    mImageDownloader.download(ownerThumbUrl, new OnlineImageCache.CacheUpdatedListener() {
                        @Override
                        public void onCacheUpdated(Bitmap bitmap) {
                            if (bitmap == null) {
                                setDefaultOwnerResource(mOwnerView);
                            } else {
                                mOwnerView.setImageBitmap(bitmap);
                                if (mDeviceType == 1) {
                                    mCommentsPanelHeaderProfileImage.setImageBitmap(bitmap);
                                    mLikesPanelHeaderProfileImage.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });
                } else {
                    mOwnerView.setVisibility(View.GONE);
                }

                // Each reload clears the old comments, shows the spinner and a "loading" header,
                // then fetches; onCommentsUpdated hides the spinner and fills the list.
                if (mItem.getOnlineMetadata().getSupportsComments()) {
                    clearCommentsData();
                    mCommentsPanelLoading.setVisibility(View.VISIBLE);
                    mCommentsButton.setVisibility(View.VISIBLE);
                    updateTextView(mCommentsPanelHeaderNumberOfComments, getString(R.string.album_online_button_loading_txt));
                    mOnlineUiManager.executeGetCommentsTask(mItem);
                } else {
                    mCommentsButton.setVisibility(View.INVISIBLE);
                }

                // Without likes support, both the count button and the like button are hidden;
                // closeCommentsPanel checks the same flag so it does not bring the like button
                // back.
                if (mItem.getOnlineMetadata().getSupportsLikes()) {
                    clearLikesData();
                    mLikesPanelLoading.setVisibility(View.VISIBLE);
                    mLikesButton.setVisibility(View.VISIBLE);
                    updateTextView(mLikesPanelNbrOfLikesText, getString(R.string.album_online_button_loading_txt));
                    mOnlineUiManager.executeGetLikesTask(mItem);
                } else {
                    mLikesButton.setVisibility(View.INVISIBLE);
                    mLikeButton.setVisibility(View.GONE);
                }

                updateTextView(mMessage, mItem.getOnlineMetadata().getSummary());
            }
        }
    }

    /**
     * Reads the plugin icon through the content resolver on a background thread and applies it on
     * the UI thread in onPostExecute.
     */
    private void executeGetPluginIconTask() {
        // The resolver is taken on the UI thread; doInBackground then uses only it and mItem.
        final ContentResolver resolver = getActivity().getContentResolver();
        mIconTask = new AsyncTask<Void, Void, Bitmap>() {
            protected Bitmap doInBackground(Void... params) {
                Bitmap icon = null;
                Uri uri = SocialEngineUriBuilder.getPluginUri(mItem
                        .getOnlineMetadata().getPluginId());
                InputStream is = null;

                try {
                    is = resolver.openInputStream(
                            uri);
                    // Skips decoding when onDestroy cancelled the task while the stream was being
                    // opened.
                    if (!isCancelled()) {
                        icon = BitmapFactory.decodeStream(is);
                    }
                } catch (FileNotFoundException fne) {
                    Log.w("Album", "Could not decode icon", fne);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ioe) {
                            // Never mind
                        }
                    }
                }
                return icon;
            }

            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    mBadge = result;
                    mBadgeView.setImageBitmap(mBadge);
                    mBadgeView.setVisibility(View.VISIBLE);
                } else {
                    mBadgeView.setVisibility(View.GONE);
                }
                // The panel badge views always receive mBadge, which is still null after a failed
                // decode.
                if(mDeviceType == 1) {
                    mBadgeViewLikesList.setImageBitmap(mBadge);
                    mBadgeViewCommentList.setImageBitmap(mBadge);
                }
            }
        };
        mIconTask.execute();
    }

    /**
     * On type 1, fills the comments panel header with the summary, the owner line and the badge.
     * Other types show a count taken from the metadata's cached comments, with null counted as
     * zero.
     */
    private void updateCommentsData() {
        OnlineMetadata onlineMetadata = mItem.getOnlineMetadata();
        if (onlineMetadata != null) {
            if (mDeviceType == 1) {
                mCommentsPanelHeaderDescription.setText(onlineMetadata.getSummary());
                mCommentsPanelHeaderOwnerText.setText(onlineMetadata.getOwnerName()
                        + SPACE + getFormattedDate());
                mBadgeViewCommentList.setImageBitmap(mBadge);
            } else {
                List<Comment> cachedComments = onlineMetadata.getCachedComments();
                setNumberOfCommentsHeader(cachedComments == null ? 0 : cachedComments.size());
            }
        }
    }

    /**
     * Builds the comment-count header. A count of 1 uses the singular string, a count above 100
     * puts "100+" in the plural string, and any other count puts the number in it, so 0 and 100
     * both read as plural.
     */
    private void setNumberOfCommentsHeader(int nbrOfComments){
        if (!NONE.equals(mCommentsButton.getText())) {
            String text = null;

            if (nbrOfComments == ONE_COMMENT) {
                text = getString(R.string.album_fbi_one_comment_txt);
            } else if (nbrOfComments > MAX_NB_COMMENTS) {
                String commentString = MAX_NB_COMMENTS_TEXT;
                text = getString(R.string.album_fbi_many_comments_txt, commentString);
            } else {
                String commentString = String.valueOf(nbrOfComments);
                text = getString(R.string.album_fbi_many_comments_txt, commentString);
            }

            updateTextView(mCommentsPanelHeaderNumberOfComments, text);
        }
    }

    /**
     * Returns comments to the unknown state; the button shows "-" until onCommentsUpdated sets a
     * count.
     */
    private void clearCommentsData() {
        mComments.clear();
        mCommentsAdapter.notifyDataSetChanged();
        mCommentsButton.setText(NONE);
    }

    /**
     * Disables both like buttons, so no like or unlike can be sent until onLikesUpdated re-enables
     * them with fresh data.
     */
    private void clearLikesData() {
        mLikesData.clear();
        mLikeButton.setEnabled(false);
        if (mDeviceType == 1) {
            mLikesPanelLikeButton.setEnabled(false);
        }
        mLikesPanelGridAdapter.notifyDataSetChanged();
        mLikesButton.setText(NONE);
    }

    /**
     * Receives fetched comments, treating null as an empty list. It caps the button label, updates
     * the header on devices other than type 1, and selects the last row so the list shows its end;
     * for example, 3 comments select index 2.
     */
    @Override
    public void onCommentsUpdated(List<Comment> comments) {
        mCommentsPanelLoading.setVisibility(View.GONE);
        int nbrOfComments = comments != null ? comments.size() : 0;
        if (nbrOfComments > MAX_NB_COMMENTS) {
            mCommentsButton.setText(MAX_NB_COMMENTS_TEXT);
        } else {
            mCommentsButton.setText(String.valueOf(nbrOfComments));
        }
        if (mDeviceType != 1) {
            setNumberOfCommentsHeader(nbrOfComments);
        }
        mComments = comments != null ? comments : new ArrayList<Comment>(0);
        mCommentsAdapter.setComments(mComments);
        mCommentsAdapter.notifyDataSetChanged();
        mCommentsList.setSelection(mCommentsList.getCount() - 1);
    }

    /**
     * Re-enables the like buttons and sets their icon to unlike when the item is liked by me, or
     * to like otherwise, then stores the data and refreshes the likes panel.
     */
    @Override
    public void onLikesUpdated(LikesData likesData) {
        mLikesPanelLoading.setVisibility(View.GONE);
        List<Like> likes = likesData.getLikes();
        int nLikes = likes != null ? likes.size() : 0;
        mLikesButton.setText(String.valueOf(nLikes));
        boolean isLiked = likesData.isLikedByMe();

        if (mDeviceType == 1) {
            mLikesPanelLikeButton.setEnabled(true);
        }

        mLikeButton.setEnabled(true);

        if (isLiked) {
            mLikeButton.setImageResource(R.drawable.action_layer_unlike_button);
            if (mDeviceType == 1) {
                mLikesPanelLikeButton
                        .setImageResource(R.drawable.action_layer_unlike_button);
            }
        } else {
            mLikeButton.setImageResource(R.drawable.action_layer_like_button);
            if (mDeviceType == 1) {
                mLikesPanelLikeButton
                        .setImageResource(R.drawable.action_layer_like_button);
            }
        }

        // The listener is installed only once likes are known, so the main like button has no
        // handler before the first result. On each click it disables itself until onLikeAddRemoved
        // answers.
        mLikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLikeButton.setEnabled(false);
                mOnlineUiManager.executeMyLikeTask(mItem, mLikesData.isLikedByMe());
            }
        });
        // Assigned after the listener is installed; the listener reads mLikesData at click time
        // instead of holding on to this value.
        mLikesData = likesData;
        updateLikesPanel();
    }

    /**
     * Pushes mLikesData to the grid and takes the count text from the adapter's divider text; on
     * type 1 it also refreshes the owner line.
     */
    private void updateLikesPanel() {
        mLikesPanelGridAdapter.setLikesData(mLikesData);
        mLikesPanelGridAdapter.notifyDataSetChanged();
        updateTextView(mLikesPanelNbrOfLikesText, mLikesPanelGridAdapter
                .getDividerText());

        if (mDeviceType == 1) {
            mLikesPanelHeaderOwnerText.setText(mItem.getOnlineMetadata().getOwnerName()
                    + SPACE + getFormattedDate());
        }
    }

    /**
     * A successful post refetches all comments. A failure replays the current list through
     * onCommentsUpdated, which redraws it unchanged, then shows a short toast.
     */
    @Override
    public void onCommentPosted(boolean isSuccess) {
        if (isSuccess) {
            mOnlineUiManager.executeGetCommentsTask(mItem);
        } else {
            onCommentsUpdated(mComments);
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.album_fbi_comment_fail_toast_txt), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Success clears the likes and refetches them, keeping the buttons disabled in the meantime.
     * Failure replays the stored mLikesData through onLikesUpdated, which re-enables the buttons
     * with the previous liked state, then shows a toast.
     */
    @Override
    public void onLikeAddRemoved(boolean isSuccess) {
        if (isSuccess) {
            clearLikesData();
            mOnlineUiManager.executeGetLikesTask(mItem);
        } else {
            onLikesUpdated(mLikesData);
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.album_fbi_like_fail_toast_txt), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the press closed a panel, and the likes panel is checked first. Otherwise
     * it restores the action bar's home, title and custom-view settings, cancels requests, and
     * returns false so the press is handled elsewhere.
     */
    @Override
    public boolean onBackPressed() {
        boolean backHandled = false;
        if (isAdded()) {
            backHandled = closeLikesIfVisible() || closeCommentsIfVisible();
            if (!backHandled) {
                ActionBar actionBar = getActivity().getActionBar();
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowCustomEnabled(false);
                if (mOnlineUiManager != null) {
                    mOnlineUiManager.cancelRequests();
                }
            }
        }
        return backHandled;
    }

    /**
     * Closes the likes panel when it exists and is visible, and returns whether it did.
     */
    private boolean closeLikesIfVisible() {
        boolean isVisible;
        if (mLikesPanel != null && mLikesPanel.getVisibility() == View.VISIBLE) {
            closeLikesPanel();
            isVisible = true;
        } else {
            isVisible = false;
        }
        return isVisible;
    }

    private boolean closeCommentsIfVisible() {
        boolean isVisible;
        if (mCommentsPanel != null && mCommentsPanel.getVisibility() == View.VISIBLE) {
            closeCommentsPanel();
            isVisible = true;
        } else {
            isVisible = false;
        }
        return isVisible;
    }

    /**
     * Undoes the opening steps: scene focus returns, the bottom texts and the like button
     * reappear, and the options menu is rebuilt.
     */
    private void closeLikesPanel() {
        mScenicViewFocusController.setScenicViewFocusability(true);
        mLikesPanel.setVisibility(View.INVISIBLE);
        mTextsView.setVisibility(View.VISIBLE);
        mLikeButton.setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
    }

    private void closeCommentsPanel() {
        mScenicViewFocusController.setScenicViewFocusability(true);
        mCommentsPanel.setVisibility(View.INVISIBLE);
        mTextsView.setVisibility(View.VISIBLE);
        // Matches invalidate, which hides the like button for items without likes support.
        if (mItem.getOnlineMetadata().getSupportsLikes()) {
            mLikeButton.setVisibility(View.VISIBLE);
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void setActionListener(ActionListener mListener) {
    }

    /**
     * Reapplies resources that can differ by orientation. On type 1 these are the panel
     * description line limit and a top padding equal to the action bar's current height. Other
     * types get the comments panel bottom margin. Every type gets the likes grid column count.
     */
    @Override
    public void onOrientationChange() {
        if (isAdded()) {
            int actionBarHeight = getActivity().getActionBar().getHeight();
            if (mDeviceType == 1) {
                mLikesPanelHeaderDescription.setMaxLines(getResources().getInteger(R.integer.online_description_max_lines));
                mCommentsPanelHeaderDescription.setMaxLines(getResources().getInteger(R.integer.online_description_max_lines));
                mCommentsPanel.setPadding(0, actionBarHeight, 0, 0);
                mLikesPanel.setPadding(0, actionBarHeight, 0, 0);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCommentsPanel.getLayoutParams();
                layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.comments_likes_panel_margin_bottom);
            }
            
            mLikesPanelGrid.setNumColumns(getResources().getInteger(R.integer.online_likes_grid_max_columns));
        }
    }

    /**
     * Null views are skipped by updateTextView, so setData can call this before the panels exist.
     */
    private void clearTextView(TextView view) {
        updateTextView(view, EMPTY_TEXT);
    }

    private void updateTextView(TextView updatedView, String updatedText) {
        if (updatedView != null) {
            updatedView.setText(updatedText);
        }
    }

    /**
     * Returns the taken date in medium style, or the empty text when the date is zero or negative;
     * for example, a date of 0 yields "".
     */
    private String getFormattedDate() {
        String formattedDate = EMPTY_TEXT;
        long date = mItem.getDateTaken();
        if (date > 0) {
            formattedDate = mFormatter.format(new Date(date));
        }
        return formattedDate;
    }
}
