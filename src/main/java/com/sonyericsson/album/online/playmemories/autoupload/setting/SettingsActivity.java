/*
 * Hosts the PlayMemories settings as a stack of fragments over android.R.id.content, starting with
 * PrefsFragment. init adds PrefsFragment only when the back stack is empty and the fragment is not
 * already added, so a recreated activity does not add it twice. The back key and the action bar Up
 * button both pop one fragment and leave the activity only when the stack becomes empty. The theme
 * follows the app theme, and the screen is reported to analytics on every resume.
 */
package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.util.fragment.FragmentHandler;

/**
 * Settings activity that hosts the PlayMemories settings fragments.
 */
public class SettingsActivity extends AlbumActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AlbumGaHelper.startTrackingScreen(Screen.PLAYMEMORIES_SETTINGS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: it pops one fragment and finishes the activity if nothing
                // is left.
                if (pop()) {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (pop()) {
            // Reached only when the stack is empty, so the default back action leaves the
            // activity.
            super.onBackPressed();
        }
    }

    private boolean pop() {
        FragmentManager manager = getFragmentManager();
        // The count is read after the pop. For example, 2 entries become 1 and the method returns
        // false; 1 entry becomes 0 and it returns true.
        manager.popBackStackImmediate();
        return manager.getBackStackEntryCount() == 0;
    }

    private void init() {
        FragmentManager manager = getFragmentManager();
        // A non-empty back stack means fragments are already in place, so nothing is added.
        if (manager.getBackStackEntryCount() == 0) {
            String tag = PrefsFragment.FRAGMENT_TAG;
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = PrefsFragment.newInstance();
            }
            if (!fragment.isAdded()) {
                FragmentHandler.replaceFragment(manager, android.R.id.content, fragment, tag, true, false);
            }
        }
    }

    @Override
    protected void setTheme(IThemeManager.AppTheme appTheme) {
        // LIGHT selects the light style; any other value, including null, selects the dark style.
        if (IThemeManager.AppTheme.LIGHT.equals(appTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar_Background_Settings);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar_Background_Settings);
        }
    }

}
