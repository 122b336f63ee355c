/*
 * Shows an image button that repeats a share to the most recently used share target, and forwards
 * clicks to the action listener. update reads a flattened component name from the default shared
 * preferences and enables the button only when the current album item supports sharing and a name
 * is stored. It then loads that package's icon into the button; a disabled or unknown package, or
 * a failed icon lookup, hides the button instead. onResume re-runs update so the button follows
 * preference changes made while paused.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;

/**
 * ActionLayer Action that kicks a share.
 */
public class LastAppShareAction extends AbstractImageButtonAction {

    /** The button resource id. */
    private static final int BUTTON_RES_ID = R.id.action_layer_action_latest_share;

    /**
     * Serves preferences, string and package lookups, and is searched for the button view, so the
     * button must belong to this activity's layout.
     */
    private final Activity mActivity;

    /**
     * Creates an instance of this class.
     * @param activity the activity which this action belongs to.
     */
    public LastAppShareAction(Activity activity) {
        super(R.id.action_layer_action_latest_share);
        mActivity = activity;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        ActionListener actionListener = getActionListener();
        // Without a listener a click does nothing beyond the superclass handling.
        if (actionListener != null) {
            AlbumItem item = (AlbumItem) getData();
            // The sound-photo check comes first, so an item that supports both kinds of share gets
            // the sound-photo variant.
            if (item.hasActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO)) {
                actionListener.onAction(ActionType.SHARE_SOUND_PHOTO_TO_LATEST);
            } else {
                actionListener.onAction(ActionType.SHARE_TO_LATEST);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored component each time the activity resumes.
        update();
    }

    @Override
    public void update() {
        super.update();

        AlbumItem item = (AlbumItem) getData();

        SharedPreferences prefs;
        String name = null;
        boolean enable = false;

        // With no item, name stays null and enable stays false, so the button is hidden.
        if (item != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            name = prefs.getString(mActivity.getString(R.string.prefs_latest_share_component_name), null);
            // Both conditions must hold: an item that supports sharing but has no stored name
            // still hides the button.
            enable = (item.hasActionSupport(AlbumItemActions.SHARE) ||
                    item.hasActionSupport(AlbumItemActions.SHARE_SOUND_PHOTO))
                    && !TextUtils.isEmpty(name);
        }

        // loadIcon can still turn enable back to false, so a stored but unusable component also
        // hides the button.
        if (enable) {
            //Update the icon.
            enable = loadIcon(ComponentName.unflattenFromString(name));
        }

        setButtonVisible(enable);
    }

    private boolean loadIcon(ComponentName componentName) {
        boolean result = false;
        // unflattenFromString returns null for a string it cannot parse, which is treated like a
        // disabled package.
        if (!(componentName == null || isApplicationDisabled(mActivity, componentName.getPackageName()))) {
            Bitmap bitmap = obtainAppIconFromPackage(mActivity, componentName.getPackageName());
            if (bitmap != null) {
                ImageButton button = (ImageButton) mActivity.findViewById(BUTTON_RES_ID);
                button.setImageBitmap(bitmap);
                result = true;
            }
        }
        return result; // no last used component -> disable latest share button
    }

    private boolean isApplicationDisabled(Context context, String packageName) {
        boolean result = false;
        PackageManager packageManager = context.getPackageManager();
        int enabledSetting;
        try {
            enabledSetting = packageManager.getApplicationEnabledSetting(packageName);
        } catch (IllegalArgumentException e) {
            // Not installed: the icon lookup that follows finds nothing and hides the button.
            return result;
        }
        // Any other setting, such as the default or enabled state, counts as not disabled.
        if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            result = true;
        }
        return result;
    }

    private Bitmap obtainAppIconFromPackage(Context context, String packageName) {
        Drawable appIcon;
        Bitmap appIconBitmap = null;
        try {
            // An uninstalled package throws NameNotFoundException, which is logged and leaves the
            // result null.
            appIcon = context.getPackageManager().getApplicationIcon(packageName);
            if (appIcon != null) {
                appIconBitmap = scaleIconSize(context, appIcon);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("obtainAppIconFromPackage failed: ", e);
        }
        return appIconBitmap;
    }

    private Bitmap scaleIconSize(Context context, Drawable appIcon) {
        // The one dimension is used for both sides, so the result is always square.
        int width = context.getResources().getDimensionPixelSize(R.dimen.action_layer_icon_bitmap_size);
        Bitmap bitmap;
        // A BitmapDrawable's own bitmap is reused; any other drawable is first drawn into a fresh
        // width-by-width ARGB bitmap.
        if (appIcon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) appIcon).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            appIcon.setBounds(0, 0, width, width);
            appIcon.draw(canvas);
        }
        // Scaling ignores the source aspect ratio, for example a 96x48 bitmap with a size of 48
        // becomes 48x48.
        return Bitmap.createScaledBitmap(bitmap, width, width, true);
    }

}
