package com.sonyericsson.album.debug;

import android.app.Fragment;

import com.sonyericsson.album.debug.buildinfo.BuildInfoFragment;
import com.sonyericsson.album.debug.dependencies.DependenciesFragment;
import com.sonyericsson.album.debug.gtm.GtmFragment;
import com.sonyericsson.album.debug.iqi.IQIFragment;
import com.sonyericsson.album.debug.logging.LogFragment;
import com.sonyericsson.album.debug.misc.MiscListFragment;
import com.sonyericsson.album.debug.monkey.MonkeyFragment;
import com.sonyericsson.album.debug.multiscreen.MultiScreenFragment;
import com.sonyericsson.album.debug.notice.NoticeFragment;
import com.sonyericsson.album.debug.online.OnlineFragment;
import com.sonyericsson.album.debug.permission.UsesPermissionFragment;
import com.sonyericsson.album.debug.picnic.PicnicFragment;
import com.sonyericsson.album.debug.playon.PlayOnFragment;
import com.sonyericsson.album.debug.popup.PopupWindowFragment;
import com.sonyericsson.album.debug.preferences.DebugPrefsFragment;
import com.sonyericsson.album.debug.scenic.ScenicFragment;
import com.sonyericsson.album.debug.screenconfig.ScreenConfigInfoFragment;
import com.sonyericsson.album.debug.socialcloud.SocialCloudFragment;
import com.sonyericsson.album.debug.strictmode.StrictModeFragment;

/**
 * List of the options that can be used in the debug application.
 */
public enum DebugOption {
    /** Build information */
    BUILD_INFORMATION(BuildInfoFragment.class, "Build information"),
    /** Dependencies status view */
    DEPENDENCIES(DependenciesFragment.class, "Dependencies"),
    /** Google Tag Manager settings */
    GOOGLE_TAG_MANAGER(GtmFragment.class, "Google Tag Manager"),
    /** Image Quality Improver settings */
    IQI(IQIFragment.class, "IQI"),
    /** Per-category logging setup */
    LOGGING(LogFragment.class, "Logging"),
    /** Miscellaneous options screen */
    MISC(MiscListFragment.class, "Misc"),
    /** Monkey-testing setup */
    MONKEY(MonkeyFragment.class, "Monkey"),
    /** Multiple screen options */
    MULTIPLE_SCREENS(MultiScreenFragment.class, "Multiple screens"),
    /** Online data synchronization settings & debug view */
    ONLINE_DATA(OnlineFragment.class, "Online data sync"),
    /** Permission list view */
    PERMISSIONS(UsesPermissionFragment.class, "Permissions"),
    /** Picnic library settings */
    PICNIC(PicnicFragment.class, "Picnic"),
    /** PlayAnywhere / DLNA */
    PLAY_ON(PlayOnFragment.class, "PlayAnywhere / DLNA"),
    /** Scenic library settings */
    SCENIC(ScenicFragment.class, "Scenic"),
    /** Screen configuration info */
    SCREEN_CONFIG(ScreenConfigInfoFragment.class, "Screen config"),
    /** Shared preferences sanity-check */
    SHARED_PREFS(DebugPrefsFragment.class, "Shared preferences"),
    /** Social Cloud options */
    SOCIAL_CLOUD(SocialCloudFragment.class, "Social Cloud"),
    /** System strict mode settings */
    STRICT_MODE(StrictModeFragment.class, "Strict mode"),
    /** Each of the notices (i.e. licenses and similar) */
    NOTICE(NoticeFragment.class, "Notice"),
    /** Popup Window view */
    POPUP_WINDOW(PopupWindowFragment.class, "Popup Window");

    /**
     * This class is instantiated by reflection with newInstance() when the option is clicked, so
     * it needs a public no-argument constructor.
     */
    private final Class<? extends Fragment> mClazz;
    /**
     * Display name returned by getName().
     */
    private final String mName;

    /**
     * Declaration order is the order returned by values() and the ordinal, so reordering constants
     * changes both.
     */
    private DebugOption(Class<? extends Fragment> clazz, String name) {
        mClazz = clazz;
        mName = name;
    }

    /**
     * Gets the fragment that implements the option.
     *
     * @return Fragment class.
     */
    public Class<? extends Fragment> getFragment() {
        // Returns the class, not an instance. The caller creates a new fragment each time.
        return mClazz;
    }

    /**
     * Gets the name of the option.
     *
     * @return Option name
     */
    public String getName() {
        return mName;
    }
}
