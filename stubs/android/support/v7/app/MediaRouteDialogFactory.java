// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): creates the route chooser and controller dialog fragments.
package android.support.v7.app;

/**
 * Creates the dialogs of the cast button.
 */
public class MediaRouteDialogFactory {
    private static final MediaRouteDialogFactory sDefault = new MediaRouteDialogFactory();

    /** @return the default factory */
    public static MediaRouteDialogFactory getDefault() {
        return sDefault;
    }

    /** @return a new chooser dialog fragment */
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new MediaRouteChooserDialogFragment();
    }

    /** @return a new controller dialog fragment */
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
