package com.sonyericsson.album.tracker;

import android.text.TextUtils;

import com.sonyericsson.album.idd.IddScreenDrawerEvent;
import com.sonyericsson.album.idd.IddScreenEvent;
import com.sonyericsson.album.idd.IddScreenFolderEvent;
import com.sonyericsson.album.idd.IddScreenXperiaCameraEvent;
import com.sonyericsson.album.list.Album;

/**
 * Finds the current screen on which the user is for Album and sends an event to IDD if it's a new screen.
 */
public final class IddScreenTracker {
    /**
     * Name of the last screen reported. An event is sent only when the screen changes. It holds
     * either a Screen name or a folder name.
     */
    private static String sCurrentScreen;
    /**
     * Started minus stopped activities. When it reaches zero the current screen is forgotten, so
     * the first screen after returning is reported again.
     */
    private static int sForegroundActivityCounter;

    private IddScreenTracker() {
    }

    /**
     * Call in all Activity's onStart() that is interesting for IddTracker
     */
    public static void activityStart() {
        sForegroundActivityCounter++;
    }

    /**
     * Call in all Activity's onStop() that is interesting for IddTracker
     */
    public static void activityStop() {
        sForegroundActivityCounter--;

        // Using <= also covers extra stop calls. Example: stop, stop, start leaves the counter at
        // 0, not 1.
        if (sForegroundActivityCounter <= 0) {
            sCurrentScreen = null;
        }
    }

    /**
     * Starts tracking screen usage for given album.
     *
     * @param album The album that was changed.
     */
    public static void startTrackingScreen(Album album) {
        // A null album counts as HOME. An album with no analytics screen tracks nothing and keeps
        // the current screen.
        if (album == null) {
            startTrackingScreen(Screen.HOME);
        } else {
            final String analyticsScreen = album.getAnalyticsScreen();
            if (TextUtils.isEmpty(analyticsScreen)) {
                return;
            }
            startTrackingScreen(analyticsScreen);
        }
    }

    /**
     * Starts tracking screen usage for given analytics screen.
     *
     * @param analyticsScreen The analytics screen that was changed.
     */
    public static void startTrackingScreen(String analyticsScreen) {
        if (TextUtils.isEmpty(analyticsScreen)) {
            return;
        }
        Screen screen = Screen.convertStringToScreen(analyticsScreen);
        // Only an exact, case-sensitive match of a constant name takes this path. Both "facebook"
        // and "FACEBOOK" are constants.
        if (screen != null) { // We can convert the string to a Screen enum, because the screen is pre-defined.
            startTrackingScreen(screen);
        } else { // Otherwise it's a folder album.
            if (!analyticsScreen.equals(sCurrentScreen)) {
                IddScreenFolderEvent.trackEvent(analyticsScreen);
                sCurrentScreen = analyticsScreen;
            }
        }
    }

    /**
     * Starts tracking screen usage for given screen.
     *
     * @param screen The screen that was changed.
     */
    public static void startTrackingScreen(Screen screen) {
        if (screen == null) {
            return;
        }
        if (!screen.name().equals(sCurrentScreen)) {
            // The current screen is updated even when no event is sent for it, so repeated HOME
            // calls are still deduplicated.
            sendIddAlbumScreenEvent(screen);
            sCurrentScreen = screen.name();
        }
    }

    private static void sendIddAlbumScreenEvent(Screen screen) {
        if (screen == null) {
            return;
        }
        // Screens not listed, for example HOME, PLACES or WHATS_APP, send no event.
        switch (screen) {
            case GLOBE:
            case FULLSCREEN_EXTERNAL:
            case PICK:
            case EDIT_LOCATION:
                IddScreenEvent.trackEvent(screen.name());
                break;
            case SCREENSHOTS:
            case BLUETOOTH:
            case BEAM:
            case MMS:
            case DCIM:
            case DCIM_CAMERA:
            case FACEBOOK:
            case DOWNLOAD:
            case EDITED:
            case PICTURES:
            case HANGOUTS:
            case LINE:
            case MESSENGER:
            case TWITTER:
            case SNOW:
            case SNAPCHAT:
            case B612:
            case TUMBLR:
            case POKEMON_GO:
            case MOVIES:
            case OTHER:
                IddScreenFolderEvent.trackEvent(screen.name());
                break;
            case FOLDERS:
            case FAVORITES:
            case FACES:
            case XPERIA_CAMERA:
            case USB:
            case MOVIE_CREATOR:
            case APP_3D_CREATOR:
            case facebook:
            case flickr:
            case picasa:
                IddScreenDrawerEvent.trackEvent(screen.name());
                break;
            case CAMERA_IMAGES_AND_VIDEOS:
            case CAMERA_ROLL:
            case INFO_EYE:
            case HIGHLIGHT_MOVIE:
            case BURST:
            case PREDICTIVE_CAPTURE:
            case AR_EFFECT:
            case APP_3D_STICKER:
            case BACKGROUND_DEFOCUS:
            case TIMESHIFT:
            case TIMESHIFT_VIDEO:
            case SOUND_PHOTO:
            case CINEMAGRAPH:
            case SLOW_MOTION:
                IddScreenXperiaCameraEvent.trackEvent(screen.name());
                break;
            default:
                break;
        }
    }
}
