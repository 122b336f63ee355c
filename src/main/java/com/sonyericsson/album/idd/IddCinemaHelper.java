package com.sonyericsson.album.idd;

import android.content.ComponentName;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

/**
 * Helper functions for sending Cinema IDD events.
 */
public class IddCinemaHelper {
    public static final String CINEMA_PRO_PACKAGE = "com.velnenor.cinemapro";
    /**
     * Resolved once, when the class is loaded, from the public DCIM directory on external storage.
     */
    private static final String CINEMA_DIR =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath() + "/XPERIA/CINEMA_PRO";
    private static final String PROJECT_DIR = "/PROJECTS";
    private static final String SCREEN_GRAB_DIR = "/SCREEN_GRABS";

    /**
     * Get screen name and content type for given content path.
     *
     * @param contentPath Path to content we want to create event for.
     * @return pair object, or null if the path is not in the Cinema Pro dir
     */
    public static Pair<IddCinemaScreenName, IddCinemaContentType> getContentTypes(@Nullable String contentPath) {
        // Plain string prefix matching. A null path, or one outside the Cinema Pro directory,
        // gives null.
        if (contentPath != null && contentPath.startsWith(CINEMA_DIR)) {
            // Anything under PROJECTS counts as a clip. Every other path under the Cinema Pro
            // directory counts as a final film.
            if (contentPath.startsWith(CINEMA_DIR + PROJECT_DIR)) {
                // Uses contains rather than a prefix, so a SCREEN_GRABS segment anywhere in the
                // path matches.
                if (contentPath.contains(SCREEN_GRAB_DIR)) {
                    return Pair.create(IddCinemaScreenName.CLIP_SCREEN_GRAB_PLAYER, IddCinemaContentType.CLIP_SCREEN_GRAB);
                }
                return Pair.create(IddCinemaScreenName.CLIP_PLAYER, IddCinemaContentType.CLIP);
            } else {
                if (contentPath.contains(SCREEN_GRAB_DIR)) {
                    return Pair.create(IddCinemaScreenName.FINAL_FILM_SCREEN_GRAB_PLAYER, IddCinemaContentType.FINAL_FILM_SCREEN_GRAB);
                }
                return Pair.create(IddCinemaScreenName.FINAL_FILM_PLAYER, IddCinemaContentType.FINAL_FILM);
            }
        }
        return null;
    }

    /**
     * Analytics tracking for inserting/removing favorite in player.
     *
     * @param contentPath Path to content that we want to favorite.
     * @param setFavorite True - insert as favorite, False - remove as favorite.
     * @return True if the given file is in the CinemaPro dir, false if not
     */
    public static boolean trackFavoriteEventIfNeeded(@Nullable String contentPath, boolean setFavorite) {
        Pair<IddCinemaScreenName, IddCinemaContentType> contentTypes = getContentTypes(contentPath);
        if (contentTypes != null) {
            // Removing a favourite sends no event but still returns true, because the path is
            // inside the Cinema Pro directory.
            if (setFavorite) {
                IddCinemaFavoriteActionEvent.create()
                        .from(contentTypes.first)
                        .contents(contentTypes.second, 1)
                        .trackEvent();
            }
            return true;
        }
        return false;
    }

    /**
     * Analytics tracking for deleting media.
     *
     * @param contentPath Path to content that we want to delete.
     * @return True If we sent an event for a file in CinemaPro dir, false if not.
     */
    public static boolean trackDeleteEventIfNeeded(@Nullable String contentPath) {
        Pair<IddCinemaScreenName, IddCinemaContentType> contentTypes = getContentTypes(contentPath);
        if (contentTypes != null) {
            IddCinemaDeleteActionEvent.create()
                    .from(contentTypes.first)
                    .contents(contentTypes.second, 1)
                    .trackEvent();
            return true;
        }
        return false;
    }

    /**
     * Analytics tracking for sharing media.
     *
     * @param contentPath Path to content that we want to share.
     * @param targetApp Component to whom we want to share to.
     * @return True If we sent an event for a file in CinemaPro dir, false if not.
     */
    public static boolean trackShareEventIfNeeded(@Nullable String contentPath, @Nullable ComponentName targetApp) {
        Pair<IddCinemaScreenName, IddCinemaContentType> contentTypes = getContentTypes(contentPath);
        if (contentTypes != null) {
            // targetApp may be null; it is passed to the event unchanged.
            IddCinemaShareActionEvent.create()
                    .from(contentTypes.first)
                    .to(targetApp)
                    .contents(contentTypes.second, 1)
                    .trackEvent();
            return true;
        }
        return false;
    }

    /**
     * Analytics tracking for playing videos.
     *
     * @param contentPath Path to content that we want to play.
     * @return True If we sent an event for a file in CinemaPro dir, false if not.
     */
    public static boolean trackPlayEventIfNeeded(@Nullable String contentPath) {
        Pair<IddCinemaScreenName, IddCinemaContentType> contentTypes = getContentTypes(contentPath);
        if (contentTypes != null) {
            IddCinemaPlayEvent.create()
                    .contentType(contentTypes.second)
                    .trackEvent();
            return true;
        }
        return false;
    }

    /**
     * Analytics tracking for screen grab requests.
     *
     * @param contentPath Path to content for screen grab.
     * @return True If we sent an event for a file in CinemaPro dir, false if not.
     */
    public static boolean trackScreenGrabEventIfNeeded(String contentPath) {
        Pair<IddCinemaScreenName, IddCinemaContentType> contentTypes = getContentTypes(contentPath);
        if (contentTypes != null) {
            // Only the clip and final-film player screens lead to an editor event. Screen-grab
            // paths return false and send nothing.
            switch (contentTypes.first) {
                case CLIP_PLAYER:
                    IddCinemaScreenEvent.create()
                            .to(IddCinemaScreenName.CLIP_EDITOR)
                            .trackEvent();
                    return true;
                case FINAL_FILM_PLAYER:
                    IddCinemaScreenEvent.create()
                            .to(IddCinemaScreenName.FINAL_FILM_EDITOR)
                            .trackEvent();
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Gets a toString value, or the default's toString value if the value is null.
     * Expected to give the toString value of an enum with the same type as the default
     *
     * @param enumValue value, can be null
     * @param defaultValue will be used if enumValue is null
     * @param <T> We need this to use this method for all "content" enums.
     * @return String
     */
    public static <T> String toString(T enumValue, @NonNull T defaultValue) {
        // Works for any T and relies only on its toString(). For the enums here, that is the
        // string sent in events.
        return enumValue != null ? enumValue.toString() : defaultValue.toString();
    }
}
