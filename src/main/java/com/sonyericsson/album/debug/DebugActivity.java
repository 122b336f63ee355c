/*
 * Hosts the debug screens in the content area, starting with the options list and swapping in one
 * option fragment at a time when the list reports a click through onFragmentClicked.
 * mActiveFragmentTag records which fragment is shown: addFragment and replaceFragment set it, it
 * is saved and restored across recreation, and back and Up handling read it. From an option
 * screen, back or Up returns to a fresh options list; from the list itself, the list is removed
 * and the activity is allowed to close.
 */
package com.sonyericsson.album.debug;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.AlbumVersion;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.util.fragment.FragmentHandler;

/**
 * Main activity of the debug application.
 */
public class DebugActivity extends AlbumActivity implements DebugOptionsFragment.OptionsFragmentCallback {
    private static final String ACTIVE_FRAGMENT_KEY = "active_fragment";
    private String mActiveFragmentTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getResources().getString(R.string.album_options_debug) + " ("
                + AlbumVersion.getInstance(this).getVersionName() + ")");

        // After recreation the framework restores the list fragment itself, so it is looked up by
        // tag first; the savedInstanceState check keeps it from being added a second time.
        Fragment fragment = getFragmentManager().findFragmentByTag(DebugOptionsFragment.TAG);
        if (fragment == null) {
            fragment = new DebugOptionsFragment();
        }

        if (savedInstanceState == null && !fragment.isAdded()) {
            addFragment(fragment, DebugOptionsFragment.TAG);
        }
    }

    @Override
    public void onBackPressed() {
        if (removeOrReplaceActiveFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so on recreation the tag is only known from here on.
        mActiveFragmentTag = savedInstanceState.getString(ACTIVE_FRAGMENT_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ACTIVE_FRAGMENT_KEY, mActiveFragmentTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void adjustLayout() {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up mirrors back but calls finish instead of super.onBackPressed; the item counts
                // as handled even when it only returns to the list.
                if (removeOrReplaceActiveFragment()) {
                    finish();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onFragmentClicked(Fragment fragment) {
        // The tag is the class's simple name, so a LogFragment is tagged "LogFragment"; only
        // DebugOptionsFragment.TAG is matched specially when going back.
        replaceFragment(fragment, fragment.getClass().getSimpleName());
    }

    private void addFragment(Fragment fragment, String tag) {
        FragmentHandler.addFragment(getFragmentManager(), android.R.id.content,
                fragment, tag, false);
        mActiveFragmentTag = tag;
    }

    private boolean removeOrReplaceActiveFragment() {
        Fragment fragment = getFragmentManager().findFragmentByTag(mActiveFragmentTag);
        // mActiveFragmentTag must be non-null here, which holds once a fragment has been added or
        // replaced, or the tag restored.
        if (mActiveFragmentTag.equals(DebugOptionsFragment.TAG)) {
            if (fragment != null && fragment.isAdded()) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
            }
            // True tells the caller the list was showing, so the activity may now close.
            return true;
        } else {
            replaceFragment(new DebugOptionsFragment(), DebugOptionsFragment.TAG);
            // False keeps the activity open because the option screen was just replaced by a new
            // list.
            return false;
        }
    }

    private void replaceFragment(Fragment fragment, String tag) {
        FragmentHandler.replaceFragment(getFragmentManager(), android.R.id.content,
                fragment, tag, false, false);
        mActiveFragmentTag = tag;
    }

    @Override
    public void setTheme(IThemeManager.AppTheme albumAppTheme) {
        // Any value other than LIGHT, null included, selects the dark theme.
        if (IThemeManager.AppTheme.LIGHT.equals(albumAppTheme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar_Background);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar_Background);
        }
    }
}
