package com.sonyericsson.album.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import com.sonyericsson.album.drawer.DrawerItemHandler;
import com.sonyericsson.album.drawer.DrawerObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media scanner's "scan finished" broadcast, as the drawer (one of the album's screens that
 * registers MediaScannerReceiver) receives it: a scan of the phone's SD card reloads the drawer
 * and makes it follow the card's media from then on; without a card the broadcast is ignored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerReceiverTest.SdCardStorageManager.class)
public class MediaScannerReceiverTest {

    private static final String CARD_UUID = "ABCD-1234";

    private static final File CARD_ROOT = new File("/storage/" + CARD_UUID);

    /**
     * The storage manager of a phone with a mounted, writable SD card when sCardInserted is set
     * (Robolectric's StorageManager has no volume list behind its hidden getVolumes).
     */
    @Implements(StorageManager.class)
    public static class SdCardStorageManager extends ShadowStorageManager {

        static boolean sCardInserted;

        /** Lists the public volume of the SD card, if one is inserted. */
        @Implementation
        protected List<VolumeInfo> getVolumes() {
            if (!sCardInserted) {
                return Collections.emptyList();
            }
            VolumeInfo card = new VolumeInfo("public:179,1", VolumeInfo.TYPE_PUBLIC,
                    new DiskInfo("disk:179,0", DiskInfo.FLAG_SD), null);
            card.state = VolumeInfo.STATE_MOUNTED;
            card.path = CARD_ROOT.getPath();
            card.fsUuid = CARD_UUID;
            return Collections.singletonList(card);
        }
    }

    private Application mApp;
    private final List<String> mReloads = new ArrayList<String>();
    private DrawerItemHandler mDrawer;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (mDrawer != null) {
            mDrawer.close();
        }
        SdCardStorageManager.sCardInserted = false;
        shadowOf((StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE))
                .resetStorageVolumeList();
    }

    private void insertCard() {
        SdCardStorageManager.sCardInserted = true;
        StorageManager storage = (StorageManager) mApp.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", CARD_ROOT,
                "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid(CARD_UUID).build());
    }

    /** Opens the drawer's item handler, as the main screen does, and waits for its first load. */
    private void openDrawer() throws Exception {
        mDrawer = new DrawerItemHandler(mApp, new DrawerObserver() {
            @Override
            public void onContentChange() {
                mReloads.add("reload");
            }
        });
        mDrawer.load();
        waitForReloads(1);
    }

    private void waitForReloads(int count) throws Exception {
        for (int i = 0; i < 250 && mReloads.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void scanFinished(String path) throws Exception {
        // The media scanner names the scanned volume as a file URI.
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.fromFile(new File(path))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanOfTheSdCardReloadsTheDrawerAndFollowsTheCardsMedia() throws Exception {
        insertCard();
        openDrawer();
        assertEquals(1, mReloads.size());

        scanFinished(CARD_ROOT.getPath());
        waitForReloads(2);
        assertEquals(2, mReloads.size());
    }

    @Test
    public void scanWithoutAnSdCardIsIgnored() throws Exception {
        openDrawer();
        assertEquals(1, mReloads.size());

        scanFinished(Environment.getExternalStorageDirectory().getPath());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, mReloads.size());
    }
}
