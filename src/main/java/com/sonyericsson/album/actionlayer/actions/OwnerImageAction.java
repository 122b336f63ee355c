package com.sonyericsson.album.actionlayer.actions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.decoder.AlbumCache;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.decoder.BitmapQuality;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.util.Utils;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.RequestParameterList;

import java.lang.ref.WeakReference;

/**
 * Action responsible for displaying the profile image
 * of the user that added a certain image.
 */
public class OwnerImageAction extends AbstractAction {

    /**
     * The profile image view.
     */
    private ImageView mProfileImage;

    /**
     * Reference to the current Activity, used to provide context
     * to necessary calls and to make sure callbacks gets ran on the UI-thread.
     */
    private final Activity mActivity;

    /**
     * Constructor.
     *
     * @param activity The current Activity.
     */
    public OwnerImageAction(Activity activity) {
        // Held strongly for this action's lifetime; the image callback holds it only weakly.
        mActivity = activity;
    }

    @Override
    public void onCreate(LayoutInflater inflater, View parent) {
        // The default contact photo is shown until an avatar has been fetched.
        mProfileImage = (ImageView)parent.findViewById(R.id.action_layer_profile_image);
        mProfileImage.setImageResource(R.drawable.fbi_contact_photo_default);
    }

    @Override
    public void update() {
        AlbumItem item = getAlbumItem();
        // Null or local items leave the view's visibility unchanged.
        if (item != null && !item.isLocal()) {
            int albumType = item.getOnlineMetadata().getAlbumType();
            if (albumType == 4 ||
                    albumType == -1 ||
                    albumType == 7) {
                // Hide the view if in either of the listed album-types.
                mProfileImage.setVisibility(View.GONE);
            } else {
                // Shown straight away with its current image; a fetched avatar replaces it later.
                setAvatarIcon(mProfileImage);
                mProfileImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches and displays the avatar icon, if the image is a network image.
     *
     * @param profileImage The imageview to set the icon on.
     */
    private void setAvatarIcon(ImageView profileImage) {
        AlbumItem data = getAlbumItem();

        // Stays null without online metadata, which skips the fetch. The cache-key lookup reads
        // the online metadata unchecked, so it must stay behind this test.
        String url = null;
        if (data.hasOnlineMetadata()) {
            url = data.getOnlineMetadata().getOwnerThumbUrl();
        }

        if (!TextUtils.isEmpty(url)) {
            String cacheKey = getAvatarCacheKey();
            if (!cacheKey.isEmpty()) {
                ImageCache imageCache = AlbumCache.getInstance(mActivity);

                try {
                    // Requests a low-quality thumbnail, since the avatar is drawn small.
                    ImageRequestConfig mConfig = BitmapOptionsManager.getThumbnailConfig(
                            BitmapQuality.LOW, true, false);

                    ImageCache.ImageListener listener = new ImageListenerCallback(mActivity, profileImage);
                    ImageRequest request = new ImageRequest(url, mConfig, listener);
                    request.setCacheKey(cacheKey);
                    request.setDrmStatus(2);
                    // Passed back to the listener as requestObject.
                    request.setRequestObject(this);
                    request.setRequestParameterList(getUriParams(url));

                    imageCache.retrieveImage(request);
                } finally {
                    // The cache handle is closed even if building or sending the request throws.
                    imageCache.close();
                }
            }
        }

    }

    /**
     * Get the list of request parameters for this URL.
     *
     * @param url The URL.
     * @return The list of request parameters for this URL.
     */
    private RequestParameterList getUriParams(String url) {
        // Null for any other host, so the authentication token is only sent to the PlayMemories
        // server.
        RequestParameterList retval = null;

        if (url.startsWith(PlayMemoriesServer.getBaseUrl(mActivity))) {
            // The URL points to the PlayMemories server, so the authentication token
            // is added to the request parameter list.
            retval = TokenStore.INSTANCE.getRequestParameters(mActivity);
        }
        return retval;
    }

    /**
     * Get the cache key for the avatar.
     *
     * @return The cache key for the avatar.
     */
    private String getAvatarCacheKey() {
        AlbumItem data = getAlbumItem();

        long dateChanged = data.getOnlineMetadata().getOwnerThumbDateChanged();
        String url = data.getOnlineMetadata().getOwnerThumbUrl();

        // The key is built from the thumb's change date and its URL.
        return String.valueOf(Utils.calculateIdentity(dateChanged, 0, url));
    }

    /**
     * Image listener callback.
     */
    private static class ImageListenerCallback implements ImageCache.ImageListener {

        /**
         * Weak references stop a pending request from keeping a finished Activity or its views
         * alive.
         */
        private final WeakReference<Activity> mWeakActivity;

        private final WeakReference<ImageView> mWeakView;

        /**
         * Constructor.
         *
         * @param activity The activity.
         * @param view     The ImageView to display to result.
         */
        public ImageListenerCallback(final Activity activity, final ImageView view) {
            mWeakActivity = new WeakReference<Activity>(activity);
            mWeakView = new WeakReference<ImageView>(view);
        }

        @Override
        public void onImageRetrieveSuccess(DecodedImage decodedImage, Object requestObject) {
            final Activity activity = mWeakActivity.get();

            if (activity != null) {
                // The bitmap is read on the callback's thread; only the view update is posted to
                // the UI thread.
                final Bitmap bitmap = decodedImage.getData();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView view = mWeakView.get();
                        if (view != null) {
                            // Made visible even when no bitmap was decoded; the view then keeps
                            // its previous image.
                            view.setVisibility(View.VISIBLE);
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onImageRetrieveFail(ErrorInfo error, Object requestObject) {
            // TODO: Investigate if this needs to do anything in the case where an error occurs.
        }

    }

}
