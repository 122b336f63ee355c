/*
 * Shows a button that repeats the most recently used share target, using that target's own icon,
 * and reports ActionType.SHARE_TO_LATEST to the action listener when pressed. The constructor
 * reads the icon size once. update, which also runs from onResume, works through a chain of
 * checks: a button exists, the item exists and supports SHARE, a latest component is recorded, its
 * package is available, and an activity in it resolves for the item. It hides the button at the
 * first check that fails. The last component and its loaded icon are cached in fields, so a repeat
 * update for the same component reuses the bitmap instead of loading it again.
 */
package com.sonyericsson.album.actionlayer.actions;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.sonyericsson.album.R;
import com.sonyericsson.album.actionlayer.ActionListener;
import com.sonyericsson.album.common.util.PackageManagerUtil;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.util.IntentHelper;

/**
 * The latest share action use to respond to share to the latest-used action.
 */
public class LatestShareAction extends AbstractImageButtonAction {
    private static final int BUTTON_RES_ID = R.id.action_layer_action_latest_share;

    private final Context mContext;
    /**
     * Icon size in pixels, read once from a dimension resource and passed to the icon loader on
     * every load.
     */
    private final int mIconHeightPx;
    /**
     * Component whose icon is held in mIconBitmap; both stay null until the first successful load
     * and are only ever set together in onLatestShareActivityUpdated.
     */
    private ComponentName mComponentName;
    private Bitmap mIconBitmap;

    /**
     * Create latest share action.
     *
     * @param context A valid context.
     */
    public LatestShareAction(Context context) {
        super(BUTTON_RES_ID);

        mContext = context;
        mIconHeightPx = mContext.getResources().getDimensionPixelSize(
                R.dimen.action_layer_icon_bitmap_size);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        ActionListener actionListener = getActionListener();
        if (actionListener != null) {
            actionListener.onAction(ActionType.SHARE_TO_LATEST);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the full check chain, so the button matches the recorded latest target each time
        // the screen resumes.
        update();
    }

    @Override
    public void update() {
        super.update();
        ImageButton actionButton = getButton();
        // Without a button there is nothing to show or hide, so all checks are skipped.
        if (actionButton == null) {
            return;
        }

        AlbumItem albumItem = getAlbumItem();
        if (albumItem == null) {
            setButtonVisible(false);
            return;
        }

        if (!hasActionSupport(albumItem)) {
            setButtonVisible(false);
            return;
        }

        ComponentName latestShareComponentName = IntentHelper.getLatestShareComponentName(mContext);

        if (latestShareComponentName == null) {
            setButtonVisible(false);
            return;
        }

        if (!PackageManagerUtil.isApplicationAvailable(mContext,
                latestShareComponentName.getPackageName())) {
            setButtonVisible(false);
            return;
        }

        ComponentName resolvedComponentName = IntentHelper.resolveLatestShareActionActivity(
                mContext,
                latestShareComponentName,
                albumItem);
        if (resolvedComponentName == null) {
            Logger.w("No activity found in the package to handle action.");
            setButtonVisible(false);
            return;
        }

        // True unless a component is cached and equals the current latest one. For example, the
        // first update (mComponentName null) gives true, and a second update with the same latest
        // component gives false. The comparison uses the recorded component, not the resolved one.
        boolean componentClassChanged = (mComponentName != null)
                && latestShareComponentName.equals(mComponentName) ? false : true;

        if (!componentClassChanged && mIconBitmap != null) {
            setIconBitmap(actionButton, mIconBitmap);
            setButtonVisible(true);
        } else {
            // True when the activity resolved for the item has a different class name from the
            // recorded one; the flag is passed to the icon loader unchanged.
            boolean isOldLauncher = !TextUtils.equals(
                    latestShareComponentName.getClassName(),
                    resolvedComponentName.getClassName());

            Bitmap iconBitmap = PackageManagerUtil.obtainShareActionIcon(mContext,
                    latestShareComponentName,
                    mIconHeightPx,
                    isOldLauncher);
            if (iconBitmap != null) {
                setIconBitmap(actionButton, iconBitmap);
                setButtonVisible(true);
                // The cache is written only after a successful load, so a failed load keeps the
                // old cache and a changed component is tried again on the next update.
                onLatestShareActivityUpdated(latestShareComponentName, iconBitmap);
            } else {
                setButtonVisible(false);
            }
        }
    }

    private void onLatestShareActivityUpdated(ComponentName componentName, Bitmap iconBitmap) {
        mComponentName = componentName;
        mIconBitmap = iconBitmap;
    }

    private void setIconBitmap(ImageButton actionButton, Bitmap iconBitmap) {
        actionButton.setImageBitmap(iconBitmap);
    }

    private boolean hasActionSupport(AlbumItem albumItem) {
        if (albumItem.hasActionSupport(AlbumItemActions.SHARE)) {
            return true;
        }
        return false;
    }
}
