// Stand-in for the old Google Maps add-on (com.google.android.maps, not served by any registry):
// the activity base that a MapView needs.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base activity of screens holding a map view.
 */
public abstract class MapActivity extends Activity {

    /**
     * Tells whether the activity shows a route; the maps service needs it for its accounting.
     *
     * @return true if a route is displayed
     */
    protected abstract boolean isRouteDisplayed();
}
