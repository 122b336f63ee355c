// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the dialog that lists the routes to choose from.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the routes that match the selector; choosing one selects it.
 */
public class MediaRouteChooserDialogFragment extends DialogFragment {
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;

    /** @return the routes listed */
    public MediaRouteSelector getRouteSelector() {
        return mSelector;
    }

    /** @param selector the routes listed */
    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        mSelector = selector;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MediaRouter router = MediaRouter.getInstance(getActivity());
        final List<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.isDefault() && route.isEnabled() && route.matchesSelector(mSelector)) {
                routes.add(route);
            }
        }
        CharSequence[] names = new CharSequence[routes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = routes.get(i).getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        routes.get(which).select();
                        dismiss();
                    }
                }).create();
    }
}
