package com.sonyericsson.album.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.sonyericsson.album.R;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.start.PhoneStorageManager;
import com.sonyericsson.album.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Job: the new-folder dialog of the move action checks the typed name against the rules and the
 * folders under Pictures, and hands back the folder to move into.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneStorageManager.class)
public class CreateFolderDialogJobTest {

    @Test
    public void typedNameIsCheckedAndAnExistingFolderIsReused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone's internal shared storage is mounted where the app keeps the storage paths it
        // first read, which may be an earlier test's folder.
        PhoneStorageManager.mount(new File(StoragePaths.getInstance(
                RuntimeEnvironment.getApplication()).getSdCardPath()));
        File pictures = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, "Trips").mkdirs());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CreateFolderDialog.InputFolderNameResult[] chosen =
                new CreateFolderDialog.InputFolderNameResult[1];

        CreateFolderDialog.newInstance(new CreateFolderDialog.OnClickListener() {
            @Override
            public void onClickOk(CreateFolderDialog.InputFolderNameResult folderName) {
                chosen[0] = folderName;
            }
        }).show(activity.getFragmentManager(), CreateFolderDialog.FRAGMENT_ID);
        shadowOf(Looper.getMainLooper()).idle();
        CreateFolderDialog dialogFragment = (CreateFolderDialog) activity.getFragmentManager()
                .findFragmentByTag(CreateFolderDialog.FRAGMENT_ID);
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        EditText name = (EditText) dialog.findViewById(R.id.folder_name_input);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse("OK before a name", ok.isEnabled());

        // The checks start once the folder list is read in the background.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            name.setText(".hidden");
            if (name.getError() != null) {
                break;
            }
            Thread.sleep(25);
        }
        assertEquals(activity.getString(R.string.album_tips_error_name_folder_txt),
                name.getError().toString());
        assertFalse(ok.isEnabled());

        name.setText("a/b");
        assertEquals(activity.getString(R.string.manage_folder_invalid_input),
                name.getError().toString());
        assertFalse(ok.isEnabled());

        // A name matching an existing folder but for case moves into that folder.
        name.setText("trips");
        assertNull(name.getError());
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("OK handed nothing back", chosen[0]);
        assertEquals(new File(pictures, "Trips").getAbsolutePath(),
                chosen[0].getDestFolderPath());
        // A folder of the internal storage is made without the SD card's access screen.
        assertFalse(DocumentProviderUtils.isContainPathRequiredDocumentProcessing(
                chosen[0].getDestFolderPath()));
    }
}
