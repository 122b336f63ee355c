// Stand-in for the support library mediarouter-v7 (not served by any registry: 28.0.0, 27.0.2, 25.3.1 and
// 23.4.0 tried): the fragment of the controller dialog.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the controller dialog of the selected route.
 */
public class MediaRouteControllerDialogFragment extends DialogFragment {

    /**
     * @param context the context
     * @param savedInstanceState the saved state
     * @return the dialog
     */
    public MediaRouteControllerDialog onCreateControllerDialog(Context context,
            Bundle savedInstanceState) {
        return new MediaRouteControllerDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateControllerDialog(getActivity(), savedInstanceState);
    }
}
