/*
 * Sets up process-wide state when the application starts. onCreate detects whether it runs in a
 * process other than the main package process; such a process starts video performance measurement
 * and skips most of setup. The main process loads preferences, applies strict-mode policies,
 * handles version updates and, when both analyzer dependencies exist, initializes photo analysis.
 * The theme manager is created eagerly, while the PlayOn manager is built lazily on first request.
 */
package com.sonyericsson.album;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.idd.common.DataSenderManager;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.playon.PlayOnManagerWrapper;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.ApplicationSettings;
import com.sonyericsson.album.util.ProcessUtil;
import com.sonyericsson.album.util.ResourcesNotLoadedException;
import com.sonyericsson.album.util.StrictMode;
import com.sonyericsson.album.util.VersionHandler;
import com.sonyericsson.album.util.dependency.AlbumDependency;
import com.sonyericsson.album.video.common.VideoPerformanceReporter;

/**
 * Main application class for stuff that's not UI dependent.
 */
public class AlbumApplication extends MultiDexApplication implements PlayOnManagerFactoryInterface, IThemeManagerAccessor {

    /**
     * Created in onCreate, before super.onCreate, and returned from getThemeManager.
     */
    private AlbumThemeManager mAlbumThemeManager;

    /**
     * PlayOn manager instance.
     */
    private PlayOnManagerInterface mPlayOnManager;

    @Override
    public void onCreate() {
        boolean subProcess = false;
        String processName = ProcessUtil.getCurrentProcessName(this);
        // A process name that differs from the package name marks a secondary process, for example
        // one with a suffix after the package name.
        if (!getPackageName().equals(processName)) {
            VideoPerformanceReporter.startMeasure();
            subProcess = true;
        }

        mAlbumThemeManager = new AlbumThemeManager(this);

        super.onCreate();

        // If resources are null, setup throws, and the rest of setup is skipped; the exception is
        // only logged, so startup continues.
        try {
            setup(subProcess);
        } catch (ResourcesNotLoadedException e) {
            Logger.e("Got ResourcesNotLoadedException", e);
        }

    }

    private void setup(boolean subProcess) {
        Context context = getApplicationContext();
        Resources res = context.getResources();
        if (res == null) {
            throw new ResourcesNotLoadedException();
        }

        // Runs in every process, because it comes before the early return for secondary processes.
        DataSenderManager.getInstance().init(context);

        if (subProcess) {
            return;
        }

        // The returned preferences object is discarded; only the call itself is made here.
        PreferenceManager.getDefaultSharedPreferences(this);
        ApplicationSettings.loadSharedPrefs(this);
        StrictMode.setPolicies(context);

        Version currentVersion = AlbumVersion.getInstance(context);
        // A true result, meaning an update was detected, is only logged at this point.
        boolean appUpdated = VersionHandler.handleVersionUpdates(context, currentVersion);
        if (appUpdated) {
            Logger.d("Application/System has been updated.");
        }

        // Photo analysis is initialized only when both the service and the API dependency are
        // available.
        if (DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_SERVICE)
            && DependencyManager.isAvailable(context, AlbumDependency.PHOTO_ANALYZER_API_1_0)) {
            PhotoAnalyzerUtils.init(context);
        }
    }

    @Override
    public PlayOnManagerInterface getPlayOnManager() {
        Logger.d("AlbumApplication: getPlayOnManager");
        // Built on the first call and reused on later calls.
        if (mPlayOnManager == null) {
            mPlayOnManager = new PlayOnManagerWrapper.Builder(this).build();
        }
        return mPlayOnManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context, so it must come after super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    public IThemeManager getThemeManager() {
        return mAlbumThemeManager;
    }

}
