/*
 * Obtains persistable access to the removable storage volume that holds a given path and reports
 * the outcome to the caller as RESULT_OK or RESULT_CANCELED. onCreate reads the path and calls
 * requestPermissionSdCard, which finds the matching removable volume. On Q and later it either
 * finishes at once or opens a DialogHelper dialog. Below Q it starts the volume's access intent.
 * onActivityResult then takes the granted URI permission, checks that a Q pick is the volume root,
 * or re-checks after the settings screen. mRootId and mVolume, stored while requesting, are read
 * again when the Q result arrives.
 */
package com.sonyericsson.album.util.permission;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.StorageVolumeProxy;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.albumcommon.IThemeManagerAccessor;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.util.dependency.CommonDependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.util.Utils;

import java.util.List;

/**
 * Activity for requesting Sd Card access Permission.
 */
@TargetApi(Build.VERSION_CODES.P)
public class PermissionRequestSdCardActivity extends AppCompatActivity {

    /**
     * Start Intent request code for Android P.
     */
    private static final int REQUEST_STORAGE_ACCESS_P = 1000;

    /**
     * Start Intent request code for Android Q.
     */
    private static final int REQUEST_STORAGE_ACCESS_Q = 1001;

    /**
     * Start Intent request code for the storage volume access settings.
     */
    private static final int REQUEST_STORAGE_ACCESS_SETTINGS = 1002;

    /**
     * Used with TREE_CHAR and COLON_CHAR to turn the volume's root URI into the tree URI that a Q
     * result must equal: "root" is replaced by "tree", then COLON_CHAR is appended.
     */
    private static final String ROOT_CHAR = "root";

    private static final String TREE_CHAR = "tree";

    private static final String COLON_CHAR = "%3A";

    private static final String EXTERNAL_STORAGE_PROVIDER_AUTHORITY =
            "com.android.externalstorage.documents";

    private static final String EXTRA_SHOW_ADVANCED = "android.provider.extra.SHOW_ADVANCED";

    /**
     * Read from the launching intent in onCreate. requestPermissionSdCard calls startsWith on it,
     * so the launcher must supply it.
     */
    private String mCheckPath;

    /**
     * UUID of the matched volume, kept so the Q result can be checked against that volume's root.
     */
    private String mRootId;

    /**
     * Set only on the Q dialog path and passed again to noSdPermissionDialog when the picked
     * folder is not the root.
     */
    private StorageVolume mVolume;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setTheme runs before super.onCreate, because a theme set after the window is built does
        // not take effect.
        IThemeManager themeManager = ((IThemeManagerAccessor) getApplication()).getThemeManager();
        setTheme(IThemeManager.AppTheme.LIGHT.equals(themeManager.getTheme())
                ? R.style.Theme_Album_AppCompat_Light_Permission_SdCard
                : R.style.Theme_Album_AppCompat_Dark_Permission_SdCard);
        super.onCreate(savedInstanceState);

        mCheckPath = getIntent().getStringExtra(PermissionRequestSd.STORAGE_ACCESS_CHECK_PATH);
        // The request starts right away and no content view is set. Every path ends in finish() or
        // in a dialog or another activity.
        requestPermissionSdCard();
    }

    /**
     * Request Sd Card Permission.
     */
    private void requestPermissionSdCard() {
        // Without this dependency nothing is requested and the activity falls through to
        // RESULT_CANCELED.
        if (DependencyManager.isAvailable(this, CommonDependency.STORAGE_MANAGER_GET_VOLUME_PATH)) {
            boolean checked = false;
            StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> storageVolumes = sm.getStorageVolumes();
            for (StorageVolume volume : storageVolumes) {
                if (volume == null) {
                    continue;
                }
                // Only a removable volume whose path is a prefix of mCheckPath matches. The break
                // below means the first match wins.
                if (volume.isRemovable()
                        && mCheckPath.startsWith(StorageVolumeProxy.createProxy(volume).getPath())) {
                    checked = true;
                    mRootId = volume.getUuid();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Access is already available, so the activity returns OK without
                        // prompting.
                        if (DocumentProviderUtils.isPersistableUriPermissionAvailable(this)) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            mVolume = volume;
                            DialogHelper.requestSdPermissionDialog(this, mVolume,
                                    REQUEST_STORAGE_ACCESS_Q);
                        }
                    } else {
                        // A null directory asks for access to the whole volume. The answer arrives
                        // under REQUEST_STORAGE_ACCESS_P.
                        startActivityForResult(volume.createAccessIntent(null),
                                REQUEST_STORAGE_ACCESS_P);
                    }
                    break;
                }
            }
            if (checked) {
                return;
            }
        }
        // Reached when no removable volume contains the path, or when the dependency is missing.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shown only after the pre-Q access request is cancelled. It cannot be dismissed, so the user
     * must pick a button. The positive button opens the volume access settings, whose return is
     * handled under REQUEST_STORAGE_ACCESS_SETTINGS. The negative button ends with
     * RESULT_CANCELED.
     */
    private void showPermissionDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup layout
                = (ViewGroup) inflater.inflate(R.layout.permission_post_dialog_sd_card, null);
        builder.setTitle(getResources()
                .getString(R.string.album_dialog_title_sd_permission_txt));
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.manage_folder_button_move_to,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent settingsIntent = new Intent(
                                "android.settings.STORAGE_VOLUME_ACCESS_SETTINGS");
                        startActivityForResult(settingsIntent,
                                REQUEST_STORAGE_ACCESS_SETTINGS);
                    }
                });
        builder.setNegativeButton(R.string.gui_cancel_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            case REQUEST_STORAGE_ACCESS_P:
                // A cancel here keeps the activity open, because the explanation dialog decides
                // the final result.
                if (resultCode == RESULT_CANCELED) {
                    // Don't call setResult here.
                    showPermissionDialog();
                } else if (resultCode == RESULT_OK) {
                    if (resultData != null) {
                        Uri uri = resultData.getData();
                        if (uri != null) {
                            // Keeps only the read and write grant bits from the result flags,
                            // since these are the modes takePersistableUriPermission accepts.
                            int takeFlags = resultData.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(uri, takeFlags);
                            setResult(RESULT_OK);
                            finish();
                            return;
                        }
                    }
                    // Reached when the result carries no data URI.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            case REQUEST_STORAGE_ACCESS_Q:
                // The selected folder must be the root of the targeted volume.
                if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } else if (resultCode == RESULT_OK) {
                    if (resultData != null) {
                        Uri uri = resultData.getData();
                        if (uri != null) {
                            Uri rootUri = DocumentsContract.buildRootUri(
                                    EXTERNAL_STORAGE_PROVIDER_AUTHORITY, mRootId);
                            // If building the root URI fails, control falls through to
                            // RESULT_CANCELED.
                            if (rootUri != null) {
                                String rootPath = rootUri.toString()
                                        .replace(ROOT_CHAR, TREE_CHAR) + COLON_CHAR;
                                // Picking a subfolder such as .../tree/ABCD-1234%3ADCIM does not
                                // match. The no-permission dialog is then reopened with the same
                                // request code, and the activity stays open to receive the next
                                // answer.
                                if (uri.toString().equals(rootPath)) {
                                    int takeFlags = resultData.getFlags()
                                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    getContentResolver().takePersistableUriPermission(uri,
                                            takeFlags);
                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                } else {
                                    DialogHelper.noSdPermissionDialog(this, mVolume,
                                            REQUEST_STORAGE_ACCESS_Q);
                                    return;
                                }
                            }
                        }
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            case REQUEST_STORAGE_ACCESS_SETTINGS:
                // Grants are re-checked after the settings screen. false means access is no longer
                // needed, so the caller gets OK.
                boolean result = Utils.needSdAccessPermissionSetting(getApplicationContext());
                if (!result) {
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
                break;

            // Request codes not started here are ignored, and the activity keeps its current
            // state.
            default:
                break;
        }
    }
}
