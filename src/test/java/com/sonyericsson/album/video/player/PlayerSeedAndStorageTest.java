/*
 * Tests of how the player carries a PlaylistSeed and how it reacts to storage going away. Seeds
 * are written to a Parcel and read back, and DLNA pull seeds must stay distinct from cloud seeds
 * built on the same URI. A DLNA pull playlist opened from a seed must give back an equal seed.
 * StorageBroadcastReceiver is fed media broadcasts whose data is a mount point; its listener
 * counts finishes. Only the volume holding the played file, and only while saved state is not
 * flagged, may finish the player, and then only once.
 */
package com.sonyericsson.album.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: the player's playlist seed travels to the player service and back (through a parcel), and
 * the player finishes when the storage holding the played file goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSeedAndStorageTest {

    /**
     * The data position is rewound to 0 after writing; otherwise createFromParcel would start
     * reading at the end of the written data.
     */
    private static PlaylistSeed throughParcel(PlaylistSeed seed) {
        Parcel parcel = Parcel.obtain();
        try {
            seed.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return PlaylistSeed.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycling in finally returns the parcel to the pool even if reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void dlnaPullSeedSurvivesTheServiceParcelAndIsNotTakenForACloudSeed() {
        Uri uri = Uri.parse("content://com.sonyericsson.dlna.provider/video/7");
        PlaylistSeed dlna = PlaylistSeed.createDlnaPullOneContentPlaylistSeed(uri, "Holiday",
                "http://renderer.local/7.mp4");
        // The cloud seed uses the same URI, so only the seed's type can tell the two apart.
        PlaylistSeed cloud = PlaylistSeed.createCloudMediaContentPlaylistSeed(uri, null);

        PlaylistSeed back = throughParcel(dlna);

        assertTrue(back.getParams() instanceof DlnaPullOneContentPlaylistSeedParams);
        assertEquals("Holiday", back.getParams().getTitle());
        assertEquals(uri, ((DlnaPullOneContentPlaylistSeedParams) back.getParams()).getContentUri());
        // The parcelled copy must match the original, and so must copy() below.
        assertTrue(back.isSameSeed(dlna));
        assertTrue(dlna.copy().isSameSeed(dlna));
        // The two kinds are told apart by their type, in both directions.
        assertFalse(dlna.isSameSeed(cloud));
        assertFalse(cloud.isSameSeed(dlna));
        assertTrue(throughParcel(cloud).getParams() instanceof CloudMediaContentPlaylistSeedParams);
        // Even with no title and no data, where every shared field is equal, they differ.
        PlaylistSeed bareDlna = PlaylistSeed.createDlnaPullOneContentPlaylistSeed(uri, null, null);
        assertFalse(bareDlna.isSameSeed(cloud));
        assertFalse(cloud.isSameSeed(bareDlna));
    }

    @Test
    public void openedDlnaPullPlaylistWithDataGivesBackTheSeedItWasMadeFrom()
            throws PlaylistOpenException {
        Uri uri = Uri.parse("content://com.sonyericsson.dlna.provider/video/7");
        PlaylistSeed seed = PlaylistSeed.createDlnaPullOneContentPlaylistSeed(uri, "Holiday",
                "http://renderer.local/7.mp4");
        // open() may throw PlaylistOpenException, which the test declares instead of catching.
        IPlaylist playlist = seed.createPlaylist(RuntimeEnvironment.getApplication());
        playlist.open();

        PlaylistSeed again = playlist.getOneContentPlaylistSeed();

        // The playlist plays the data URI, but its seed keeps the provider's content URI.
        assertEquals(uri, ((DlnaPullOneContentPlaylistSeedParams) again.getParams())
                .getContentUri());
        assertTrue(again.isSameSeed(seed));
    }

    /**
     * Counts onFinish calls, so a test can tell a single finish from none or from repeats.
     */
    private static class FinishCounter implements StorageBroadcastReceiver.Listener {
        int mCount;

        @Override
        public void onFinish() {
            mCount++;
        }
    }

    private static Intent mediaBroadcast(String action, String mountPoint) {
        return new Intent(action, Uri.parse("file://" + mountPoint));
    }

    @Test
    public void removingTheStorageOfThePlayedFileFinishesThePlayerOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The played file lies under /storage/sdcard1, the volume that is then ejected.
        Intent playIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("file:///storage/sdcard1/Movies/trip.mp4"));
        FinishCounter counter = new FinishCounter();
        StorageBroadcastReceiver receiver =
                new StorageBroadcastReceiver(activity, counter, playIntent, null);
        // The receiver is registered before any broadcast, so it sees them all.
        receiver.register();

        activity.sendBroadcast(mediaBroadcast(Intent.ACTION_MEDIA_EJECT, "/storage/sdcard1"));
        // Both EJECT and UNMOUNTED name the same volume; a count of 1 below shows the second one
        // does not finish the player again.
        activity.sendBroadcast(mediaBroadcast(Intent.ACTION_MEDIA_UNMOUNTED, "/storage/sdcard1"));
        ShadowLooper.idleMainLooper();

        assertEquals(1, counter.mCount);
        // The receiver also shows a non-empty toast when it finishes the player.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        receiver.unregister();
    }

    @Test
    public void otherVolumesAndSavedStateDoNotFinishThePlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This played file lies on /storage/emulated/0, not on /storage/sdcard1.
        Intent playIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("file:///storage/emulated/0/Movies/trip.mp4"));
        FinishCounter counter = new FinishCounter();
        StorageBroadcastReceiver receiver =
                new StorageBroadcastReceiver(activity, counter, playIntent, null);
        receiver.register();

        // Another volume goes away: the played file is not on it.
        activity.sendBroadcast(mediaBroadcast(Intent.ACTION_MEDIA_REMOVED, "/storage/sdcard1"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, counter.mCount);

        // After the activity saved its state nothing may change the fragments.
        receiver.setSavedInstanceStateCalled(true);
        // This broadcast is for the played file's own volume, yet the count stays 0 while the
        // saved-state flag is set.
        activity.sendBroadcast(mediaBroadcast(Intent.ACTION_MEDIA_EJECT, "/storage/emulated/0"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, counter.mCount);

        // Clearing the flag lets the same eject finish the player once.
        receiver.setSavedInstanceStateCalled(false);
        activity.sendBroadcast(mediaBroadcast(Intent.ACTION_MEDIA_EJECT, "/storage/emulated/0"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, counter.mCount);
        receiver.unregister();
    }
}
