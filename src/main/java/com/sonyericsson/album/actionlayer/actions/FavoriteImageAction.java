/*
 * Shows a favorite toggle button for the current album item and flips its rating on click.
 * redrawFavorite draws the icon from the Rater's rating, falls back to the item's own favorite
 * flag, and stores the shown state as a Boolean view tag. isFavorite negates that tag to get the
 * rating a click should apply. Items without rating support ignore clicks and get the button
 * hidden on update.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.rating.Rater;
import com.sonyericsson.album.rating.Ratings;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;

/**
 * Image button in the Action Layer that toggles the favorite rating of an item.
 */
public class FavoriteImageAction extends AbstractImageButtonAction {

    /**
     * Icon shown while the item counts as favorite; the unmarked one below is shown otherwise.
     */
    private final BitmapDrawable mMarkedFavoriteDrawable;
    private final BitmapDrawable mUnmarkedFavoriteDrawable;
    private final Rater mRater;

    /**
     * Creates an image button to be used in the Action
     * Layer.
     *
     * @param resources The resources.
     * @param rater Rater object
     */
    public FavoriteImageAction(Resources resources, Rater rater) {
        super(R.id.action_layer_action_favorite);
        mMarkedFavoriteDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.ic_action_favorite_on);
        mUnmarkedFavoriteDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.ic_action_favorite_off);
        mRater = rater;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // when click, should set a new rating
        AlbumItem item = (AlbumItem) getData();
        if (item != null && item.hasActionSupport(AlbumItemActions.RATE)) {
            // A tag of TRUE (shown as favorite) gives NON_FAVORITE, while FALSE gives
            // MID_FAVORITE; a missing tag also gives NON_FAVORITE.
            Ratings ratings = isFavorite(v)
                    ? Ratings.MID_FAVORITE
                    : Ratings.NON_FAVORITE;
            // AlbumItem data object should share the same rating as staging area
            item.setRating(ratings.getScore());

            // Stores the rating in the Rater under the item's content URI, where redrawFavorite
            // reads it back.
            mRater.setRating(item.getContentUri(), ratings);

            // Redrawing rewrites the tag, so the next click toggles from the new state.
            redrawFavorite(item);
        }
    }

    @Override
    public void update() {
        super.update();
        AlbumItem item = (AlbumItem) getData();
        // If this is supported.
        if (item != null && item.hasActionSupport(AlbumItemActions.RATE)) {
            redrawFavorite(item);
        } else {
            // No item or no rating support, so the button is hidden instead of drawn.
            setButtonVisible(false);
        }
    }

    @Override
    protected void trackAnalyticsEvent() {
        // isFavorite returns the state a click would switch to, so "favorite_on" is tracked while
        // the unmarked icon is shown.
        if (isFavorite(getButton())) {
            AlbumGaHelper.trackEvent(Event.OPTIONS_EVENT, "action_layer_action_favorite_on");
        } else {
            AlbumGaHelper.trackEvent(Event.OPTIONS_EVENT, "action_layer_action_favorite_off");
        }
    }

    private boolean isFavorite(View v) {
        boolean isFavorite = false;
        AlbumItem item = (AlbumItem) getData();
        // If this is supported.
        if (item != null && item.hasActionSupport(AlbumItemActions.RATE)) {
            Object isFavoriteObj = v.getTag(R.id.view_tag_is_favorite);
            // The tag holds the state shown now, so the result is its inverse, the toggle target.
            isFavorite = isFavoriteObj == null ? false : !(Boolean) isFavoriteObj;
        }
        return isFavorite;
    }

    private void redrawFavorite(AlbumItem item) {
        Ratings defaultRating = item.isFavorite()
                ? Ratings.MID_FAVORITE : Ratings.NON_FAVORITE;

        // The Rater's rating wins; the item's flag only supplies the fallback.
        Ratings managedRating = mRater.getRating(item.getContentUri(), defaultRating);
        boolean showFavorite = managedRating.isFavorite();

        setButtonVisible(true);
        ImageButton button = getButton();
        //favorite
        if (showFavorite) {
            button.setImageDrawable(mMarkedFavoriteDrawable);
            // This tag is what isFavorite reads and negates on the next click.
            button.setTag(R.id.view_tag_is_favorite, Boolean.TRUE);
        } else {
            button.setImageDrawable(mUnmarkedFavoriteDrawable);
            button.setTag(R.id.view_tag_is_favorite, Boolean.FALSE);
        }
    }

}
