/*
 * Checks the album's handling of the local drive client from the client holder. Uploads must lower
 * the available quota by their exact byte size, and a full account must become a storage-full sync
 * error. A duplicate upload must raise a conflict, and an unknown node id must become a
 * file-not-found download error. The holder is reset before and after each test, so the two tests
 * do not share its state. The quota test edits the account's properties file directly to shrink
 * the quota between two uploads.
 */
package com.sonyericsson.album.amazon.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.ConflictError;
import com.amazon.clouddrive.exceptions.ResourceNotFound;
import com.amazon.clouddrive.model.GetAccountQuotaResponse;
import com.amazon.clouddrive.model.GetNodeRequest;
import com.amazon.clouddrive.model.UploadFileRequest;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.download.DownloadResultHolder;
import com.sonyericsson.album.amazon.download.ErrorMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Backing up photos to the drive kept on this machine: the album reads the quota the uploads use
 * up, and turns the drive's refusals into its sync and download errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonDriveQuotaTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AmazonCloudDriveClientHolder.reset();
    }

    @After
    public void tearDown() {
        AmazonCloudDriveClientHolder.reset();
    }

    /**
     * Builds a solid 64 by 48 image in the given colour as quality-90 JPEG bytes. The same colour
     * yields the same bytes, which the duplicate test relies on.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Uploads the bytes under the given name, passing their exact length so the quota check can
     * compare against the array size.
     */
    private void backUp(String name, byte[] data) throws Exception {
        AmazonCloudDriveClientHolder.get(mContext)
                .uploadFile(new UploadFileRequest(name, new ByteArrayInputStream(data), data.length), null);
    }

    @Test
    public void quotaShrinksByTheBackedUpPhotoAndAFullDriveIsStorageFull() throws Exception {
        byte[] photo = jpeg(Color.RED);
        long before = new AmazonQuotaRetriever(mContext).getAccountQuota().getAvailable();
        backUp("red.jpg", photo);
        GetAccountQuotaResponse quota = new AmazonQuotaRetriever(mContext).getAccountQuota();
        // Available space must drop by exactly the upload size: a 1,200-byte photo turns 10,000
        // available into 8,800.
        assertEquals(before - photo.length, quota.getAvailable());

        // The account now holds exactly what is stored, so the next photo does not fit.
        File account = new File(new File(mContext.getFilesDir(), "clouddrive"), "account.properties");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(account)) {
            properties.load(in);
        }
        // With the quota set to the red photo's length and only that photo stored, available space
        // is 0, so any further upload exceeds it.
        properties.setProperty("quota", String.valueOf(photo.length));
        try (FileOutputStream out = new FileOutputStream(account)) {
            properties.store(out, null);
        }
        try {
            backUp("green.jpg", jpeg(Color.GREEN));
            fail("the drive is full");
        } catch (CloudDriveException e) {
            // The drive's refusal must map to the storage-full sync error.
            assertEquals(SyncError.STORAGE_FULL, CloudDriveExceptionUtil.toSyncError(e));
        }
    }

    @Test
    public void aDuplicatePhotoConflictsAndAMissingNodeIsNotFound() throws Exception {
        byte[] photo = jpeg(Color.YELLOW);
        backUp("one.jpg", photo);
        try {
            // The name differs but the bytes are the same, so the conflict comes from the content
            // alone.
            backUp("copy-of-one.jpg", photo);
            fail("the same content is already backed up");
        } catch (ConflictError e) {
            // The uploader counts a conflict as done; the deleter as "no longer on the server".
            assertTrue(e.getMessage().contains("same content"));
        }
        try {
            // The missing node raises ResourceNotFound, which the download path must turn into a
            // file-not-found error.
            AmazonCloudDriveClientHolder.get(mContext).getNode(new GetNodeRequest("no-such-node"));
            fail("no node has that id");
        } catch (ResourceNotFound e) {
            assertEquals(ErrorMetadata.ErrorReason.FILE_NOT_FOUND,
                    DownloadResultHolder.toDownloadResult(e).getDownloadError());
        }
    }
}
