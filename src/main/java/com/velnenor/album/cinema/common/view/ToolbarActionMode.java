/*
 * Drives an ActionMode on an existing Toolbar: title, subtitle and menu calls go straight to the
 * toolbar, menu item clicks go to the callback, and the navigation button finishes the mode. The
 * constructor wires both listeners and runs the create and prepare callbacks at once; invalidate
 * reruns prepare, and finish clears the toolbar and reports destroy a single time.
 */
package com.velnenor.album.cinema.common.view;

import android.support.v7.view.ActionMode;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velnenor.album.cinema.common.util.Reflector;

/**
 * An ActionMode implementation, which turns a Toolbar to Action Mode.
 */
public class ToolbarActionMode extends ActionMode implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    private final Toolbar mToolbar;
    private final ToolbarReflector mReflector;
    private final ActionMode.Callback mCallback;
    private boolean mFinished;

    /**
     * Create an action mode based on a Toolbar.
     *
     * @param toolbar The Toolbar to switch to the ActionMode mode.
     * @param callback A callback to notify menu changes.
     */
    public ToolbarActionMode(Toolbar toolbar, Callback callback) {
        mToolbar = toolbar;
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(this);
        mReflector = new ToolbarReflector(mToolbar);
        mCallback = callback;
        // Both callbacks receive the toolbar's own menu, so any items they inflate show on the
        // toolbar right away.
        mCallback.onCreateActionMode(this, getMenu());
        mCallback.onPrepareActionMode(this, getMenu());
    }

    @Override
    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    @Override
    public void setTitle(int resId) {
        mToolbar.setTitle(resId);
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        mToolbar.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId) {
        mToolbar.setSubtitle(resId);
    }

    @Override
    public void setCustomView(View view) {
        // Custom views are not supported.
    }

    @Override
    public void invalidate() {
        mCallback.onPrepareActionMode(this, getMenu());
    }

    @Override
    public void finish() {
        // Stops a second onDestroyActionMode when finish is reached both from the navigation
        // button and from a caller.
        if (mFinished) {
            return;
        }
        mFinished = true;
        setTitle(null);
        setSubtitle(null);
        // Close shuts any open menu before clear removes the items the callback added.
        getMenu().close();
        getMenu().clear();
        mCallback.onDestroyActionMode(this);
    }

    @Override
    public Menu getMenu() {
        return mToolbar.getMenu();
    }

    @Override
    public CharSequence getTitle() {
        return mToolbar.getTitle();
    }

    @Override
    public CharSequence getSubtitle() {
        return mToolbar.getSubtitle();
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        try {
            return mReflector.getMenuInflater();
        } catch (ReflectiveOperationException e) {
            // If the toolbar's own inflater cannot be reached by reflection, a new inflater built
            // on the toolbar's context is used.
            return new SupportMenuInflater(mToolbar.getContext());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return mCallback.onActionItemClicked(this, item);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private static class ToolbarReflector extends Reflector<Toolbar> {
        ToolbarReflector(Toolbar toolbar) {
            super(toolbar);
        }

        MenuInflater getMenuInflater() throws ReflectiveOperationException {
            // Null parameter types and null arguments select and call the no-argument
            // getMenuInflater declared on Toolbar itself, on the wrapped instance.
            return this.<MenuInflater>invokeMethod("getMenuInflater", null, null);
        }
    }
}
