package com.sonyericsson.album.ui.components;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.album.R;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.ApiAvailabilityManager;

/**
 * Class for creating different types of dialogs.
 */
public class UiDialogFactory {

    /**
     * Returns a dialog instance for activating face detection. If the photo analyzer package is enabled the dialog
     * shows a button that notifies the given listener, otherwise only a text is shown.
     *
     * @param context The application context.
     * @param defaultStuff DefaultStuff with stored objects.
     * @param dialogId The view id for the dialog.
     * @param listener The {@link UiComponent.OnClickListener} implementation to call when the user presses the
     * button.
     * @return The dialog instance.
     */
    public static UiComponent createActivateFacesDialog(Context context,
            DefaultStuff defaultStuff, int dialogId, UiComponent.OnClickListener listener) {
        UiComponent dialog;
        Resources resources = context.getResources();
        // When the photo analyzer package is disabled the dialog has no button, so the listener is
        // never registered.
        if (ApiAvailabilityManager.isPackageEnabled(ApiAvailabilityManager.Api.PHOTO_ANALYZER, context)) {
            String text = resources.getString(R.string.album_msg_enable_face_detection_txt);
            String buttonText = resources.getString(R.string.gui_activate_txt);
            dialog = new UiButtonDialog(defaultStuff, dialogId, text, buttonText);
            ((UiButtonDialog) dialog).addOnClickListener(listener);
        } else {
            String text = resources.getString(R.string.album_msg_enable_face_detection_from_settings_txt);
            dialog = new UiDialog(defaultStuff, dialogId, text);
        }
        // Callers get either a UiButtonDialog or a plain UiDialog, so they should only rely on
        // UiComponent.
        return dialog;
    }


    /**
     * Returns a dialog instance that shows a button for connecting a service and shows a dialog text.
     * When the user clicks on the button, the {@link UiComponent.OnClickListener} implementation passed to this
     * factory will be called.
     *
     * @param context The application context.
     * @param defaultStuff DefaultStuff with stored objects.
     * @param dialogId The view id for the dialog.
     * @param listener The {@link UiComponent.OnClickListener} implementation to call when the user presses the
     * button.
     * @param serviceName The service name to connect.
     * @param readableName The readable name for the service provider.
     * @return The dialog instance.
     */
    public static UiComponent createActivateSocialDialog(Context context, DefaultStuff defaultStuff, int dialogId,
            UiComponent.OnClickListener listener, String serviceName, String readableName) {
        UiComponent dialog;
        Resources resources = context.getResources();
        String text;
        // Matching ignores case, and readableName must not be null or toLowerCase throws a
        // NullPointerException.
        if (readableName.toLowerCase().equals("facebook") || readableName.toLowerCase().equals("renren")) {
            // readableName fills the placeholder in the hint string.
            text = String.format(resources.getString(R.string.album_msg_hint_online_service_txt), readableName);
        } else if (readableName.toLowerCase().equals("playmemories")) {
            text = String.format(resources.getString(R.string.album_msg_hint_playmemories_txt), readableName);
        } else {
            // Any provider name not matched above gets the Picasa hint text.
            text = String.format(resources.getString(R.string.album_msg_hint_picasa_txt), readableName);
        }
        String buttonText = resources.getString(R.string.gui_connect_txt);
        // This dialog always has a button, so the listener is always registered.
        dialog = new UiButtonDialog(defaultStuff, dialogId, text, buttonText);
        ((UiButtonDialog) dialog).addOnClickListener(listener);

        return dialog;
    }
}
