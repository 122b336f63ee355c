/*
 * Contract for an activity that builds its tabs through one setupTabs call.
 */
package com.sonyericsson.album;

public interface MainTabActivity {
    void setupTabs();
}
