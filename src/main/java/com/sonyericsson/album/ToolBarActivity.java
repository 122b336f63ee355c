package com.sonyericsson.album;

/**
 * Implemented by an activity that configures its own action bar through setupActionBar.
 */
public interface ToolBarActivity {

    /**
     * Sets up the action bar.
     */
    void setupActionBar();

}
