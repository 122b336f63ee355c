package com.sonyericsson.album;

/**
 * Interface for all activities containing an action bar
 */
public interface ActionBarActivity {
    /**
     * Initializes the action bar to the correct view and adds
     * listeners
     */
    void setupActionBar();

}
