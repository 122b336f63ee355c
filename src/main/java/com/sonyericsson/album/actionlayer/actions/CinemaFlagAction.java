/*
 * Toggles a flag for the current item that is stored in a project database and shows the flag
 * state on the favorite image button. The item's file URI is split into a database path and an
 * inner path, and the item's id is parsed from its content URI. update hides the button when there
 * is no item, the path cannot be split, or the id is -1; otherwise it reads the flag and redraws.
 * onClick reads the flag, inverts it, writes it back, redraws and tracks the change. Each database
 * access opens and closes its own helper.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.app.Activity;
import android.content.ContentUris;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.idd.IddCinemaHelper;
import com.sonyericsson.album.list.AlbumItem;
import com.velnenor.album.cinema.util.CinemaContentFileHelper;
import com.velnenor.album.cinema.util.CinemaProjectDatabaseHelper;

/**
 * Action to add the item as flagged if it is not and vice versa.
 */
public class CinemaFlagAction extends AbstractImageButtonAction {

    /**
     * Used only to load the content description strings for the two flag states.
     */
    private final Activity mActivity;

    /**
     * Sets the activity and call the super class constructor with the flag
     * icon.
     *
     * @param activity The activity to use.
     */
    public CinemaFlagAction(Activity activity) {
        super(R.id.action_layer_action_favorite);
        mActivity = activity;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Get the current item
        AlbumItem albumItem = getAlbumItem();
        if (albumItem == null) {
            return;
        }
        // Element 0 is used as the database path and element 1 as the path passed with the content
        // id to the flag helpers.
        String[] path = CinemaContentFileHelper.splitContentPath(albumItem.getFileUri());
        long contentId = ContentUris.parseId(albumItem.getContentUri());
        // ContentUris.parseId returns -1 when the URI has no last path segment, and the click is
        // then ignored.
        if (path == null || contentId == -1) {
            return;
        }

        // The new value comes from the database read, not from the button image, so a stale button
        // cannot cause a wrong toggle.
        boolean isFlagged = !isFlagged(path[0], contentId, path[1]);
        setFlagged(path[0], contentId, path[1], isFlagged);
        redrawFavorite(isFlagged);
        // Analytics are tracked here with the new flag value, which is why trackAnalyticsEvent is
        // left empty.
        IddCinemaHelper.trackFavoriteEventIfNeeded(albumItem.getFileUri(), isFlagged);
    }

    @Override
    public void update() {
        super.update();

        // Get current item
        AlbumItem albumItem = getAlbumItem();
        if (albumItem == null) {
            setButtonVisible(false);
            return;
        }
        String[] path = CinemaContentFileHelper.splitContentPath(albumItem.getFileUri());
        long contentId = ContentUris.parseId(albumItem.getContentUri());
        if (path == null || contentId == -1) {
            setButtonVisible(false);
            return;
        }

        // Update the button
        boolean isFlagged = isFlagged(path[0], contentId, path[1]);
        redrawFavorite(isFlagged);
    }

    @Override
    protected void trackAnalyticsEvent() {
        // Do nothing, handled explicitly
    }

    private void redrawFavorite(boolean favorite) {
        // Making the button visible here undoes any earlier hide from update once a valid item is
        // shown again.
        setButtonVisible(true);
        ImageButton button = getButton();
        if (favorite) {
            button.setImageResource(R.drawable.ic_action_flag_on);
            button.setContentDescription(mActivity.getString(R.string.album_delete_flag_txt));
        } else {
            button.setImageResource(R.drawable.ic_action_flag_off);
            button.setContentDescription(mActivity.getString(R.string.album_add_flag_txt));
        }
    }

    private static void setFlagged(String databasePath, long contentId, String path, boolean flagged) {
        // The helper is opened with true for the write and with false in isFlagged. If open
        // returns null, the write is skipped without notice.
        try (CinemaProjectDatabaseHelper dbHelper = CinemaProjectDatabaseHelper.open(databasePath, true)) {
            if (dbHelper != null) {
                dbHelper.setFlagged(contentId, path, flagged);
            }
        }
    }

    private static boolean isFlagged(@NonNull String databasePath, long contentId, @NonNull String path) {
        try (CinemaProjectDatabaseHelper dbHelper = CinemaProjectDatabaseHelper.open(databasePath, false)) {
            // A database that cannot be opened counts as not flagged.
            return dbHelper != null && dbHelper.isFlagged(contentId, path);
        }
    }
}
