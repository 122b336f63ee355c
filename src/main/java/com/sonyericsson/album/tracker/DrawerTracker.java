package com.sonyericsson.album.tracker;

import com.sonyericsson.album.drawer.DrawerType;

/**
 * Decides which drawer the item is opened from.
 */
public final class DrawerTracker {
    private DrawerTracker() {
    }

    /**
     * Starts to track the drawer.
     *
     * @param drawerType The type of drawer.
     * @param argument   The argument to start Activity.
     */
    public static void startIddTracking(DrawerType drawerType, String argument) {
        // IDD
        switch (drawerType) {
            // A null drawerType throws in the switch. For the social cloud drawer, the caller's
            // argument is used as is: a string that equals a Screen name tracks that screen,
            // another non-empty string is tracked as a folder, and an empty one tracks nothing.
            case SOCIAL_CLOUD:
                IddScreenTracker.startTrackingScreen(argument);
                break;
            case ALL_CONTENT:
                IddScreenTracker.startTrackingScreen(Screen.HOME);
                break;
            case FOLDERS:
                IddScreenTracker.startTrackingScreen(Screen.FOLDERS);
                break;
            case XPERIA_CAMERA:
                IddScreenTracker.startTrackingScreen(Screen.XPERIA_CAMERA);
                break;
            case FAVORITES:
                IddScreenTracker.startTrackingScreen(Screen.FAVORITES);
                break;
            case USB:
                IddScreenTracker.startTrackingScreen(Screen.USB);
                break;
            case FACES:
                IddScreenTracker.startTrackingScreen(Screen.FACES);
                break;
            // Other drawers start no tracking, so the previously tracked screen stays current.
            default:
                break;
        }
    }
}
