// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the dialog that shows the selected route and lets the
// user disconnect from it.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.media.MediaRouter;

/**
 * Shows the selected route and lets the user disconnect from it.
 */
public class MediaRouteControllerDialog extends AlertDialog {

    /** @param context the context */
    public MediaRouteControllerDialog(Context context) {
        this(context, 0);
    }

    /** @param context the context @param theme the theme */
    public MediaRouteControllerDialog(Context context, int theme) {
        super(context, theme);
        final MediaRouter router = MediaRouter.getInstance(context);
        setTitle(router.getSelectedRoute().getName());
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
                    }
                });
    }
}
