package com.sonyericsson.album.actionlayer.actions;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.idd.IddActionLayerEvent;
import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.util.Utils;

/**
 * Action to set an item as favorite.
 */
public class FavoriteAction extends AbstractImageButtonAction {

    private final Rater mRater;

    private final Activity mActivity;

    /**
     * Sets the rater and calls the super class constructor with the favorite
     * icon.
     *
     * @param rater The rater to use when setting items as favorite.
     * @param activity The wrapping activity, used to access SD card.
     */
    public FavoriteAction(Rater rater, Activity activity) {
        // Shares the button id with CinemaFlagAction.
        super(R.id.action_layer_action_favorite);
        mRater = rater;
        mActivity = activity;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Check current item
        AlbumItem albumItem = getAlbumItem();
        if (albumItem == null || !albumItem.hasActionSupport(AlbumItemActions.RATE)) {
            return;
        }
        // When this returns true, the rating is not changed on this click.
        if (Utils.requestSdAccessPermissionIfNecessary(mActivity, albumItem.getFileUri(), 3016)) {
            return;
        }

        setRatingAndRedraw();
    }

    @Override
    public void update() {
        super.update();

        // Check current item
        AlbumItem albumItem = getAlbumItem();
        if (albumItem != null && albumItem.hasActionSupport(AlbumItemActions.RATE)) {
            redrawFavorite(albumItem);
        } else {
            setButtonVisible(false);
        }
    }

    /**
     * Favorite action events for idd analytics.
     */
    private enum FavoriteActionEvent {
        /**
         * Corresponds to a add to favorites - user has added to his favorite list.
         */
        ADD("add_to_favorite"),
        /**
         * Corresponds to a remove from favorites - user has removed from his favorite list.
         */
        REMOVE("remove_from_favorite");
        /**
         * The string sent to IddActionLayerEvent for this event.
         */
        private String mIddEvent;

        FavoriteActionEvent(String iddEvent) {
            mIddEvent = iddEvent;
        }
    }

    @Override
    protected void trackAnalyticsEvent() {
        // ADD is tracked when the button currently shows not favorite, which matches the rating
        // setRatingAndRedraw would write.
        IddActionLayerEvent.trackEvent(isFavorite(getButton()) ? FavoriteActionEvent.ADD.mIddEvent
                : FavoriteActionEvent.REMOVE.mIddEvent);
    }

    private boolean isFavorite(View v) {
        AlbumItem albumItem = getAlbumItem();
        if (albumItem == null || !albumItem.hasActionSupport(AlbumItemActions.RATE)) {
            return false;
        }
        // Returns true only when the tag is Boolean.FALSE, meaning the button shows not favorite,
        // the state a tap moves away from. A missing tag, a missing item or no rate support all
        // give false.
        Object o = v.getTag(R.id.view_tag_is_favorite);
        return (o != null && !(Boolean)o);
    }

    private void redrawFavorite(AlbumItem item) {
        // The item's own favorite flag is passed to the rater as the starting rating.
        Ratings oldRating = item.isFavorite() ? Ratings.MID_FAVORITE : Ratings.NON_FAVORITE;
        boolean isFavorite = mRater.getRating(item.getContentUri(), oldRating).isFavorite();
        setButtonVisible(true);
        ImageButton button = getButton();
        if (isFavorite) {
            button.setImageResource(R.drawable.ic_action_favorite_on);
            button.setContentDescription(mActivity.getString(R.string.album_accessibility_favorites_button));
            // The tag records the shown state for isFavorite. Both states use the same content
            // description.
            button.setTag(R.id.view_tag_is_favorite, Boolean.TRUE);
        } else {
            button.setImageResource(R.drawable.ic_action_favorite_off);
            button.setContentDescription(mActivity.getString(R.string.album_accessibility_favorites_button));
            button.setTag(R.id.view_tag_is_favorite, Boolean.FALSE);
        }
    }

    @Override
    public void setRatingAndRedraw() {
        AlbumItem albumItem = getAlbumItem();
        Ratings rating = null;
        // Toggle: a button showing not favorite writes MID_FAVORITE, otherwise NON_FAVORITE. The
        // item must not be null here.
        if (isFavorite(getButton())) {
            rating = Ratings.MID_FAVORITE;
        } else {
            rating = Ratings.NON_FAVORITE;
        }
        // Both the item and the rater are updated before the redraw, which reads the rating back
        // through the rater.
        albumItem.setRating(rating.getScore());
        mRater.setRating(albumItem.getContentUri(), rating, albumItem.getMediaType(), albumItem.getSomcMediaType());
        redrawFavorite(albumItem);
    }

}
